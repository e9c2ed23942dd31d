/*
 * Robolectric tests for the version check, reached from the side menu and from the detail page's
 * low-version panel, and for the APK download service, pushed messages, the detail page's error
 * states, the about and exit items, and the game community that shares the side menu.
 * installedVersion changes the version name the package manager reports, and restartServer changes
 * the version the server advertises, so each check compares the two. Util.isUpdating is static
 * state shared across the flow: accepting an offer sets it and starts DownloadApkService, a second
 * accept while it is set starts nothing, and the service clears it when it launches the installer.
 * Robolectric only records started services and activities, so the tests build them by hand from
 * the captured intents, in that order.
 */
package com.example.wondershare;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;

import com.example.wondershare.activity.DetailActivity;
import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.db.PostInfoManager;
import com.example.wondershare.gamemarket.activity.main.MarketMainActivity;
import com.example.wondershare.gamemarket.db.DbServiceImp;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.service.DownloadApkService;
import com.example.wondershare.utils.Util;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Version updates, push messages and the rest of the side menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushUpdateAndMenuTest extends AppTestSupport {

	static String dialogText(AlertDialog dialog) {
		// String.valueOf turns a missing message into "null", so polled comparisons simply fail
		// and keep waiting instead of throwing.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	static void installedVersion(String name) {
		// Edits the package info Robolectric keeps for this app, so later version lookups by the
		// app see the new name.
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionName = name;
	}

	static String offerTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Before any dialog has been shown this returns the empty string, which keeps offer checks
		// waiting.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
	}

	@Test
	public void theMenuUpdateSaysLatestOrDownloadsTheNewApkOnce() throws Exception {
		MainActivity main = MainScreenTest.openMain();
		ReferralAndReviewTest.tapMenuItem(main, "版本更新");
		// With the default installed and advertised versions equal, the check reports that the app
		// is already the latest.
		waitFor("the answer", () -> "已是最新版本！".equals(dialogText(ShadowAlertDialog.getLatestAlertDialog())));
		// versions compare part by part as numbers
		installedVersion("1.10");
		restartServer("ver=1.9");
		// The previous answer is remembered so the wait can tell a new dialog from the old one,
		// and the progress dialog shown during the check is skipped.
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// Installed 1.10 against advertised 1.9 compares 10 with 9 in the second part, so the
		// installed version counts as newer and no update is offered.
		ReferralAndReviewTest.tapMenuItem(main, "版本更新");
		waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != latest
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("已是最新版本！", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
		installedVersion("1.9");
		restartServer("ver=1.10");
		ReferralAndReviewTest.tapMenuItem(main, "版本更新");
		// Reversed, advertised 1.10 is newer than installed 1.9, so the offer appears.
		waitFor("the offer", () -> "发现新版本 1.10".equals(offerTitle()));
		installedVersion("1.0");

		restartServer("ver=1.1", "vcontent=修复了闪退，新增了夜间模式。");
		ReferralAndReviewTest.tapMenuItem(main, "版本更新");
		// The description's comma-separated clauses become numbered lines and the final full stop
		// is dropped, giving "\n1. ...\n2. ...\n".
		waitFor("the offer", () -> "\n1. 修复了闪退\n2. 新增了夜间模式\n".equals(dialogText(ShadowAlertDialog.getLatestAlertDialog())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idleFor(0) runs the work the positive button posted, which starts the download service
		// and sets isUpdating.
		idleFor(0);
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadApkService.class.getName(), start.getComponent().getClassName());
		assertTrue(Util.isUpdating);

		ReferralAndReviewTest.tapMenuItem(main, "版本更新");
		waitFor("the second offer", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		// While isUpdating is still set, accepting a second offer starts no service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// The recorded service intent is run by hand, since Robolectric does not start services
		// itself.
		Robolectric.buildService(DownloadApkService.class, start).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// A progress notification shows while the APK downloads and is gone once the installer
		// starts.
		assertEquals(1, shadowOf(nm).size());
		waitFor("the install", () -> !Util.isUpdating);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The installer is started with the package-archive MIME type, and the APK is kept under
		// external storage.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "WonderShare/apk/wondershare.apk").isFile());
		assertEquals(0, shadowOf(nm).size());
	}

	static void push(long msgId, String extra) {
		// The broadcast is built like a delivered custom message, addressed to the app's package
		// and category so its receiver gets it, with the message id as a string.
		Intent message = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(context().getPackageName())
				.addCategory(context().getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA, extra)
				.putExtra(JPushInterface.EXTRA_MSG_ID, String.valueOf(msgId));
		context().sendBroadcast(message);
		// Idling lets the receiver run and post its notification.
		idleFor(0);
	}

	@Test
	public void aPushedPostOpensItsDetailPageAndType99ClearsTheCache() throws Exception {
		List<PostInfoModel> apps = ((Analytic_Query) send(task(5, "ptype", 1, "ptid", "", "action", 0, "pid", "",
				"getcount", 15)).get(0)).getList();
		PostInfoModel app = null;
		for (PostInfoModel p : apps) {
			// Keeps the last post with ptype 2, an app, from the first page.
			app = p.getPtype() == 2 ? p : app;
		}
		// A type 2 message with a pid posts a notification whose id is the message id, 42 here.
		push(42, new JSONObject().put("type", 2).put("pid", app.getPid()).put("content", "好玩的应用").toString());
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = shadowOf(nm).getNotification(42);
		assertEquals("无品段子向您推荐了一个应用。", notice.tickerText.toString());
		// The notification's saved intent is what a tap would open, so the detail screen is built
		// from it.
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
		waitFor("the post", () -> detail.findViewById(R.id.ll_detailContent).getVisibility() == View.VISIBLE);
		assertEquals("应用详情", ReferralAndReviewTest.text(detail.getWindow().getDecorView(), R.id.tv_title_text));
		assertEquals(app.getPdetails(), ReferralAndReviewTest.text(detail.getWindow().getDecorView(), R.id.textView_content));
		detail.findViewById(R.id.btn_download).performClick();
		assertTrue(shadowOf(detail).getNextStartedActivity().getDataString().endsWith("/files/wondershare.apk"));
		// Back on a detail page opened from a notification starts MainActivity.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		// A page is cached first so that the type 99 message has something to clear.
		PostInfoManager.getInstance(context()).savePostInfo(apps);
		push(43, "{\"type\":99,\"pid\":\"\",\"content\":\"\"}");
		// The cache is queried with the same parameters as the cached page and must now be empty.
		assertEquals(0, PostInfoManager.getInstance(context()).getPostInfo(new JSONObject().put("ptype", 1)
				.put("ptid", "").put("action", 0).put("pid", "").put("getcount", 15)).size());
		// A type 99 message only clears the cache and posts no notification.
		assertNull(shadowOf(nm).getNotification(43));
		// push ids pass the int range
		push(12345678901L, "{\"type\":4,\"pid\":\"\",\"content\":\"系统维护\"}");
		// The notification id is the message id cast to int, which keeps the low 32 bits:
		// 12345678901 becomes -539222987.
		assertEquals("无品段子向您推荐了一条系统消息。", shadowOf(nm).getNotification((int) 12345678901L).tickerText.toString());
	}

	@Test
	public void aPostThatIsGoneShowsTheErrorPanelInsteadOfLoading() throws Exception {
		// A pid the server does not know shows the error panel and hides the loading panel.
		Intent open = new Intent(context(), DetailActivity.class).putExtra("type", 1).putExtra("pid", "gone");
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
		waitFor("the error panel", () -> detail.findViewById(R.id.rl_net_status).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, detail.findViewById(R.id.rl_loading).getVisibility());
	}

	@Test
	public void aNewerMessageTypeAsksForAnUpdate() throws Exception {
		// A message type unknown to this version shows the low-version panel with its check-update
		// button.
		Intent open = new Intent(context(), DetailActivity.class).putExtra("type", 7).putExtra("pid", "x");
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_lowVersion).getVisibility());
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// The network is removed so the check-update button has to report that no network is
		// available.
		shadowOf(cm).setActiveNetworkInfo(null);
		detail.findViewById(R.id.btn_checkUpdate).performClick();
		assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		// Offline, no check dialog is left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(cm).setActiveNetworkInfo(online);
		detail.findViewById(R.id.btn_checkUpdate).performClick();
		waitFor("the answer", () -> "已是最新版本！".equals(dialogText(ShadowAlertDialog.getLatestAlertDialog())));
		installedVersion("1.9");
		restartServer("ver=1.10");
		detail.findViewById(R.id.btn_checkUpdate).performClick();
		waitFor("the offer", () -> "发现新版本 1.10".equals(offerTitle()));
	}

	@Test
	public void aboutShowsTheVersionAndExitAsksWhileDownloadsAreUnfinished() throws Exception {
		MainActivity main = MainScreenTest.openMain();
		ReferralAndReviewTest.tapMenuItem(main, "关于");
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The about dialog shows the installed version name, 1.0 by default.
		assertEquals("版本 V 1.0", ReferralAndReviewTest.text(shadowOf(about).getView(), R.id.tv_version));

		// Rows are written straight into the game market's database: an app marked downloading and
		// its download at 10 of 100.
		SQLiteDatabase market = new DbServiceImp(main).getWritableDatabase();
		market.execSQL("insert into appinfo values (7, 'http://h/game.apk', 'downloading', 'com.game')");
		market.execSQL("insert into downloadinfo values ('http://h/game.apk', 10, 100)");
		ReferralAndReviewTest.tapMenuItem(main, "退出");
		// Exit counts the unfinished downloads in its question, and confirming finishes the app
		// and drops them from the market's unfinished list.
		LoginTest.answer("您还有 1 个未完成的任务,确定要中断下载退出程序吗？");
		assertTrue(main.isFinishing());
		assertEquals(0, new DbServiceImp(main).queryMuitlAppInfosNotCompelete().size());
	}

	@Test
	public void theGameCommunityOpensWithTheSharedMenuWhoseFirstItemGoesBack() throws Exception {
		MainActivity main = MainScreenTest.openMain();
		ReferralAndReviewTest.tapMenuItem(main, "游戏社区");
		// LoginTest.next builds the next started activity, here the market opened by the menu
		// item.
		MarketMainActivity market = LoginTest.next(MarketMainActivity.class);
		idleFor(100);
		assertEquals("游戏社区", market.getActionBar().getTitle().toString());
		// In the market, the first menu item returns by finishing the market screen.
		ReferralAndReviewTest.tapMenuItem(market, "无品段子");
		assertTrue(market.isFinishing());

		// A MainActivity opened with the from-notification extra forwards to the market with tag
		// 1.
		Intent fromNotification = new Intent(context(), MainActivity.class).putExtra("intent_from", "from_notification");
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, fromNotification).setup().get();
		Intent marketIntent = shadowOf(opened).getNextStartedActivity();
		assertEquals(MarketMainActivity.class.getName(), marketIntent.getComponent().getClassName());
		assertEquals(1, marketIntent.getIntExtra("tag", 0));
	}

	@Test
	public void theGameCommunityClosesItsDrawerForAMenuItemAndExitsWithTheApp() throws Exception {
		MainActivity main = MainScreenTest.openMain();
		ReferralAndReviewTest.tapMenuItem(main, "游戏社区");
		MarketMainActivity market = LoginTest.next(MarketMainActivity.class);
		DrawerLayout drawer = (DrawerLayout) market.findViewById(R.id.drawer_layout);
		// The home button opens the drawer, and frames lets its animation finish.
		market.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		frames(market, 1000);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		// Tapping the item for the current section only closes the drawer.
		ReferralAndReviewTest.tapMenuItem(market, "游戏社区");
		frames(market, 1000);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		// Exit from the market finishes both the market and the main screen beneath it.
		ReferralAndReviewTest.tapMenuItem(market, "退出");
		assertTrue(market.isFinishing());
		assertTrue(main.isFinishing());
	}
}
