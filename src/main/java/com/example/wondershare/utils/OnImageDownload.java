/*
 * Callbacks ImageDownloader uses to report local hits and download results.
 */
package com.example.wondershare.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface OnImageDownload {
	
	void onLocalSucc(String key);
	void onDownloadSucc(Bitmap mBitmap, String key, String url, ImageView mView,byte[] gifBytes);
}
