/*
 * Builds a full-screen popup from window_classify. The four category rows forward taps to the
 * caller's single listener, so that listener must tell them apart by the clicked view's id. The
 * cancel button and the background close the window.
 */
package com.example.wondershare.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.example.wondershare.R;

/**
 * Lets the user choose the category to publish in; a tap on a category goes to the listener, a
 * tap on the cancel button or beside the choices closes the window.
 */
public class ClassifyPopupWindow extends PopupWindow {

	public ClassifyPopupWindow(Activity context, View.OnClickListener listener) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.window_classify, null);
		int[] categories = { R.id.ll_connotation, R.id.ll_funny, R.id.ll_crosstalk, R.id.ll_meitu };
		for (int id : categories) {
			view.findViewById(id).setOnClickListener(listener);
		}
		View.OnClickListener dismiss = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		view.findViewById(R.id.btn_classify_cancel).setOnClickListener(dismiss);
		// The root fills the screen, so this catches taps beside the choices. Taps on the rows and
		// the button reach their own listeners first.
		view.setOnClickListener(dismiss);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setAnimationStyle(R.style.HalfAlphaAnimation);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
