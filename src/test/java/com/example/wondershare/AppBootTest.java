/*
 * Runs the app under Robolectric. It checks the manifest's application and launcher, the post-list
 * parser together with the local post store's feed queries, the splash screen's back key, a
 * refused reply, and TaskCore turning a failed request into code 500 for each task. Every test
 * starts from the state that AppTestSupport resets, so results do not leak between tests.
 */
package com.example.wondershare;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.activity.StartActivity;

import com.example.wondershare.application.MyApplication;
import com.example.wondershare.db.PostInfoManager;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.task.TaskGetPostList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app as the manifest starts it, the post cache that every feed reads first, and TaskCore's replies. */
@RunWith(RobolectricTestRunner.class)
public class AppBootTest {

	@Before
	public void reset() throws Exception {
		AppTestSupport.resetProcessState();
	}

	@Test
	public void theManifestStartsMyApplicationAndLaunchesStartActivity() {
		// The running Context is the app's MyApplication and is the same object that its
		// getInstance returns.
		assertTrue(AppTestSupport.context() instanceof MyApplication);
		assertSame(AppTestSupport.context(), MyApplication.getInstance());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.example.wondershare");
		List<ResolveInfo> found = AppTestSupport.context().getPackageManager().queryIntentActivities(launcher, 0);
		assertEquals("com.example.wondershare.activity.StartActivity", found.get(0).activityInfo.name);
	}

	/**
	 * Builds one post in the reply's shape. id goes in as a string, and the fixed 10 by 20 size
	 * lets later asserts check that unrelated columns survive updates.
	 */
	private static JSONObject post(String pid, int id, int ptype, long ptime, String ptid, String pic, String details)
			throws Exception {
		return new JSONObject().put("pid", pid).put("id", String.valueOf(id)).put("pdetails", details)
				.put("ptype", ptype).put("uid", "u1").put("ptime", ptime).put("praisecount", 1).put("stepcount", 0)
				.put("upic", "http://h/files/a.png").put("purl", "http://h/link").put("pic", pic).put("picmd5", "")
				.put("pictype", "jpg").put("picwidth", 10).put("picheight", 20).put("ptid", ptid);
	}

	private static List<String> pids(List<PostInfoModel> list) {
		List<String> pids = new ArrayList<String>();
		for (PostInfoModel m : list) {
			pids.add(m.getPid());
		}
		return pids;
	}

	/**
	 * Builds the query object that getPostInfo reads and returns only the pids, in the order the
	 * store gives them.
	 */
	private static List<String> query(int ptype, String ptid, int action, String pid, int count) throws Exception {
		return pids(PostInfoManager.getInstance(AppTestSupport.context()).getPostInfo(new JSONObject()
				.put("ptype", ptype).put("ptid", ptid).put("action", action).put("pid", pid).put("getcount", count)));
	}

	@Test
	public void aPostListReplyIsReadStoredAndQueriedByTheFeedRules() throws Exception {
		// Times rise with list order, so newest-first means reverse order. nopic carries the text
		// "null" as its picture.
		JSONArray model = new JSONArray().put(post("t1", 601, 0, 1000, "A", "", "joke one"))
				.put(post("p1", 602, 1, 2000, "A", "http://h/files/p.jpg", ""))
				.put(post("t2", 603, 0, 3000, "B", "", "joke two"))
				.put(post("ad", 604, 3, 4000, "B", "http://h/files/ad.jpg", "ad"))
				.put(post("p2", 605, 1, 5000, "B", "http://h/files/q.jpg", "pic two"))
				.put(post("nopic", 606, 1, 6000, "A", "null", "no picture"))
				.put(post("empty", 607, 0, 7000, "A", "", ""));
		String reply = new JSONObject().put("c", 200).put("msg", "").put("Model", model).toString();
		Analytic_Query query = (Analytic_Query) new TaskGetPostList().analytic(reply, "", 5);
		List<PostInfoModel> list = query.getList();
		// a picture post without a picture and a text post without text are left out
		assertEquals(5, list.size());
		assertEquals("603", list.get(2).getId());
		assertEquals("http://h/link", list.get(2).getPurl());
		PostInfoManager.getInstance(AppTestSupport.context()).savePostInfo(list);

		// The feed rules seen here: ptype 1 returns pictures and ads (ptype 3), ptype 2 mixes
		// pictures and text without ads, and ptype 0 is text only. A non-empty ptid narrows the
		// result to that category.
		assertEquals("[p2, ad, p1]", query(1, "", 0, "", 15).toString());
		assertEquals("[p2, t2, p1, t1]", query(2, "", 0, "", 15).toString());
		assertEquals("[t2, t1]", query(0, "", 0, "", 15).toString());
		assertEquals("[p2, t2]", query(2, "B", 0, "", 15).toString());
		// older than t2 with action 1, newer with action 0; newest first, getcount at most
		assertEquals("[p1, t1]", query(2, "", 1, "t2", 15).toString());
		// Newer than t2 in the mixed feed leaves only p2, because ad is excluded there.
		assertEquals("[p2]", query(2, "", 0, "t2", 1).toString());
		// newer than t1, one at a time: the next one up, none skipped
		assertEquals("[p1]", query(2, "", 0, "t1", 1).toString());
		// t1 is the oldest post, so asking for older posts gives an empty list, not an error.
		assertEquals("[]", query(2, "", 1, "t1", 15).toString());

		// With flag 2, the new count 9 lands in praisecount. The ptype 1 query with getcount 1
		// then returns p2, the newest post.
		PostInfoManager.getInstance(AppTestSupport.context()).updatePostInfo_PraiseStep("p2", 2, 9);
		List<PostInfoModel> stored = PostInfoManager.getInstance(AppTestSupport.context()).getPostInfo(new JSONObject()
				.put("ptype", 1).put("ptid", "").put("action", 0).put("pid", "").put("getcount", 1));
		assertEquals(9, stored.get(0).getPraisecount());
		// picheight is still 20, which shows that the update touches only the count.
		assertEquals(20, stored.get(0).getPicheight());
	}

	@Test
	public void backOnTheSplashOpensTheMainScreenOnce() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) AppTestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The splash screen runs with no active network.
		shadowOf(cm).setActiveNetworkInfo(null);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppTestSupport.idleFor(3000);
		// The null result of the second assert proves that back adds no further start to the one
		// checked first.
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void aRefusedReplyCarriesItsCodeAndNoPosts() throws Exception {
		Analytic_Query query = (Analytic_Query) new TaskGetPostList().analytic(
				"{\"c\":205,\"msg\":\"没有更多数据了\"}", "", 5);
		// The code and message come through as sent, and the list is empty rather than null.
		assertEquals(205, query.getC());
		assertEquals("没有更多数据了", query.getMsg());
		assertEquals(0, query.getList().size());
	}

	@Test
	public void aFailedRequestReachesTheListenerAsCode500ForEachTask() throws Exception {
		// no content server listens here
		List<BasicAnalytic> failed = AppTestSupport.send(AppTestSupport.task(24), AppTestSupport.task(30));
		// Each task reports on its own: both get 500 and keep their task numbers in send order.
		assertEquals(500, failed.get(0).getC());
		assertEquals(30, failed.get(1).getTaskNO());
		assertEquals(500, failed.get(1).getC());
	}
}
