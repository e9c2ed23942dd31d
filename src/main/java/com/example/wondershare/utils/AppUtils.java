/*
 * Provides static helpers for reading manifest meta-data and the installed version name, comparing
 * version names, and installing or offering an APK update. updateApk ties these together:
 * getVersion, then compareVersion, then a dialog whose confirm button starts DownloadApkService.
 * The shared flag Util.isUpdating stops a second download from starting while it is set.
 */
package com.example.wondershare.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;

import com.example.wondershare.service.DownloadApkService;

import java.io.File;

public class AppUtils {

	/**
	 * Returns "" when the package lookup fails or the app has no meta-data bundle. The key itself
	 * must be present, because toString is called on the value the bundle returns.
	 */
	public static String getMetaData(Context ctx, String key) {
		String packageName = ctx.getPackageName();
		PackageManager pm = ctx.getPackageManager();

		String value = "";
		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			if (null != metaData) {
				value = metaData.get(key).toString();
			}
		} catch (NameNotFoundException e) {
		}
		return value;
	}

	/**
	 * Returns "" if the package lookup fails, and compareVersion reads "" as version 0.
	 */
	public static String getVersion(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Compares version names part by part as numbers, so 1.9 is older than 1.10; a missing or
	 * non-numeric part counts as 0.
	 */
	public static int compareVersion(String a, String b) {
		// For example, with "1.9" and "1.10" the first parts are equal and 9 < 10 gives -1, and
		// "2.0b" reduces its second part to "0". "1.2" and "1.2.0" are equal, and a part too long
		// for a long throws NumberFormatException.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i].replaceAll("\\D.*", "") : "";
			String q = i < y.length ? y[i].replaceAll("\\D.*", "") : "";
			int d = Long.compare(p.equals("") ? 0 : Long.parseLong(p), q.equals("") ? 0 : Long.parseLong(q));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	public static void installApk(Context ctx, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The new-task flag is needed because ctx need not be an Activity, and starting an
		// activity from any other context requires it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)),
				"application/vnd.android.package-archive");
		ctx.startActivity(intent);
	}

	public static void updateApk(String version, final String status,
			String details, final Context context, final String url) {
		String appVersion = getVersion(context);
		// The dialog shows only when the installed version is older than the given one.
		if (compareVersion(appVersion, version) < 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle("发现新版本 " + version);
			// drop the trailing character, then number each comma-separated item
			String[] temp = details.substring(0, details.length() - 1).split(
					"，");
			String content = "\n";
			for (int i = 0; i < temp.length; i++) {
				content += (i + 1) + ". " + temp[i] + "\n";
			}
			builder.setMessage(content);
			builder.setPositiveButton("立即更新",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Checking and then setting the shared flag means repeated taps start
							// the download service only once while the flag stays true.
							if (!Util.isUpdating) {
								Intent intent = new Intent(context,
										DownloadApkService.class);
								intent.putExtra("title", "无品段子版本更新中...");
								intent.putExtra("url", url);
								context.startService(intent);
								Util.isUpdating = true;
							}
						}
					});
			// A null listener means the button just closes the dialog.
			builder.setNegativeButton("稍后再说", null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

}
