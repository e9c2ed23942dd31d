/*
 * Stand-in for the JPush push client (cn.jpush.android.api), which is not served. It keeps the
 * alias and tags the app registers and answers through the callback on the main thread, as the
 * client does. A pushed message reaches the app as the broadcast ACTION_MESSAGE_RECEIVED with
 * EXTRA_EXTRA and EXTRA_MSG_ID; the manifest routes it to MyJPushReceiver.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";

	private static boolean debugMode;
	private static Context appContext;
	private static Context resumedContext;
	private static String alias = "";
	private static Set<String> tags = new HashSet<String>();

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static void onResume(Context context) {
		resumedContext = context;
	}

	public static void onPause(Context context) {
		if (resumedContext == context) {
			resumedContext = null;
		}
	}

	/** A null alias or null tags leave that part as it was. */
	public static void setAliasAndTags(Context context, final String newAlias,
			final Set<String> newTags, final TagAliasCallback callback) {
		if (newAlias != null) {
			alias = newAlias;
		}
		if (newTags != null) {
			tags = new HashSet<String>(newTags);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(0, newAlias, newTags);
			}
		});
	}
}
