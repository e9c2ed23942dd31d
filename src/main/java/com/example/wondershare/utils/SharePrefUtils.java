/*
 * Static helpers that read and write the user's settings in the private SharedPreferences file
 * "MainActivity", opened again on each call. With a null context, readers return "", false, 0 or
 * null and writers do nothing. Writers save with commit, which writes synchronously on the calling
 * thread. JPush tags are kept as one JSON array string. writeUserInfo saves profile, id, Alipay
 * account, money and the checkable flag together, while readUserInfo reads back only the profile
 * fields.
 */
package com.example.wondershare.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.wondershare.model.UserInfoModel;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class SharePrefUtils {

	/**
	 * Every method uses this name; changing it leaves values stored under the old name unread.
	 */
	private static final String PREFERENCES_NAME = "MainActivity";
	private static final String KEY_HEAD = "head";
	private static final String KEY_ID = "id";

	private static final String KEY_NICK = "nick";
	private static final String KEY_ALIPAY_ACCOUNT = "alipay_account";
	private static final String KEY_MONEY = "money";
	/**
	 * Written only by writeUserInfo, as true when isexamine equals 1.
	 */
	private static final String KEY_FLAG_CHECKABLE = "flag_checkable";
	private static final String KEY_ISSINABIND = "issinabind";

	private static final String KEY_ISTENCENTBIND = "istencentbind";
	private static final String KEY_SINAID = "sinaid";
	private static final String KEY_TENCENTID = "tencentid";
	private static final String KEY_UID = "uid";
	private static final String KEY_FLAG_FIRST_START = "flag_first_start";
	private static final String KEY_FLAG_FIRST_ACTIVE = "flag_first_active";

	private static final String KEY_GENERALIZE_APK_URL = "generalize_apk_url";
	private static final String KEY_FLAG_CREATE_GENERALIZE_APK = "flag_create_generalize_apk";

	/**
	 * Holds the tag set as JSON array text, e.g. ["a","b"].
	 */
	private static final String KEY_JPUSH_TAG = "jpush_tag";
	private static final String KEY_JPUSH_ALIAS = "jpush_alias";

	/**
	 * writeApliayAccount and writeUserInfo share this key, so whichever wrote last is returned.
	 */
	public static String readAlipayAccount(Context mContext) {
		String result = "";
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			result = mSharedPreferences.getString(KEY_ALIPAY_ACCOUNT, "");
		}
		return result;
	}

	public static boolean readFlagApplyGeneralizePackage(Context mContext) {
		boolean result = false;
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			result = mSharedPreferences.getBoolean(KEY_FLAG_CREATE_GENERALIZE_APK,
					false);
		}
		return result;
	}

	public static boolean readFlagCheckable(Context mContext) {
		boolean result = false;
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			result = mSharedPreferences.getBoolean(KEY_FLAG_CHECKABLE, false);
		}
		return result;
	}

	public static boolean readFlagFirstActive(Context mContext) {
		boolean result = false;
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			result = mSharedPreferences.getBoolean(KEY_FLAG_FIRST_ACTIVE,
					false);
		}
		return result;
	}

	/**
	 * False until a true value has been written, so an install that never wrote the flag reads
	 * false.
	 */
	public static boolean readFlagFirstStart(Context mContext) {
		boolean result = false;
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			result = mSharedPreferences.getBoolean(KEY_FLAG_FIRST_START,
					false);
		}
		return result;
	}
	
	public static String readGeneralizePackageUrl(Context mContext) {
		String result = "";
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			result = mSharedPreferences.getString(KEY_GENERALIZE_APK_URL, "");
		}
		return result;
	}

	public static String readJPushAlias(Context mContext) {
		String result = "";
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			result = mSharedPreferences.getString(KEY_JPUSH_ALIAS, "");
		}
		return result;
	}

	/**
	 * Returns null for a null context or when nothing is stored. Stored ["a","b","a"] gives {a,
	 * b}, and "[]" gives an empty set. Malformed text also gives an empty set, not null, because
	 * the set is created before parsing.
	 */
	public static Set<String> readJPushTag(Context mContext) {
		Set<String> result = null;
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			String jsonStr = mSharedPreferences.getString(KEY_JPUSH_TAG, "");
			if (!jsonStr.equals("")) {
				try {
					result = new HashSet<String>();
					JSONArray jsonArray = new JSONArray(jsonStr);
					for (int i = 0; i < jsonArray.length(); i++) {
						String item = jsonArray.getString(i);
						result.add(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Money is kept as text exactly as written, with no numeric parsing.
	 */
	public static String readMoney(Context mContext) {
		String result = "";
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			result = mSharedPreferences.getString(KEY_MONEY, "");
		}
		return result;
	}
	
	/**
	 * Returns 0 when never written; only writeUserInfo stores this key.
	 */
	public static int readUserId(Context mContext) {
		int result = 0;
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			result = mSharedPreferences.getInt(KEY_ID, 0);
		}
		return result;
	}
	
	/**
	 * With a context, this always returns a model, with "" and 0 for fields never written. Id,
	 * account, money and the checkable flag are not read here; separate readers cover them.
	 */
	public static UserInfoModel readUserInfo(Context mContext) {
		UserInfoModel result = null;
		if (mContext != null) {
			result = new UserInfoModel();
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

			result.setWpUid(mSharedPreferences.getString(KEY_UID, ""));
			result.setNick(mSharedPreferences.getString(KEY_NICK, ""));
			result.setHead(mSharedPreferences.getString(KEY_HEAD, ""));
			result.setIstencentbind(mSharedPreferences.getInt(KEY_ISTENCENTBIND,
					0));
			result.setIssinabind(mSharedPreferences.getInt(KEY_ISSINABIND, 0));
			result.setTencentid(mSharedPreferences.getString(KEY_TENCENTID, ""));
			result.setSinaid(mSharedPreferences.getString(KEY_SINAID, ""));
		}
		return result;
	}
	
	/**
	 * Overwrites the account stored by writeUserInfo under the same key.
	 */
	public static void writeApliayAccount(Context mContext, String alipayAccount) {
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			mEditor.putString(KEY_ALIPAY_ACCOUNT, alipayAccount);
			mEditor.commit();
		}
	}

	public static void writeFlagApplyGeneralizePackage(Context mContext, boolean result) {
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			mEditor.putBoolean(KEY_FLAG_CREATE_GENERALIZE_APK, result);
			mEditor.commit();
		}
	}

	public static void writeFlagFirstActive(Context mContext, boolean firstActive) {
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			mEditor.putBoolean(KEY_FLAG_FIRST_ACTIVE, firstActive);
			mEditor.commit();
		}
	}

	public static void writeFlagFirstStart(Context mContext, boolean firstStart) {
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			mEditor.putBoolean(KEY_FLAG_FIRST_START, firstStart);
			mEditor.commit();
		}
	}
	
	public static void writeGeneralizePackageUrl(Context mContext, String url) {
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			mEditor.putString(KEY_GENERALIZE_APK_URL, url);
			mEditor.commit();
		}
	}

	public static void writeJPushAlias(Context mContext, String alias) {
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			mEditor.putString(KEY_JPUSH_ALIAS, alias);
			mEditor.commit();
		}
	}

	/**
	 * Array order follows the set's iteration order, and readJPushTag drops it by rebuilding a
	 * set.
	 */
	public static void writeJPushTag(Context mContext, Set<String> tag) {
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			JSONArray jsonArray = new JSONArray(tag);
			mEditor.putString(KEY_JPUSH_TAG, jsonArray.toString());
			mEditor.commit();
		}
	}

	public static void writeMoney(Context mContext, String money) {
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			mEditor.putString(KEY_MONEY, money);
			mEditor.commit();
		}
	}
	
	/**
	 * A null model is replaced by a fresh UserInfoModel, so every key is overwritten with that
	 * model's getter values rather than left unchanged. All eleven keys go into one editor and a
	 * single commit.
	 */
	public static void writeUserInfo(Context mContext, UserInfoModel mInfo) {
		if (mContext != null) {
			SharedPreferences mSharedPreferences = mContext
					.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			if (mInfo == null)
				mInfo = new UserInfoModel();

			mEditor.putString(KEY_UID, mInfo.getWpUid());
			mEditor.putString(KEY_NICK, mInfo.getNick());
			mEditor.putString(KEY_HEAD, mInfo.getHead());
			mEditor.putInt(KEY_ISTENCENTBIND, mInfo.getIstencentbind());
			mEditor.putInt(KEY_ISSINABIND, mInfo.getIssinabind());
			mEditor.putString(KEY_TENCENTID, mInfo.getTencentid());
			mEditor.putString(KEY_SINAID, mInfo.getSinaid());
			mEditor.putInt(KEY_ID, mInfo.getId());
			mEditor.putString(KEY_ALIPAY_ACCOUNT, mInfo.getAlipaynum());
			mEditor.putString(KEY_MONEY, mInfo.getUmoney());
			// Only isexamine == 1 maps to true; 0, 2 or any other value reads back as false.
			mEditor.putBoolean(KEY_FLAG_CHECKABLE, mInfo.getIsexamine() == 1);

			mEditor.commit();
		}
	}


}
