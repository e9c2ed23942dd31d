/*
 * Copies files and assets through one shared stream loop and makes small picture thumbnails.
 */
package com.example.wondershare.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	/** The longer side of a thumbnail, in pixels. */
	private static final int THUMBNAIL_SIZE = 200;

	/** Copies a file, creating the target's folder. */
	public static void copyFile(String from, String to) {
		try {
			// A failed copy is only printed, so the caller cannot tell it from a success.
			copy(new FileInputStream(from), to);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Copies an asset to a file, creating the target's folder. */
	public static void copyAssets(Context context, String assetPath, String to) throws IOException {
		copy(context.getAssets().open(assetPath), to);
	}

	private static void copy(InputStream in, String to) throws IOException {
		// Creates every missing folder above the target before opening it, so the output stream
		// does not fail on a new path.
		new File(to).getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(to);
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		out.close();
		in.close();
	}

	/**
	 * A new picture, scaled down so that its longer side is at most THUMBNAIL_SIZE, so that the
	 * caller may recycle the original. The extension does not change the result.
	 */
	public static Bitmap getThumbnail(Bitmap bitmap, String extension) {
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer <= THUMBNAIL_SIZE) {
			return bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
		// For example, 800 by 600 gives scale 0.25 and a 200 by 150 result. Math.round rounds
		// rather than truncates, so 1000 by 333 gives 200 by 67.
		float scale = (float) THUMBNAIL_SIZE / longer;
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
	}
}
