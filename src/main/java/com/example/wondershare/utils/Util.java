/*
 * Holds process-wide session values in static fields that any screen reads and writes. It also
 * keeps a fixed table of the four post categories and small helpers for picture paths on external
 * storage and in the app's private files folder.
 */
package com.example.wondershare.utils;

import android.app.Activity;
import android.os.Environment;

import com.example.wondershare.R;
import com.example.wondershare.model.PostTypeModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user and app-wide flags, and the paths of the local picture files.
 */
public class Util {
	/** The user's id on the content server, "" while logged out. */
	public static String uid = "";
	/** The bound Sina and Tencent Weibo accounts, "" while unbound. */
	public static String sinaBind = "";
	public static String tencentBind = "";
	/** The channel from the manifest meta-data UMENG_CHANNEL. */
	public static String chn = "";
	/** How many picture downloads have started since a list was last created. */
	public static int downloadCount = 0;
	public static boolean isShowGeneralize = false;
	public static boolean isUpdating = false;

	private static Util self;

	/**
	 * Created on first call. The instance has no fields of its own, so its methods only read the
	 * device or their arguments.
	 */
	public static Util getInstance() {
		if (self == null) {
			self = new Util();
		}
		return self;
	}

	/**
	 * The four post categories, with the ids that MainActivity's classify popup posts under.
	 */
	public static List<PostTypeModel> getPostTypeModelList() {
		// Rows pair by index with bgs and logos, and the index becomes ptorder. Reordering or
		// adding a row therefore means changing all three arrays together.
		String[][] types = { { "ff1217b7-98a0-4fac-80cd-c40e500e8f38", "内涵" },
				{ "d363be7a-1865-4c0a-b516-e6aec8f068f4", "搞笑" },
				{ "7f209735-56de-4a46-a2df-c4d73b5486f9", "段子" },
				{ "2f0ea64b-0882-40eb-828e-83761867f2b4", "美图" } };
		int[] bgs = { R.drawable.bg_neihan, R.drawable.bg_gaoxiao, R.drawable.bg_duanzi, R.drawable.bg_meitu };
		int[] logos = { R.drawable.logo_neihan, R.drawable.logo_gaoxiao, R.drawable.logo_duanzi,
				R.drawable.logo_meitu };
		List<PostTypeModel> list = new ArrayList<PostTypeModel>();
		for (int i = 0; i < types.length; i++) {
			PostTypeModel model = new PostTypeModel();
			model.setPtid(types[i][0]);
			model.setPtname(types[i][1]);
			model.setPtorder(i);
			model.setBgPicId(bgs[i]);
			model.setLogoId(logos[i]);
			list.add(model);
		}
		return list;
	}

	public boolean getBitmapFromSdcard(String path) {
		// True only when the path names an existing regular file; no picture is decoded.
		return new File(path).isFile();
	}

	/** The external storage path, or "" when there is no card. */
	public String getExtPath() {
		return hasSDCard() ? Environment.getExternalStorageDirectory().getAbsolutePath() : "";
	}

	/** The url's last path segment with its leading "/", e.g. "/a.jpg". */
	public String getImageName(String url) {
		// Keeps everything after the last "/" together with the slash. A url without any "/" makes
		// lastIndexOf return -1, and substring then throws.
		return url.substring(url.lastIndexOf("/"));
	}

	public String getPackagePath(Activity activity) {
		return activity.getFilesDir().getAbsolutePath();
	}

	public boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
