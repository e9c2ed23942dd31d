/*
 * Covers MainActivity's own controls. Tab clicks change the content and the action bar title, and
 * back on another tab returns to pictures. On the picture tab, back needs a second press to
 * finish. The home item opens the drawer and the close-drawer broadcast shuts it; a recreated
 * activity holds a single picture list, and the refresh button animates until the feed answers.
 * openMain, also used by the other test classes, builds MainActivity and waits for the first
 * picture page.
 */
package com.example.wondershare;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.utils.BroadcastUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: its tabs, title buttons, drawer and back key. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends AppTestSupport {

	static MainActivity openMain() throws Exception {
		// More than two rows means posts arrived, since the count includes the list's header and
		// footer.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView feed = (ListView) main.findViewById(R.id.hotpicture_listView);
		waitFor("the picture feed", () -> feed.getVisibility() == View.VISIBLE && feed.getCount() > 2);
		return main;
	}

	private static String title(MainActivity main) {
		// The title lives in the action bar's custom view, not in the activity's own title.
		return ((TextView) main.getActionBar().getCustomView().findViewById(R.id.tv_title_text)).getText().toString();
	}

	@Test
	public void tabsSwitchTheContentAndTheTitle() throws Exception {
		MainActivity main = openMain();
		View publish = main.getActionBar().getCustomView().findViewById(R.id.iv_title_left);
		main.findViewById(R.id.crossTalk).performClick();
		waitFor("the joke feed", () -> ((ListView) main.findViewById(R.id.crosstalk_listView)).getCount() > 2);
		assertEquals("段子", title(main));
		assertTrue(main.findViewById(R.id.hotpicture_listView).isShown() == false);

		main.findViewById(R.id.classify).performClick();
		idleFor(100);
		assertEquals("分类", title(main));
		// On the classify tab the publish button in the left title slot is hidden, and back must
		// show it again.
		assertEquals(View.INVISIBLE, publish.getVisibility());
		assertTrue(main.findViewById(R.id.gridView_classify).isShown());

		// back shows the picture tab again
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idleFor(100);
		assertEquals("热图", title(main));
		assertEquals(View.VISIBLE, publish.getVisibility());
		assertTrue(main.findViewById(R.id.hotpicture_listView).isShown());
	}

	@Test
	public void backTwiceExitsAndTheDrawerOpensAndCloses() throws Exception {
		MainActivity main = openMain();
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// The home item opens the drawer; a second of drawn frames lets the slide finish before
		// the check.
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		frames(main, 1000);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		BroadcastUtils.sendCloseDrawerBroadcast(main);
		frames(main, 1000);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The first back only shows a toast and keeps the activity; a second press with the same
		// event finishes it.
		assertEquals("再按一次退出无品段子", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}

	static int count(View view, int id) {
		// Depth-first count of views carrying id, the root view included.
		int n = view.getId() == id ? 1 : 0;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			n += count(((ViewGroup) view).getChildAt(i), id);
		}
		return n;
	}

	@Test
	public void aRecreatedMainScreenShowsItsTabsOnce() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.crossTalk).performClick();
		idleFor(100);
		// Recreated while on the joke tab; if the tabs were added again on recreation, the tree
		// would hold two picture lists.
		controller.recreate();
		MainActivity main = controller.get();
		ListView feed = (ListView) main.findViewById(R.id.hotpicture_listView);
		waitFor("the picture feed", () -> feed.isShown() && feed.getCount() > 2);
		assertEquals(1, count(main.getWindow().getDecorView(), R.id.hotpicture_listView));
	}

	@Test
	public void theRefreshButtonSpinsUntilTheFeedReportsBack() throws Exception {
		MainActivity main = openMain();
		View refresh = main.getActionBar().getCustomView().findViewById(R.id.iv_title_right);
		refresh.performClick();
		// The click sets the animation at once, before any idle, and the wait expects it cleared
		// when the feed reports back.
		assertNotNull(refresh.getAnimation());
		waitFor("the refresh to end", () -> refresh.getAnimation() == null);
		assertTrue(refresh.isEnabled());
	}
}
