/*
 * Stand-in for com.hs.networkkit.CoreUtil, a library that is not served: only the member the app
 * calls, the path of the external storage card.
 */
package com.hs.networkkit;

import android.os.Environment;

public class CoreUtil {
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
