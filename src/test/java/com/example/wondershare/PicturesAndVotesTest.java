/*
 * Robolectric tests that drive the main feed, the category screens and voting through real view
 * clicks, against the test server managed by AppTestSupport. The helper row scrolls a feed post
 * into view and returns its row, and resourceOf tells which drawable resource an ImageView was
 * built from. Image loading and server replies run asynchronously, so the tests poll with waitFor
 * instead of asserting at once. Most tests start from MainScreenTest.openMain. The voting test
 * relies on the vote flags in PostCollectFlagManager outliving one finished MainActivity, so that
 * a fresh one shows the same state.
 */
package com.example.wondershare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.wondershare.activity.ClassifyActivity;
import com.example.wondershare.activity.ImageActivity;
import com.example.wondershare.activity.LoginActivity;
import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.db.PostCollectFlagManager;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.utils.Util;
import com.example.wondershare.view.GestureImageView.GestureImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures, GIFs, links, categories and votes, from the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesAndVotesTest extends AppTestSupport {

	/** The row of the feed's post at index, scrolled into view. */
	static View row(MainActivity main, ListView list, int index) {
		// setSelection takes adapter positions, which count header views, so the header count is
		// added to the post index; with one header, post 0 is position 1.
		list.setSelection(index + list.getHeaderViewsCount());
		// Lets layout run so the selected row is attached before it is looked up.
		frames(main, 100);
		// getChildAt indexes only the visible children, so the first visible position is
		// subtracted; with one header, post 13 is position 14, and if the list shows from position
		// 12 it is child 2.
		return list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	static int resourceOf(ImageView view) {
		// Icon state is compared by the resource id the shadow recorded when the drawable was
		// loaded, since two drawables from one resource are not equal objects.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aGifShowsStillWithItsMarkAndPlaysOrStopsOnATap() throws Exception {
		MainActivity main = MainScreenTest.openMain();
		ListView feed = (ListView) main.findViewById(R.id.hotpicture_listView);
		// Adapter position 14 is the post shown in row 13 because of the one-header offset, so the
		// fixture is checked to hold a GIF there before its row is used.
		assertEquals("gif", ((PostInfoModel) feed.getItemAtPosition(14)).getPictype());
		View row = row(main, feed, 13);
		ImageView picture = (ImageView) row.findViewById(R.id.giv_pic);
		// The GIF decodes asynchronously, and until it has finished the view holds some other
		// drawable.
		waitFor("the GIF", () -> picture.getDrawable() instanceof GifDrawable);
		View mark = row.findViewById(R.id.iv_gif_icon);
		assertEquals(View.VISIBLE, mark.getVisibility());
		// A GIF starts still, with its mark showing.
		assertFalse(((GifDrawable) picture.getDrawable()).isRunning());
		// Each tap toggles playback and the mark together: playing hides the mark, stopping shows
		// it again.
		picture.performClick();
		assertTrue(((GifDrawable) picture.getDrawable()).isRunning());
		assertEquals(View.INVISIBLE, mark.getVisibility());
		picture.performClick();
		assertFalse(((GifDrawable) picture.getDrawable()).isRunning());
		assertEquals(View.VISIBLE, mark.getVisibility());
	}

	@Test
	public void aPictureOpensTheViewerWhereItZoomsAndMoves() throws Exception {
		MainActivity main = MainScreenTest.openMain();
		ListView feed = (ListView) main.findViewById(R.id.hotpicture_listView);
		ImageView picture = (ImageView) row(main, feed, 0).findViewById(R.id.giv_pic);
		// Waits until the view's tag is the empty string, which this test uses as the sign that
		// the picture has finished loading before it is tapped.
		waitFor("the picture", () -> "".equals(picture.getTag()));
		picture.performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), open.getComponent().getClassName());
		// Robolectric only records startActivity, so the viewer is built by hand from the captured
		// intent.
		ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, open).setup().get();
		GestureImageView image = (GestureImageView) viewer.findViewById(R.id.imageView_intent);
		frames(viewer, 100);
		// The fixture picture is 300 pixels wide.
		assertEquals(300, image.getDrawable().getIntrinsicWidth());
		float[] fitted = new float[9], moved = new float[9], zoomed = new float[9];
		image.getImageMatrix().getValues(fitted);
		drag(image, 100, 300, 200);
		image.getImageMatrix().getValues(moved);
		// The drag must move the picture's vertical translation up by exactly 100 pixels, within
		// one pixel, so the image follows the finger.
		assertEquals(fitted[Matrix.MTRANS_Y] - 100, moved[Matrix.MTRANS_Y], 1);
		pinch(image, 200, 600);
		image.getImageMatrix().getValues(zoomed);
		// The pinch must more than double the horizontal scale compared with the state just after
		// the drag.
		assertTrue(zoomed[Matrix.MSCALE_X] > moved[Matrix.MSCALE_X] * 2);
	}

	@Test
	public void anAdAndAnAppOpenTheirLinks() throws Exception {
		MainActivity main = MainScreenTest.openMain();
		ListView feed = (ListView) main.findViewById(R.id.hotpicture_listView);
		// Row 4 holds an ad, so its picture opens a browser view of the promo page instead of the
		// picture viewer; row 14 holds an app, whose picture links to the APK.
		row(main, feed, 4).findViewById(R.id.giv_pic).performClick();
		Intent ad = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ad.getAction());
		assertTrue(ad.getDataString().endsWith("/files/promo.html"));
		row(main, feed, 14).findViewById(R.id.giv_pic).performClick();
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("/files/wondershare.apk"));
	}

	@Test
	public void theCategoriesListTheirPostsWithPaging() throws Exception {
		MainActivity main = MainScreenTest.openMain();
		// The classify tab fills a grid with the four categories in the server's order.
		main.findViewById(R.id.classify).performClick();
		frames(main, 100);
		GridView grid = (GridView) main.findViewById(R.id.gridView_classify);
		assertEquals("[内涵, 搞笑, 段子, 美图]", texts(grid).toString());
		// The third tile is opened, and its intent carries the category's ptid, which every listed
		// post must share.
		grid.getChildAt(2).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ClassifyActivity.class.getName(), open.getComponent().getClassName());
		ClassifyActivity category = Robolectric.buildActivity(ClassifyActivity.class, open).setup().get();
		assertEquals("段子", ((TextView) category.findViewById(R.id.tv_title_text)).getText().toString());
		ListView list = (ListView) category.findViewById(R.id.classify_listView);
		// FeedTest.posts counts the loaded posts, and one page holds 15.
		waitFor("the category's posts", () -> FeedTest.posts(list) == 15);
		for (int i = 0; i < 15; i++) {
			// Starting at i + 1 skips the list's header view.
			assertEquals(open.getStringExtra("ptid"), ((PostInfoModel) list.getItemAtPosition(i + 1)).getPtid());
		}
		// The fixture holds 16 posts for this category, so the first footer tap adds one post and
		// the second finds nothing more and shows the no-more-data toast.
		list.findViewById(R.id.footer_layout).performClick();
		waitFor("the next page", () -> FeedTest.posts(list) == 16);
		list.findViewById(R.id.footer_layout).performClick();
		waitFor("no more", () -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aCategoryOpenedOfflineLoadsFromTheRefreshButtonOnceOnline() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored once the offline start has been
		// checked.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the category screen start offline and show its network panel
		// instead of loading.
		shadowOf(cm).setActiveNetworkInfo(null);
		Intent open = new Intent(context(), ClassifyActivity.class).putExtra("ptname", "段子")
				.putExtra("ptid", "7f209735-56de-4a46-a2df-c4d73b5486f9");
		ClassifyActivity category = Robolectric.buildActivity(ClassifyActivity.class, open).setup().get();
		assertEquals(View.VISIBLE, category.findViewById(R.id.rl_net_status).getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		// The title bar's right button retries the load once the network is back.
		category.findViewById(R.id.iv_title_right).performClick();
		ListView list = (ListView) category.findViewById(R.id.classify_listView);
		waitFor("the category's posts", () -> FeedTest.posts(list) == 15);
	}

	@Test
	public void votingNeedsALoginThenCountsOnceAndComesBackAfterARestart() throws Exception {
		MainActivity main = MainScreenTest.openMain();
		ListView feed = (ListView) main.findViewById(R.id.hotpicture_listView);
		// Without a login, the praise button sends the user to LoginActivity and counts nothing.
		row(main, feed, 0).findViewById(R.id.ll_praise).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The first screen is finished so that the next openMain starts a fresh one under the new
		// login.
		main.finish();

		loginAs("voter");
		main = MainScreenTest.openMain();
		ListView list = (ListView) main.findViewById(R.id.hotpicture_listView);
		PostInfoModel post = (PostInfoModel) list.getItemAtPosition(1);
		// The expected count is the post's count before the tap plus one; for example 7 becomes 8.
		final int praised = post.getPraisecount() + 1;
		View row = row(main, list, 0);
		row.findViewById(R.id.ll_praise).performClick();
		// The count, the +1 badge and the pressed icon are updated locally at once, before the
		// server has confirmed the vote.
		assertEquals(String.valueOf(praised), ((TextView) row.findViewById(R.id.tv_praise_count)).getText());
		assertEquals("+1", ((TextView) row.findViewById(R.id.tv_praise_plus_one)).getText().toString());
		assertEquals(R.drawable.ic_digg_pressed, resourceOf((ImageView) row.findViewById(R.id.iv_praise_icon)));
		// The local store records flag 2 for this user and post, and the restarted screen reads
		// that flag back.
		assertEquals(2, PostCollectFlagManager.getInstance(main).getPostCollectFlag(Util.uid, post.getPid()));
		// Task 19 asks the server for the post by pid, and polling repeats until the asynchronous
		// vote has reached it.
		waitFor("the server's count", () -> ((PostInfoModel) ((Analytic_Query) send(task(19, "pid", post.getPid())).get(0))
				.getList().get(0)).getPraisecount() == praised);
		// Voting down on a post that was already praised is refused with a toast, so each user
		// votes once per post.
		row.findViewById(R.id.ll_step).performClick();
		assertEquals("您已经顶过！", ShadowToast.getTextOfLatestToast());
		main.finish();

		MainActivity restarted = MainScreenTest.openMain();
		ListView again = (ListView) restarted.findViewById(R.id.hotpicture_listView);
		View same = row(restarted, again, 0);
		assertEquals(String.valueOf(praised), ((TextView) same.findViewById(R.id.tv_praise_count)).getText());
		assertEquals(R.drawable.ic_digg_pressed, resourceOf((ImageView) same.findViewById(R.id.iv_praise_icon)));
	}

	@Test
	public void theFirstLoadOffersANewerVersionAndFetchesTheVotes() throws Exception {
		// The server now advertises version 1.1, which is newer than the installed one, so the
		// first load offers an update.
		restartServer("ver=1.1");
		UserInfoModel user = loginAs("voter");
		// Task 5 fetches the first feed page and task 11 records flag 3 on its third post on the
		// server only, so the local store stays empty until MainActivity's first load fetches the
		// user's votes.
		List<PostInfoModel> first = ((Analytic_Query) send(task(5, "ptype", 1, "ptid", "", "action", 0, "pid", "",
				"getcount", 15)).get(0)).getList();
		send(task(11, "uid", user.getWpUid(), "imei", IMEI, "pid", first.get(2).getPid(), "flag", 3));
		MainActivity main = MainScreenTest.openMain();
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 1.1", shadowOf(dialog).getTitle().toString());
		// Exactly one flag arrives, the one recorded above.
		waitFor("the votes", () -> PostCollectFlagManager.getInstance(main).getPostCollectFlagCount() == 1);
		assertEquals(3, PostCollectFlagManager.getInstance(main).getPostCollectFlag(user.getWpUid(), first.get(2).getPid()));
	}
}
