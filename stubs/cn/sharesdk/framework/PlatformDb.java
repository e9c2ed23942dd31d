/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served: a platform's local account store,
 * kept in the app's preferences like the real one. Every value reads "" while unset.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {
	private final SharedPreferences sp;

	PlatformDb(Context context, String platformName) {
		sp = context.getSharedPreferences("ShareSDK_" + platformName, Context.MODE_PRIVATE);
	}

	public String get(String key) {
		return sp.getString(key, "");
	}

	public String getUserId() {
		return get("userId");
	}

	public String getToken() {
		return get("token");
	}

	public String getUserIcon() {
		return get("icon");
	}

	boolean isValid() {
		// A stored token never expires here, while ShareSDK's check also looks at the token's
		// expiry time.
		return !getToken().equals("");
	}

	void putAccount(String userId, String nickname, String token) {
		sp.edit().putString("userId", userId).putString("nickname", nickname)
				.putString("token", token).putString("icon", "").commit();
	}

	void removeAccount() {
		sp.edit().clear().commit();
	}
}
