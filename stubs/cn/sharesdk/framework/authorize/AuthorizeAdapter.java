/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served: the hook through which an app styles
 * the authorization screen. The screen creates the subclass that the manifest names in its
 * "AuthorizeAdapter" meta-data and calls onCreate once its title bar exists.
 */
package cn.sharesdk.framework.authorize;

import android.app.Activity;

import cn.sharesdk.framework.TitleLayout;

public class AuthorizeAdapter {
	private Activity activity;
	private String platformName;
	private TitleLayout titleLayout;

	void attach(Activity activity, String platformName, TitleLayout titleLayout) {
		this.activity = activity;
		this.platformName = platformName;
		this.titleLayout = titleLayout;
	}

	public Activity getActivity() {
		return activity;
	}

	public String getPlatformName() {
		return platformName;
	}

	public TitleLayout getTitleLayout() {
		return titleLayout;
	}

	public void onCreate() {
	}
}
