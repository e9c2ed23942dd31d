/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served: its resource helpers. Drawable names
 * are looked up in lower case, the form resource names take.
 */
package cn.sharesdk.framework.utils;

import android.content.Context;

public class R {
	public static int dipToPx(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getBitmapRes(Context context, String name) {
		return context.getResources().getIdentifier(name.toLowerCase(), "drawable",
				context.getPackageName());
	}
}
