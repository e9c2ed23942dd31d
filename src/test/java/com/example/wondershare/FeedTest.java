/*
 * Checks MainActivity's feeds against the content server. The first picture page comes from the
 * server and its first picture is saved on the card; with the server stopped, a new MainActivity
 * still shows the same 15 posts. Pulling down finds nothing newer, and scrolling to the end loads
 * a page up to 20 and then stops. With no network or no server the retry panel appears, and a tap
 * loads the page exactly once. posts removes header and footer views from getCount, and
 * scrollToEnd drags and draws frames until the last row shows.
 */
package com.example.wondershare;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.model.PostInfoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The picture and joke feeds: the cache, the server, paging and the offline retry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest extends AppTestSupport {

	static int posts(ListView list) {
		// For a list with one header, one footer and 15 posts, getCount is 17 and this returns 15.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Scrolls the list to its end with the finger, as a reader does. */
	static void scrollToEnd(MainActivity activity, ListView list) {
		// Up to 60 drags, each from 80% to 20% of the list height, stopping once the last row,
		// footer included, is visible.
		for (int i = 0; i < 60 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			drag(list, list.getWidth() / 2, list.getHeight() * 0.8f, list.getHeight() * 0.2f);
			// Frames are drawn after each drag so the fling and the scroll position advance before
			// the next check.
			frames(activity, 100);
		}
	}

	@Test
	public void theFirstPageComesFromTheServerThenFromTheCache() throws Exception {
		MainActivity main = MainScreenTest.openMain();
		ListView feed = (ListView) main.findViewById(R.id.hotpicture_listView);
		assertEquals(15, posts(feed));
		// Position 1 is read here and again from the cached list, so both checks compare the same
		// row.
		PostInfoModel first = (PostInfoModel) feed.getItemAtPosition(1);
		// The card file takes the URL's last segment minus its extension: a pic ending in /a1.jpg
		// is expected at WonderShare/postpic/a1; a name without a dot would throw.
		String name = first.getPic().substring(first.getPic().lastIndexOf('/') + 1);
		File picture = new File(Environment.getExternalStorageDirectory(),
				"WonderShare/postpic/" + name.substring(0, name.indexOf('.')));
		waitFor("the picture on the card", () -> picture.isFile());

		// With the server gone, the second MainActivity can only show its page from the cache.
		stopHost();
		main.finish();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView cached = (ListView) again.findViewById(R.id.hotpicture_listView);
		// No waitFor: the cached page must be there after a short idle, with no server reply
		// possible.
		idleFor(100);
		assertEquals(15, posts(cached));
		assertEquals(first.getPid(), ((PostInfoModel) cached.getItemAtPosition(1)).getPid());
	}

	@Test
	public void pullingAsksForNewerPostsAndTheEndLoadsOlderOnes() throws Exception {
		MainActivity main = MainScreenTest.openMain();
		ListView feed = (ListView) main.findViewById(R.id.hotpicture_listView);
		frames(main, 200);
		// Dragging down from near the top is the pull gesture; it is expected to produce the same
		// toast text that later marks the end of the feed.
		drag(feed, feed.getWidth() / 2, 20, feed.getHeight() * 0.9f);
		waitFor("no newer posts", () -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		// Reset so the wait at the end sees a new toast, not this one.
		ShadowToast.reset();

		scrollToEnd(main, feed);
		// The older page takes the list from 15 to 20 posts.
		waitFor("the older page", () -> posts(feed) == 20);
		scrollToEnd(main, feed);
		TextView footer = (TextView) main.findViewById(R.id.footer_text);
		// The end is reached when a second scroll brings the same toast and the footer shows its
		// idle label; the count must still be 20.
		waitFor("the end of the feed", () -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast())
				&& footer.getText().toString().equals("加载更多"));
		assertEquals(20, posts(feed));
	}

	@Test
	public void offlineWithAnEmptyCacheTheRetryPanelShowsAndATapRetries() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// The real network info is kept for restoring below; null makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View retry = main.findViewById(R.id.rl_net_status);
		assertEquals(View.VISIBLE, retry.getVisibility());
		// A tap while still offline must leave the panel showing.
		retry.performClick();
		assertEquals(View.VISIBLE, retry.getVisibility());

		shadowOf(cm).setActiveNetworkInfo(online);
		retry.performClick();
		ListView feed = (ListView) main.findViewById(R.id.hotpicture_listView);
		waitFor("the feed", () -> posts(feed) == 15);
		assertEquals(View.GONE, retry.getVisibility());
	}

	@Test
	public void aRetryAfterAFailedFirstLoadShowsThePageOnce() throws Exception {
		stopHost();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View retry = main.findViewById(R.id.rl_net_status);
		// The first load fails against the stopped server; restartServer then brings up a fresh
		// server on the same port.
		waitFor("the failure", () -> retry.getVisibility() == View.VISIBLE);
		restartServer();
		retry.performClick();
		ListView feed = (ListView) main.findViewById(R.id.hotpicture_listView);
		waitFor("the feed", () -> posts(feed) == 15);
		// The extra idle after the page appears lets any late work run, so a second copy of the
		// page would change the count.
		idleFor(500);
		assertEquals(15, posts(feed));
	}

	@Test
	public void theJokeFeedListsTextPosts() throws Exception {
		MainActivity main = MainScreenTest.openMain();
		main.findViewById(R.id.crossTalk).performClick();
		// The joke list may not be in the tree until its tab shows, so the condition checks for
		// null first.
		waitFor("the joke feed", () -> main.findViewById(R.id.crosstalk_listView) != null
				&& posts((ListView) main.findViewById(R.id.crosstalk_listView)) == 15);
		ListView jokes = (ListView) main.findViewById(R.id.crosstalk_listView);
		PostInfoModel joke = (PostInfoModel) jokes.getItemAtPosition(1);
		assertEquals(0, joke.getPtype());
		assertTrue(texts(jokes).contains(joke.getPdetails()));
	}
}
