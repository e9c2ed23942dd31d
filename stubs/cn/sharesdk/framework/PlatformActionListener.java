/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served: how a platform reports the end of an
 * authorization or a share.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
