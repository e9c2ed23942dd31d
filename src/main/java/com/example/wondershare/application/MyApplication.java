/*
 * Sets up the process at start-up. It records itself as the shared instance, starts JPush and
 * ShareSDK, then copies the manifest's SYSTEM meta-data, the device details and the app's own
 * label and version into TelephoneInfo's static setters. It also keeps a list of live activities
 * that screens add and remove, so exitActivity can finish them all and getCurrentActivity can
 * return the latest one.
 */
package com.example.wondershare.application;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.example.wondershare.gamemarket.entity.TelephoneInfo;
import com.example.wondershare.gamemarket.simInfo.SIMCardInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
	private static MyApplication myApp;
	/**
	 * Activities in the order they were added. Duplicates are kept, and the last entry counts as
	 * the current activity.
	 */
	private List<Activity> list = new ArrayList<Activity>();

	
	@Override
	public void onCreate() {
		super.onCreate();
		myApp = this;
		JPushInterface.setDebugMode(false);// 关闭 JPush 调试日志
		JPushInterface.init(this);
		ShareSDK.initSDK(this);
		
		try {
			ApplicationInfo localApplication = getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			TelephoneInfo.setSystem(localApplication.metaData
					.getString("SYSTEM"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		getTelephoneInfos();
		getAppSelfInfos();
	}
	
	public static MyApplication getInstance() {
		if (myApp == null)
			myApp = new MyApplication();
		return myApp;
	}
	
	public void addActivity(Activity ac) {
		list.add(ac);
	}
	/**
	 * 退出所有activity
	 */
	public void exitActivity() {
		// Every finish() call is made before clear(), so the list is emptied only after each
		// activity has been told to finish.
		for (Activity ac : list) {
			ac.finish();
		}
		list.clear();
	}
	public void removeActivity(Activity ac){
		// Removes only the first match, so an activity that was added twice stays in the list
		// once.
		if(list.contains(ac))
			list.remove(ac);
	}

	public Activity getCurrentActivity() {
		return list.size() > 0 ? list.get(list.size() - 1) : null;
	}
	
	private void getTelephoneInfos() {
		SIMCardInfo localSIMCardInfo = new SIMCardInfo(
				getApplicationContext());
		String mac = localSIMCardInfo.getMacAddress();
		String imei = localSIMCardInfo.getImei();
		String providersName = localSIMCardInfo.getProvidersName();
		TelephoneInfo.setModel(Build.MODEL);
		TelephoneInfo.setDeviceId(mac);
		TelephoneInfo.setImei(imei);
		// With no provider name the setter is skipped. Otherwise the name is URL-encoded, so "A B"
		// is stored as "A+B".
		if (providersName != null) {
			TelephoneInfo.setProvidersName(URLEncoder.encode(providersName));
		}
	}
	
	private void getAppSelfInfos() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			String name = packageInfo.applicationInfo.loadLabel(
					getApplicationContext().getPackageManager()).toString();
			TelephoneInfo.setVersionName(packageInfo.versionName);			
			TelephoneInfo.setAppName(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	
		
}
