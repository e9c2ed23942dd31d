/*
 * Drives the login screen from MainActivity's side menu through ShareSDK's AuthorizeActivity, then
 * checks the menu, the toasts, the stored user and the Util statics. next follows the intent
 * Robolectric recorded and builds that activity. authorize reads the authorization page's title,
 * then either types an account and confirms or, for null, presses back. answer waits for an alert
 * with the given message and taps its positive button. The tests cover a first login, an account
 * bound on both platforms, binding from a menu row, cancel, failure and refusal, a pause during
 * progress, and logoff.
 */
package com.example.wondershare;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.wondershare.activity.LoginActivity;
import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeActivity;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login with Weibo through the ShareSDK stand-in, binding, and logoff, from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

	/** The next screen that the app started, opened as Android would. */
	static <T extends Activity> T next(Class<T> type) {
		// Each call consumes one recorded intent, so calls must follow the order in which the app
		// started activities.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The stand-in's authorization screen: its title, then the account typed and confirmed. */
	static String authorize(String account) {
		AuthorizeActivity screen = next(AuthorizeActivity.class);
		// The page is read by position: the content root's first child holds the title view, an
		// EditText and the confirm button as children 0, 1 and 2.
		ViewGroup root = (ViewGroup) screen.findViewById(android.R.id.content);
		ViewGroup page = (ViewGroup) root.getChildAt(0);
		// The title is the first visible text under child 0, read before the page is left.
		String title = texts(page.getChildAt(0)).get(0);
		// Null presses back to cancel, while an empty string still confirms; the cancel test uses
		// both to get a cancelled and a failed authorization.
		if (account == null) {
			screen.onBackPressed();
		} else {
			((EditText) page.getChildAt(1)).setText(account);
			page.getChildAt(2).performClick();
		}
		return title;
	}

	static LoginActivity openLoginFromMenu(MainActivity main) {
		main.findViewById(R.id.btn_userLogin).performClick();
		return next(LoginActivity.class);
	}

	/** Waits for the dialog that asks this and taps its positive button. */
	static void answer(String message) throws Exception {
		// Only the latest alert's message is matched, so a dialog with other text keeps the wait
		// going until its ten seconds run out.
		waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A zero-length idle runs the work the click posted before the caller continues.
		idleFor(0);
	}

	/** The texts of the side menu's items. */
	static java.util.List<Object> menuItems(Activity activity) {
		ListView menu = (ListView) activity.findViewById(R.id.menu_item_listview);
		java.util.List<Object> items = new java.util.ArrayList<Object>();
		for (int i = 0; i < menu.getCount(); i++) {
			// Each row of the menu adapter is a Map whose "text" entry is the label shown.
			items.add(((java.util.Map<?, ?>) menu.getItemAtPosition(i)).get("text"));
		}
		return items;
	}

	static String nick(MainActivity main) {
		return ((TextView) main.findViewById(R.id.tv_userNick)).getText().toString();
	}

	@Test
	public void aSinaLoginShowsTheUserInTheMenuAndAnExaminerGetsTheReviewItem() throws Exception {
		MainActivity main = MainScreenTest.openMain();
		LoginActivity login = openLoginFromMenu(main);
		login.findViewById(R.id.btnSinaLogin).performClick();
		// The assertions below expect this account to bring a specific nick, the logoff label, the
		// lit Sina icon, an extra menu entry and examiner as the Sina binding.
		assertEquals("新浪微博", authorize("examiner"));
		waitFor("the login", () -> login.isFinishing());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		waitFor("the menu", () -> nick(main).equals("审核员"));
		assertEquals("注销", ((Button) main.findViewById(R.id.btn_userLogin)).getText().toString());
		assertEquals(R.drawable.ic_sinaweibo_light,
				PicturesAndVotesTest.resourceOf((ImageView) main.findViewById(R.id.iv_sina)));
		assertTrue(menuItems(main).contains("审核"));
		assertEquals("examiner", Util.sinaBind);
	}

	@Test
	public void anAccountBoundToTheOtherPlatformIsAuthorizedAndCheckedToo() throws Exception {
		// Server-side setup: the first send returns a user whose uid the second send passes back
		// with wbtype 0 and account both-qq, so one user holds both accounts.
		String uid = ((com.example.wondershare.model.UserInfoModel) ((com.example.wondershare.operation.Analytic_Query)
				send(task(14, "uid", "", "wbtype", "1", "wbuid", "both", "wbupic", "", "wbuname", "双开", "token", "t"))
						.get(0)).getObj()).getWpUid();
		send(task(14, "uid", uid, "wbtype", "0", "wbuid", "both-qq", "wbupic", "", "wbuname", "双开", "token", "t"));
		MainActivity main = MainScreenTest.openMain();
		LoginActivity login = openLoginFromMenu(main);
		login.findViewById(R.id.btnSinaLogin).performClick();
		authorize("both");
		// Signing in as both requires the other platform's authorization too; a wrong account is
		// answered with a second prompt, and only both-qq completes the login.
		answer("该账户已经绑定了腾讯微博，必须对其进行授权操作！");
		assertEquals("腾讯微博", authorize("someone-else"));
		answer("您没有绑定该微博账号，请重新进行授权！");
		authorize("both-qq");
		waitFor("the login", () -> login.isFinishing());
		assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
		waitFor("the menu", () -> nick(main).equals("双开"));
		assertEquals("both-qq", Util.tencentBind);
	}

	@Test
	public void aMenuRowBindsItsPlatformToTheSameUser() throws Exception {
		// loginAs records the user before MainActivity is built, so the menu starts logged in.
		loginAs("examiner");
		MainActivity main = MainScreenTest.openMain();
		main.findViewById(R.id.ll_tencentBind).performClick();
		LoginActivity login = next(LoginActivity.class);
		// A binding started from the menu row hides the Sina button, leaving only the platform
		// being bound.
		assertEquals(View.GONE, login.findViewById(R.id.btnSinaLogin).getVisibility());
		login.findViewById(R.id.btnTencentLogin).performClick();
		assertEquals("腾讯微博", authorize("examiner-qq"));
		waitFor("the binding", () -> login.isFinishing());
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		waitFor("the menu", () -> "examiner-qq".equals(Util.tencentBind));
		assertEquals(R.drawable.ic_tencentweibo_light,
				PicturesAndVotesTest.resourceOf((ImageView) main.findViewById(R.id.iv_tencent)));
		// The stored user keeps its Sina id after the Tencent binding is added.
		assertEquals("examiner", SharePrefUtils.readUserInfo(main).getSinaid());
	}

	@Test
	public void cancelFailureAndARefusalLeaveNoLoginBehind() throws Exception {
		MainActivity main = MainScreenTest.openMain();
		LoginActivity login = openLoginFromMenu(main);
		login.findViewById(R.id.btnSinaLogin).performClick();
		// Back on the authorization page cancels; the button must work again and the progress
		// dialog must be gone.
		authorize(null);
		idleFor(100);
		assertEquals("已取消授权", ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.btnSinaLogin).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		login.findViewById(R.id.btnSinaLogin).performClick();
		// An empty account confirms the page but fails authorization.
		authorize("");
		idleFor(100);
		assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Once logged in as examiner, a Tencent account bound to another user must be refused,
		// leaving no platform session and no stored Tencent id.
		loginAs("examiner");
		login.findViewById(R.id.btnTencentLogin).performClick();
		authorize("xiaowang");
		waitFor("the refusal", () -> "该微博账号已经绑定了其他用户".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", ShareSDK.getPlatform(TencentWeibo.NAME).getDb().getUserId());
		assertTrue(login.findViewById(R.id.btnTencentLogin).isEnabled());
		assertEquals("", SharePrefUtils.readUserInfo(main).getTencentid());
	}

	@Test
	public void aQuickPauseAndResumeKeepsTheProgressShowing() throws Exception {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		controller.get().findViewById(R.id.btnSinaLogin).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// A pause and resume right after the tap must leave the progress dialog showing.
		controller.pause().resume();
		// A real sleep and then an idle let work from other threads post and run before the dialog
		// is checked.
		Thread.sleep(800);
		idleFor(100);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void logoffClearsTheUserAndSetsThePushAliasBackToTheDevice() throws Exception {
		MainActivity main = MainScreenTest.openMain();
		LoginActivity login = openLoginFromMenu(main);
		login.findViewById(R.id.btnSinaLogin).performClick();
		authorize("examiner");
		waitFor("the menu", () -> nick(main).equals("审核员"));
		// While a user is logged in, the same button offers logoff and asks for confirmation
		// first.
		main.findViewById(R.id.btn_userLogin).performClick();
		answer("注销当前用户？");
		idleFor(100);
		assertEquals("未登录", nick(main));
		assertEquals("登录", ((Button) main.findViewById(R.id.btn_userLogin)).getText().toString());
		assertTrue(!menuItems(main).contains("审核"));
		assertEquals("", ShareSDK.getPlatform(SinaWeibo.NAME).getDb().getUserId());
		assertEquals("", SharePrefUtils.readUserInfo(main).getWpUid());
		assertEquals("", Util.sinaBind);
		// The push alias is awaited rather than asserted at once, since it is set after the rest
		// of the logoff has been checked.
		waitFor("the device alias", () -> IMEI.equals(SharePrefUtils.readJPushAlias(main)));
	}
}
