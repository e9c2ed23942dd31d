/*
 * Stand-in for the JPush push client (cn.jpush.android.api), which is not served. It takes the
 * alias and tags that the app registers and answers through the callback on the main thread, as
 * the client does. A pushed message reaches the app as the broadcast ACTION_MESSAGE_RECEIVED with
 * EXTRA_EXTRA and EXTRA_MSG_ID; the manifest routes it to MyJPushReceiver.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";

	/** The stand-in writes no log to turn on or off. */
	public static void setDebugMode(boolean debug) {
	}

	/** There is no push connection to open here. */
	public static void init(Context context) {
	}

	/** The client's usage statistics: nothing to count here. */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/** Answers the callback on the main thread with code 0 (success) and the alias and tags given. */
	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Nothing is checked or sent, so an alias or tag that the real JPush client would
				// refuse with an error code still gets 0 here.
				callback.gotResult(0, alias, tags);
			}
		});
	}
}
