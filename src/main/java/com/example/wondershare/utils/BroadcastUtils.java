/*
 * Sends app-wide broadcasts whose actions come from Const, with extras that tell receivers what
 * changed. Several methods choose the action by matching a name against the app_name or
 * market_name string resource.
 */
package com.example.wondershare.utils;

import android.content.Context;
import android.content.Intent;

import com.example.wondershare.R;

public class BroadcastUtils {

	public static void sendChangeAppBroadcast(String name,Context context) {
		Intent intent = new Intent();
		// If name matches neither resource, no action is set, but the intent is still sent with
		// its currentName extra.
		if (name.equals(context.getString(R.string.app_name))) {
			intent.setAction(Const.ACTION_CHANGE_TO_WUPIN);
		} else if (name.equals(context.getString(R.string.market_name))) {
			intent.setAction(Const.ACTION_CHANGE_TO_GAMEMARKET);
		}
		intent.putExtra("currentName", name);
		context.sendBroadcast(intent);
	}

	/**
	 * The same Intent is sent twice, with its action changed in between, so receivers of both
	 * login actions get login=true.
	 */
	public static void sendLoginBroadcast(Context context) {
		Intent intent = new Intent();
		intent.setAction(Const.ACTION_WEIBO_LOGIN_WUPIN);
		intent.putExtra("login", true);
		context.sendBroadcast(intent);
		intent.setAction(Const.ACTION_WEIBO_LOGIN_GAMEMARKET);
		context.sendBroadcast(intent);
	}
	
	public static void sendRefreshBroadcast(String name,Context context) {
		Intent intent = new Intent();
		intent.setAction(Const.ACTION_REFRESH_DATA);
		// The fragmentId extra carries the given name, which receivers can use to tell which
		// screen should reload.
		intent.putExtra("fragmentId", name);
		context.sendBroadcast(intent);
	}
	
	public static void sendRefreshCompleteBroadcast(boolean isRefreshData,Context context) {
		Intent intent = new Intent();
		intent.setAction(Const.ACTION_REFRESH_COMPLETE);
		intent.putExtra("isRefreshData", isRefreshData);
		context.sendBroadcast(intent);
	}

	public static void sendCloseDrawerBroadcast(Context context) {
		Intent intent = new Intent();
		intent.setAction(Const.ACTION_CLOSE_DRAWER);
		context.sendBroadcast(intent);
	}

	public static void sendChangeTitleBroadcast(String title, String currentName,
			Context context) {
		Intent intent = new Intent();
		// The same rule applies here: a name that matches neither resource sends the title with no
		// action.
		if (currentName.equals(context.getString(R.string.app_name))) {
			intent.setAction(Const.ACTION_CHANGE_WUPIN_TITLE);
		} else if (currentName.equals(context.getString(R.string.market_name))) {
			intent.setAction(Const.ACTION_CHANGE_MARKET_TITLE);
		}
		intent.putExtra("title", title);
		context.sendBroadcast(intent);
	}

	/**
	 * A logoff reuses the login actions but sets "logoff" instead of "login", so receivers tell
	 * the two apart by the extra. Only one action is sent, chosen by name.
	 */
	public static void sendLogoffBroadcast(String name,Context context) {
		Intent intent = new Intent();
		if (name.equals(context.getString(R.string.app_name))) {
			intent.setAction(Const.ACTION_WEIBO_LOGIN_WUPIN);
		} else if (name.equals(context.getString(R.string.market_name))) {
			intent.setAction(Const.ACTION_WEIBO_LOGIN_GAMEMARKET);
		}
		intent.putExtra("logoff", true);
		context.sendBroadcast(intent);
	}
}
