/*
 * Drives a full cold start under Robolectric, from the launcher intent to the main screen. The
 * package manager's launcher intent opens StartActivity, and the looper runs until either the
 * guide page shows or the activity finishes on its own. The enter button is tapped only while the
 * guide is up, and the recorded next-started intent is then built into MainActivity. The test
 * waits for the picture feed to fill and for the first picture's tag to clear. Each stage goes
 * through show, which writes a PNG and prints the visible texts.
 */
package com.example.wondershare;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would (mvn -B test -Dtest=AppStart): the content server, then
 * MyApplication and the launcher StartActivity, through the guide page to the main screen with
 * the picture feed from the server. Saves each screen under target/screens and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestSupport {

	/**
	 * Prints the screenshot path beside the stage name, then the visible texts with newlines
	 * flattened so each screen's texts fit on one console line.
	 */
	private static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + name + " (" + screenshot(activity, name) + ")");
		System.out.println("   " + texts(activity.getWindow().getDecorView()).toString().replace("\n", " "));
	}

	@Test
	public void start() throws Exception {
		Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		final StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
		show(start, "1-start");
		// Lets the start screen's work due within the first second run before polling; the wait
		// below accepts either the guide page or a finished StartActivity.
		idleFor(1000);
		waitFor("the guide page or the main screen", () -> start.isFinishing()
				|| start.findViewById(R.id.rl_page_guide).getVisibility() == View.VISIBLE);
		// A finishing StartActivity has already started MainActivity itself, so the enter button
		// is only tapped while the guide page is still showing.
		if (!start.isFinishing()) {
			show(start, "2-guide");
			start.findViewById(R.id.btn_enter).performClick();
		}
		// Robolectric records started activities instead of launching them, so the intent is taken
		// from the shadow and built by hand, keeping the extras MainActivity was sent.
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		final ListView feed = (ListView) main.findViewById(R.id.hotpicture_listView);
		// More than two rows rather than more than zero, because a ListView's count includes its
		// header and footer views.
		waitFor("the picture feed", () -> feed.getVisibility() == View.VISIBLE && feed.getCount() > 2);
		idleFor(500);
		// Waits until the first picture view's tag is null or empty, the condition this test takes
		// as its image having loaded, so the screenshot shows pictures.
		waitFor("the pictures", () -> main.findViewById(R.id.giv_pic).getTag() == null
				|| "".equals(main.findViewById(R.id.giv_pic).getTag()));
		show(main, "3-main");
	}
}
