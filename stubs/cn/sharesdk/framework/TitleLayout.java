/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served: the title bar of the authorization
 * screen, which the app's AuthorizeAdapter titles.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TitleLayout extends LinearLayout {
	private final TextView tvTitle;

	public TitleLayout(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
		tvTitle = new TextView(context);
		tvTitle.setTextColor(Color.WHITE);
		tvTitle.setTextSize(18);
		tvTitle.setGravity(Gravity.CENTER);
		tvTitle.setPadding(0, 24, 0, 24);
		addView(tvTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public TextView getTvTitle() {
		return tvTitle;
	}
}
