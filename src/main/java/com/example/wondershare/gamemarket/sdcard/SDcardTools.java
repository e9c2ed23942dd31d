/*
 * Lazily creates one shared instance and builds download paths under WonderShare/download beneath
 * Util's getExtPath.
 */
package com.example.wondershare.gamemarket.sdcard;

import com.example.wondershare.utils.Util;

/**
 * Where the game market keeps its downloads on the storage card.
 */
public class SDcardTools {
	private static SDcardTools self;

	public static SDcardTools getInstance() {
		if (self == null) {
			self = new SDcardTools();
		}
		return self;
	}

	/** The file a download of url is written to. */
	public String getLocalFile(String url) {
		// The path is plain concatenation, so any separator before the name comes from
		// getImageName.
		return Util.getInstance().getExtPath() + "/WonderShare/download" + Util.getInstance().getImageName(url);
	}
}
