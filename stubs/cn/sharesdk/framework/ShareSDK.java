/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served: hands out one Platform per name, in
 * the order SinaWeibo, TencentWeibo, Wechat, WechatMoments, ShortMessage, Email.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShareSDK {
	private static final String[] NAMES = { SinaWeibo.NAME, TencentWeibo.NAME, Wechat.NAME,
			WechatMoments.NAME, ShortMessage.NAME, Email.NAME };
	private static final Map<String, Platform> platforms = new LinkedHashMap<String, Platform>();
	private static Context appContext;

	public static void initSDK(Context context) {
		appContext = context.getApplicationContext();
		for (String name : NAMES) {
			getPlatform(appContext, name);
		}
	}

	public static Platform getPlatform(String name) {
		return getPlatform(appContext, name);
	}

	public static synchronized Platform getPlatform(Context context, String name) {
		Platform platform = platforms.get(name);
		if (platform == null) {
			platform = new Platform(context.getApplicationContext(), name);
			platforms.put(name, platform);
		}
		platform.context = context.getApplicationContext();
		return platform;
	}

	/**
	 * This always gives the six NAMES platforms in that order, where ShareSDK lists the platforms
	 * that its configuration enables.
	 */
	public static Platform[] getPlatformList(Context context) {
		Platform[] list = new Platform[NAMES.length];
		for (int i = 0; i < NAMES.length; i++) {
			list[i] = getPlatform(context, NAMES[i]);
		}
		return list;
	}

	/** The stand-in keeps no signed-in account to offer on its authorization screen. */
	public static void removeCookieOnAuthorize(boolean remove) {
	}
}
