/*
 * Gathers helpers that the screens share: connectivity and device queries, the preferences file
 * that requests carry, list merging for paging feeds, view sizing, popup showing, opening links,
 * and sending a praise or step. postCollectTask builds one task object and wraps it in the
 * json={"data":[...]} form that TaskCore sends. It reports only refusals back to the user.
 */
package com.example.wondershare.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.view.SharePopupWindow;
import com.hs.networkkit.CoreUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device, screen and list helpers shared by the screens.
 */
public class Utils {
	private static Utils self;

	public static Utils getInstance() {
		if (self == null) {
			self = new Utils();
		}
		return self;
	}

	public boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null, which counts as not connected.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The "Other" preferences that the requests are sent with. */
	public SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("Other", Context.MODE_PRIVATE);
	}

	/** The device id (IMEI). */
	public String getPhoneIMEI(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	/**
	 * Returns pixels as a float, so the division in setWidgetHeight is done in floating point
	 * before the cast.
	 */
	public float getPhoneWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public float getPhoneHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** The storage folder that pictures are written under and uploaded from. */
	public String getFilePath() {
		return CoreUtil.getSDCardPath();
	}

	/**
	 * The list to show after a page arrives: action 0 puts the (newer) page before the shown
	 * posts, 1 puts the (older) page after them.
	 */
	public List<PostInfoModel> appendListData(List<PostInfoModel> shown,
			List<PostInfoModel> page, int action) {
		List<PostInfoModel> list = new ArrayList<PostInfoModel>();
		// For example, shown [a, b] and page [c, d] give [a, b, c, d] for action 1 and [c, d, a,
		// b] for any other action. A null shown gives just the page. A new list is always
		// returned, so neither input is changed.
		if (action == 1 && shown != null) {
			list.addAll(shown);
		}
		list.addAll(page);
		if (action != 1 && shown != null) {
			list.addAll(shown);
		}
		return list;
	}

	/** Sizes a picture view to the screen's width, keeping the picture's ratio. */
	public void setWidgetHeight(int picwidth, int picheight, View view, Context context) {
		// A missing size would divide by zero or give a zero height, so the view keeps its current
		// size.
		if (picwidth <= 0 || picheight <= 0) {
			return;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// For example, a 1080-pixel screen and a 400 by 300 picture give 1080 * 300 / 400 = 810.
		params.height = (int) (getPhoneWidth(context) * picheight / picwidth);
		view.setLayoutParams(params);
	}

	/** Two columns of categories, with no selector colour of their own. */
	public void setGridview(Context context, GridView gridView) {
		// Puts 8 dp between cells in both directions, converted for the screen's density.
		int spacing = DensityUtils.dip2px(context, 8);
		gridView.setNumColumns(2);
		gridView.setHorizontalSpacing(spacing);
		gridView.setVerticalSpacing(spacing);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	/** Shows a full-screen popup over the anchor's window; the share popup slides its body in. */
	public void showPopupWindow(Context context, PopupWindow window, View anchor) {
		if (window instanceof SharePopupWindow) {
			((SharePopupWindow) window).refreshData();
		}
		// Order matters: refreshData runs on the window before it is shown, and the slide-in
		// starts only once the window is on screen.
		window.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		if (window instanceof SharePopupWindow) {
			((SharePopupWindow) window).startAnimation();
		}
	}

	public void loadWebFromBrowser(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed because the context may not be an Activity, and starting an activity from a
		// non-Activity context without this flag throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Sends a praise (flag 2) or a step (flag 3) on the post to the server as task 11. A refusal
	 * shows the server's message.
	 */
	public void postCollectTask(String pid, final Context context, int flag) throws JSONException {
		JSONObject json = new JSONObject();
		// ino 11 selects the operation on the server. uid comes from the shared Util state and is
		// "" while logged out.
		json.put("ino", 11);
		json.put("uid", Util.uid);
		json.put("imei", getPhoneIMEI(context));
		json.put("pid", pid);
		json.put("flag", flag);
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(json);
		TaskCore.getInstance(context).sendTasks(new TaskListener() {
			@Override
			public void onFinish_Task(BasicAnalytic result) {
				// Success is silent; only a refused or failed reply shows its message.
				if (result.getC() != 200) {
					Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
				}
			}
		}, "json={\"data\":" + jsonArray.toString() + "}", getSharedPreferences(context), "1", true);
	}
}
