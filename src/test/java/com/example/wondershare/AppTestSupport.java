/*
 * Hosts every screen test under Robolectric. Before each test it clears the app's static
 * singletons, mounts external storage, sets the telephony device id to IMEI and launches the
 * content server as a separate JVM; after each test it destroys that process. The static helpers
 * drive the app from outside: send and task build TaskCore requests and wait for the replies,
 * loginAs records a user as a login would, waitFor and idleFor advance the main looper, pinch,
 * drag and frames feed touches and frame time, and texts and screenshot read back what a window
 * shows. Work posted to the main looper only runs while one of these waits or idles is in
 * progress.
 */
package com.example.wondershare;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.wondershare.db.IMDataBase;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.AppUtils;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host for the app under Robolectric: a device with a storage card and an IMEI, the content
 * server of stubs/ started fresh on the port that the manifest's SERVER_URL names, and the app's
 * process-wide singletons dropped between runs as a new process would.
 */
public abstract class AppTestSupport {
	/**
	 * Device id given to the TelephonyManager shadow; the logoff test expects the push alias to be
	 * set back to this value.
	 */
	public static final String IMEI = "865372020000001";
	/**
	 * The running content server; restartServer replaces it and stopHost ends it, so at most one
	 * is alive per test.
	 */
	private Process server;

	@Before
	public void startHost() throws Exception {
		resetProcessState();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		// Started last, after storage and device id are set; startServer blocks until the server
		// has printed its ready line.
		server = startServer();
	}

	/** A fresh content server with these settings. */
	public void restartServer(String... settings) throws Exception {
		// Stops the current server and waits for its exit before the new one is started on the
		// same port.
		stopHost();
		server = startServer(settings);
	}

	@After
	public void stopHost() throws InterruptedException {
		// destroy only signals the process; waitFor blocks until it has exited, so a following
		// startServer does not race it for the port.
		server.destroy();
		server.waitFor();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the content server in a process of its own and waits until it listens. */
	public static Process startServer(String... settings) throws Exception {
		// The port comes from the SERVER_URL meta-data, so the app and the server agree without a
		// second setting; a URL without an explicit port would give -1.
		URL url = new URL(AppUtils.getMetaData(context(), "SERVER_URL"));
		List<String> command = new ArrayList<String>();
		// Uses the same java binary and class path as the test JVM, which is where
		// contentserver.ContentServer is looked up.
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-Djava.awt.headless=true");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("contentserver.ContentServer");
		// Arguments are the port first, then the settings in the order given.
		command.add(String.valueOf(url.getPort()));
		for (String setting : settings) {
			command.add(setting);
		}
		// Merging stderr into stdout means a startup error is what readLine sees, and it ends up
		// in the assertion message.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Blocks until the server writes its first line; if the process exits first, line is null
		// and the assertion fails.
		String line = out.readLine();
		assertTrue("content server: " + line, line != null && line.startsWith("content server ready"));
		return process;
	}

	/** Clears what a new process would not have: the app's singletons and logged-in statics. */
	public static void resetProcessState() throws Exception {
		// Pairs of a class under com.example.wondershare and the static field to clear; a missing
		// class or field throws here, so the test fails before it starts.
		String[][] statics = { { "db.PostInfoManager", "self" }, { "db.PostCollectFlagManager", "self" },
				{ "db.PostTypeManager", "self" }, { "db.IMDataBase", "self" }, { "operation.TaskCore", "self" } };
		for (String[] s : statics) {
			Field f = Class.forName("com.example.wondershare." + s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			// An IMDataBase singleton is closed before its field is nulled, so its handle is not
			// left open once the reference is dropped.
			if (f.get(null) instanceof IMDataBase) {
				((IMDataBase) f.get(null)).closeDB();
			}
			f.set(null, null);
		}
		// The login statics go back to logged-out values, an empty uid and empty bindings, which
		// the logoff test also asserts.
		Util.uid = "";
		Util.sinaBind = "";
		Util.tencentBind = "";
		Util.isShowGeneralize = false;
		Util.isUpdating = false;
	}

	/** Sends the tasks through TaskCore as the screens do and waits for every reply. */
	public static List<BasicAnalytic> send(JSONObject... tasks) throws Exception {
		// Replies are counted, not matched to tasks: the wait ends once there are as many replies
		// as tasks, kept in arrival order.
		final List<BasicAnalytic> replies = new ArrayList<BasicAnalytic>();
		JSONArray data = new JSONArray();
		for (JSONObject task : tasks) {
			data.put(task);
		}
		// The body wraps the tasks array, so task(14, "uid", "") is sent as
		// json={"data":[{"ino":14,"uid":""}]}.
		TaskCore.getInstance(context()).sendTasks(new TaskListener() {
			@Override
			public void onFinish_Task(BasicAnalytic result) {
				replies.add(result);
			}
		}, "json={\"data\":" + data + "}", context().getSharedPreferences("Other", 0), "1", true);
		// Fails after ten seconds if any task gets no reply.
		waitFor("the replies", () -> replies.size() == tasks.length);
		return replies;
	}

	/** A task: its number, then names and values. */
	public static JSONObject task(int ino, Object... fields) throws Exception {
		// Fields alternate name then value; an odd count throws on the last name, and a name that
		// is not a String throws ClassCastException.
		JSONObject task = new JSONObject().put("ino", ino);
		for (int i = 0; i < fields.length; i += 2) {
			task.put((String) fields[i], fields[i + 1]);
		}
		return task;
	}

	/**
	 * Signs in with a Sina Weibo account on the server and keeps the user as the app does after a
	 * login (the login screen itself is LoginTest's).
	 */
	public static UserInfoModel loginAs(String account) throws Exception {
		// Sends task 14 with wbtype "1" and the account as both wbuid and wbuname, and takes the
		// first reply's object as the user.
		UserInfoModel user = (UserInfoModel) ((Analytic_Query) send(task(14, "uid", "", "wbtype", "1", "wbuid",
				account, "wbupic", "", "wbuname", account, "token", "t")).get(0)).getObj();
		// Mirrors a login everywhere the app reads it: the stored user preferences, the SinaWeibo
		// platform session and the Util statics.
		SharePrefUtils.writeUserInfo(context(), user);
		ShareSDK.getPlatform(SinaWeibo.NAME).signIn(account);
		Util.uid = user.getWpUid();
		Util.sinaBind = user.getSinaid();
		Util.tencentBind = user.getTencentid();
		return user;
	}

	/** Runs the main looper, as the device would, until the condition holds (10 s at most). */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time, because the server replies in real time from another
		// process.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idles before each check so posted callbacks run; the condition is checked at least
			// once even if it already holds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The timeout is asserted only after a failed check, so a condition that turns true on
			// the last idle still passes.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// A short real sleep gives background threads and the server time between looper
			// passes.
			Thread.sleep(20);
		}
	}

	/** Lets the queued work of the main looper run, including what is due within ms. */
	public static void idleFor(long ms) {
		// Advances the looper's clock as well, so delayed messages due within ms run now instead
		// of after real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** A two-finger pinch on the view, from one distance between the fingers to another. */
	public static void pinch(View view, float from, float to) {
		// Every event shares the down time t, and event times step 16 ms per frame.
		long t = SystemClock.uptimeMillis();
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(),
				new MotionEvent.PointerProperties() };
		props[1].id = 1;
		for (int i = 0; i <= 10; i++) {
			// d is half the finger distance, interpolated over 11 steps; with from 100 and to 300,
			// step 5 gives (100 + 200 * 5 / 10) / 2 = 100, so the fingers sit at cx - 100 and cx +
			// 100.
			float d = (from + (to - from) * i / 10) / 2;
			MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
			a.x = cx - d;
			a.y = cy;
			b.x = cx + d;
			b.y = cy;
			// Step 0 puts down the second finger, with pointer index 1 encoded in the action bits;
			// later steps move both fingers.
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE;
			if (i == 0) {
				// A first finger must be down before a second, so step 0 sends a one-pointer
				// ACTION_DOWN ahead of the pointer-down.
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props,
						new MotionEvent.PointerCoords[] { a }, 0, 0, 1, 1, 0, 0, 0, 0));
			}
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action, 2, props,
					new MotionEvent.PointerCoords[] { a, b }, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	/** Lets ms pass frame by frame, drawing the activity's window as the screen would. */
	public static void frames(Activity activity, long ms) {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's current size, so the window must already be laid out;
		// a zero width or height makes createBitmap throw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// One 16 ms step per frame; ms of 100 gives seven steps (0 to 96), so a little more than
		// ms may pass.
		for (long t = 0; t < ms; t += 16) {
			idleFor(16);
			// Drawing each frame lets animations and scrolling that advance on draw progress as
			// they would on screen.
			root.draw(canvas);
		}
	}

	/** A finger drag from one point of the view to another, in steps. */
	public static void drag(View view, float x, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		// Single-pointer events: ten moves at 16 ms intervals, each a tenth of the way from fromY
		// to toY, then the up at 200 ms lands exactly on toY.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x,
					fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, toY, 0));
	}

	/** The texts that the view's visible tree shows, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not VISIBLE prunes its whole subtree, so texts inside hidden containers
		// are skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews are left out, so the list holds only shown strings in depth-first order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Saves what the activity's window shows as target/screens/NAME.png. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Needs a laid-out window, as frames does, since a zero-size bitmap cannot be created.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and an existing file of that name is
		// overwritten.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// The quality argument has no effect for PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
