/*
 * onStartCommand builds the progress notification and starts a thread that runs download. The
 * thread streams the APK to a file under Util's getExtPath and posts each change of percent to the
 * main thread, where showProgress updates the shared RemoteViews. Its final post cancels the
 * notification, clears Util.isUpdating, either installs the APK or shows an error, and stops the
 * service.
 */
package com.example.wondershare.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.utils.AppUtils;
import com.example.wondershare.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's APK from the "url" extra under the "title" extra, with its progress
 * in a notification, then asks to install it. Util.isUpdating stays true until the download ends,
 * so that a second update is not started meanwhile.
 */
public class DownloadApkService extends Service {
	private static final int NOTIFICATION_ID = 0x7f0a0001;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private NotificationManager nm;
	private Notification.Builder builder;
	private RemoteViews contentView;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String url = intent.getStringExtra("url");
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		contentView = new RemoteViews(getPackageName(), R.layout.update_notification);
		contentView.setTextViewText(R.id.notification_title, intent.getStringExtra("title"));
		builder = new Notification.Builder(this).setSmallIcon(R.drawable.icon_36)
				.setTicker(intent.getStringExtra("title")).setOngoing(true).setContent(contentView);
		// Shows the notification at 0% before the thread starts.
		showProgress(0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(url);
			}
		}).start();
		// The service is not restarted after its process is killed, so onStartCommand is not
		// called again with a null intent.
		return START_NOT_STICKY;
	}

	private void showProgress(int percent) {
		contentView.setProgressBar(R.id.progressBar, 100, percent, false);
		contentView.setTextViewText(R.id.tv_progressText, percent + "%");
		// Reusing NOTIFICATION_ID replaces the previous notification rather than adding another.
		nm.notify(NOTIFICATION_ID, builder.build());
	}

	private void download(String url) {
		String path = Util.getInstance().getExtPath() + "/WonderShare/apk"
				+ Util.getInstance().getImageName(url);
		boolean done = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// This is -1 when the server sends no length, and progress then stays at 0%.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			// Creates the directory before the file is opened, since opening would fail if the
			// directory were missing.
			new File(path).getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(path);
			byte[] buffer = new byte[8192];
			int read = 0;
			int shown = 0;
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				read += n;
				// Multiplying by 100L keeps the product in long range; for example, 512000 of
				// 2048000 bytes gives 25.
				final int percent = total > 0 ? (int) (read * 100L / total) : 0;
				// Only a change of whole percent is posted, so at most 100 updates reach the
				// notification.
				if (percent != shown) {
					shown = percent;
					handler.post(new Runnable() {
						@Override
						public void run() {
							showProgress(percent);
						}
					});
				}
			}
			out.close();
			in.close();
			done = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		final boolean installable = done;
		final String apkPath = path;
		handler.post(new Runnable() {
			@Override
			public void run() {
				nm.cancel(NOTIFICATION_ID);
				Util.isUpdating = false;
				if (installable) {
					AppUtils.installApk(DownloadApkService.this, apkPath);
				} else {
					Toast.makeText(DownloadApkService.this, R.string.net_connect_error, Toast.LENGTH_SHORT).show();
				}
				stopSelf();
			}
		});
	}
}
