/*
 * Robolectric tests for the referral page (GeneralizeActivity) and the review screen
 * (CheckActivity), both reached from the side menu. startApp goes through StartActivity and its
 * guide page, because StartActivity fetches the start flags that decide whether the referral item
 * appears in the menu. The login chosen with loginAs before startApp decides what the referral
 * page offers: no login leads to the login screen, a newcomer can apply for a package, and the
 * examiner already has one to share and earnings to withdraw. Setup and checks that need no screen
 * are sent straight to the server with send and task.
 */
package com.example.wondershare;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.wondershare.activity.CheckActivity;
import com.example.wondershare.activity.GeneralizeActivity;
import com.example.wondershare.activity.LoginActivity;
import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.activity.RecommendListActivity;
import com.example.wondershare.activity.StartActivity;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The referral page (推广) and the examiner's review screen (审核), from the side menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReferralAndReviewTest extends AppTestSupport {

	/** Starts the app from StartActivity, which asks the server whether the referral item shows. */
	static MainActivity startApp() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The wait lets the start screen's delay pass before the guide page is looked for.
		idleFor(1000);
		// The guide page only shows once the start flags have arrived.
		waitFor("the start flags", () -> start.findViewById(R.id.rl_page_guide).getVisibility() == View.VISIBLE);
		start.findViewById(R.id.btn_enter).performClick();
		return LoginTest.next(MainActivity.class);
	}

	static void tapMenuItem(android.app.Activity main, String text) {
		ListView menu = (ListView) main.findViewById(R.id.menu_item_listview);
		// The position is the item's index in the menu's texts, and it is passed as both position
		// and id, matching how the list reports its items.
		int position = LoginTest.menuItems(main).indexOf(text);
		menu.performItemClick(null, position, position);
	}

	static void tap(View view) {
		// Sends a real down and up 50 ms apart at (5, 5), for views that are driven through their
		// touch handling rather than performClick.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		idleFor(100);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void withoutALoginTheReferralPageAsksForOne() throws Exception {
		MainActivity main = startApp();
		tapMenuItem(main, "可以分享来赚钱了！");
		GeneralizeActivity page = LoginTest.next(GeneralizeActivity.class);
		// Without a login the button asks for one and the payout panel stays hidden.
		assertEquals("登录后申请推广包", text(page.getWindow().getDecorView(), R.id.btn_package));
		assertEquals(View.GONE, page.findViewById(R.id.ll_alipay).getVisibility());
		page.findViewById(R.id.btn_package).performClick();
		LoginTest.next(LoginActivity.class);
	}

	@Test
	public void applyingForAPackageTurnsThePageToWaiting() throws Exception {
		loginAs("newcomer");
		MainActivity main = startApp();
		tapMenuItem(main, "可以分享来赚钱了！");
		GeneralizeActivity page = LoginTest.next(GeneralizeActivity.class);
		waitFor("the page", () -> page.findViewById(R.id.sv_generalize).getVisibility() == View.VISIBLE);
		assertEquals("申请推广包", text(page.getWindow().getDecorView(), R.id.btn_package));
		page.findViewById(R.id.btn_package).performClick();
		waitFor("the application", () -> "申请成功".equals(ShadowToast.getTextOfLatestToast()));
		// After a successful application the button is hidden and the page text says the request
		// has been submitted.
		assertEquals(View.GONE, page.findViewById(R.id.btn_package).getVisibility());
		assertTrue(text(page.getWindow().getDecorView(), R.id.generalize_text).contains("您的申请已提交"));
	}

	@Test
	public void aPackageIsSharedCopiedAndEarnsMoneyThatIsWithdrawnToAlipay() throws Exception {
		loginAs("examiner");
		MainActivity main = startApp();
		tapMenuItem(main, "可以分享来赚钱了！");
		GeneralizeActivity page = LoginTest.next(GeneralizeActivity.class);
		waitFor("the page", () -> page.findViewById(R.id.sv_generalize).getVisibility() == View.VISIBLE);
		assertEquals("一键分享", text(page.getWindow().getDecorView(), R.id.btn_package));
		// The examiner's fixture has 22 referrals and 25.00 yuan in earnings.
		assertEquals("您成功推荐了 22 个人，赚得 ￥25.00", text(page.getWindow().getDecorView(), R.id.tv_recommend_count));
		page.findViewById(R.id.btn_copy_url).performClick();
		// The copy button puts the package's download URL on the clipboard.
		String url = ((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
				.getItemAt(0).getText().toString();
		assertTrue(url, url.endsWith(".apk"));
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

		page.findViewById(R.id.btn_package).performClick();
		// Tile 5 is mail, and the shared text carries the copied URL and a picture saved under the
		// app's images folder.
		ShareAndPublishTest.shareTiles().get(5).performClick();
		String shared = ShareAndPublishTest.share(true);
		assertTrue(shared, shared.contains("快来试试吧！" + url));
		assertTrue(shared, shared.contains("/WonderShare/images/"));

		Button alipay = (Button) page.findViewById(R.id.btn_alipay);
		// With the account field empty, the payout button asks for an account.
		alipay.performClick();
		assertEquals("请填写支付宝账号", ShadowToast.getTextOfLatestToast());
		((EditText) page.findViewById(R.id.et_alipay_account)).setText("pay@example.com");
		alipay.performClick();
		waitFor("the binding", () -> "绑定支付宝成功".equals(ShadowToast.getTextOfLatestToast()));
		// Once the account is bound, the same button requests a withdrawal and the amount choices
		// appear.
		assertEquals("申请提现", alipay.getText().toString());
		assertEquals(View.VISIBLE, page.findViewById(R.id.ll_select_money).getVisibility());
		page.findViewById(R.id.rb_30).performClick();
		alipay.performClick();
		// A balance of 25.00 is below 30, so that amount is refused, while 20 goes through.
		waitFor("the refusal", () -> "您的余额不足30元，无法提现".equals(ShadowToast.getTextOfLatestToast()));
		page.findViewById(R.id.rb_20).performClick();
		alipay.performClick();
		waitFor("the withdrawal", () -> "申请提现成功".equals(ShadowToast.getTextOfLatestToast()));

		// The recommend-status panel is opened with a touch sequence.
		tap(page.findViewById(R.id.ll_recommend_status));
		RecommendListActivity list = LoginTest.next(RecommendListActivity.class);
		// The referred users' list is the first child of its container.
		ListView users = (ListView) ((ViewGroup) list.findViewById(R.id.ll_recommend_list)).getChildAt(0);
		// Pages hold 10 users, so the 22 referrals load as 10, then 20, then 22.
		waitFor("the first page", () -> FeedTest.posts(users) == 10);
		assertEquals("段友01", ((UserInfoModel) users.getItemAtPosition(0)).getNick());
		// a failed page is asked for again
		stopHost();
		// With the host stopped the footer tap fails with a toast, and the next tap after the
		// restart loads that same second page, so the count goes from 10 to 20 with nothing
		// skipped.
		users.findViewById(R.id.footer_layout).performClick();
		waitFor("the failure", () -> "网络连接失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		restartServer();
		users.findViewById(R.id.footer_layout).performClick();
		waitFor("the second page", () -> FeedTest.posts(users) == 20);
		assertEquals("段友11", ((UserInfoModel) users.getItemAtPosition(10)).getNick());
		users.findViewById(R.id.footer_layout).performClick();
		waitFor("the last page", () -> FeedTest.posts(users) == 22);
	}

	@Test
	public void theExaminerPassesAPostWhichThenShowsInTheFeed() throws Exception {
		UserInfoModel author = loginAs("author");
		// Task 15 submits a post as the author, which waits for review instead of showing in the
		// feed.
		send(task(15, "uid", author.getWpUid(), "pdetails", "等待审核的段子", "ptid", "7f209735-56de-4a46-a2df-c4d73b5486f9",
				"filename", ""));
		loginAs("examiner");
		MainActivity main = startApp();
		tapMenuItem(main, "审核");
		CheckActivity check = LoginTest.next(CheckActivity.class);
		ListView list = (ListView) check.findViewById(R.id.check_listView);
		// The review list holds only the post just submitted.
		waitFor("the waiting post", () -> list.getCount() == 1);
		frames(check, 100);
		assertEquals("等待审核的段子", text(list.getChildAt(0), R.id.tv_details));
		list.getChildAt(0).findViewById(R.id.btn_enter).performClick();
		waitFor("the decision", () -> "已通过".equals(ShadowToast.getTextOfLatestToast()));
		// Passing the post removes it from the list, which then shows its no-data text.
		assertEquals(View.VISIBLE, check.findViewById(R.id.tv_no_data).getVisibility());
		// Task 5 with ptype 0 and a count of 1 returns the newest joke, which must be the post
		// just passed.
		List<PostInfoModel> jokes = ((Analytic_Query) send(task(5, "ptype", 0, "ptid", "", "action", 0, "pid", "",
				"getcount", 1)).get(0)).getList();
		assertEquals("等待审核的段子", jokes.get(0).getPdetails());
	}
}
