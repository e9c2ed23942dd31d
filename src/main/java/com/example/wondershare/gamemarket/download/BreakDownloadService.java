/*
 * A started service with no binding: onBind returns null, so clients can only start and stop it.
 */
package com.example.wondershare.gamemarket.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The game market's background download service. The market's screens that start downloads are
 * not part of this app; it is stopped when the app exits.
 */
public class BreakDownloadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
