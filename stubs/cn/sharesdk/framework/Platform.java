/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served. A platform has a local account store
 * (getDb). authorize() and share() open the stand-in's own screen (AuthorizeActivity), which
 * reports back to the listener as the real SDK does: complete, error or cancel.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.framework.authorize.AuthorizeActivity;

public class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_SHARE = 9;

	public static final int SHARE_TEXT = 1;
	public static final int SHARE_IMAGE = 2;
	public static final int SHARE_WEBPAGE = 4;
	public static final int SHARE_EMOJI = 9;

	private final String name;
	Context context;
	private PlatformActionListener listener;

	Platform(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return new PlatformDb(context, name);
	}

	/** True once an account is authorized on this platform. */
	public boolean isValid() {
		return getDb().isValid();
	}

	/** There is no platform client here to sign in with: the stand-in's screen is used either way. */
	public void SSOSetting(boolean disabled) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public PlatformActionListener getPlatformActionListener() {
		return listener;
	}

	public void authorize() {
		AuthorizeActivity.open(context, name, null);
	}

	public void share(ShareParams params) {
		AuthorizeActivity.open(context, name, params);
	}

	public void removeAccount() {
		getDb().removeAccount();
	}

	/** Signs in the account that the authorization screen confirmed. */
	public void signIn(String account) {
		// The user id and the nickname are both the typed text, and the token is a random UUID,
		// where ShareSDK stores what the platform itself returns.
		getDb().putAccount(account, account, java.util.UUID.randomUUID().toString());
	}

	/** The stand-in's share screen shows the text and the picture; the other params go nowhere. */
	public static class ShareParams {
		public String text, imagePath;

		public void setText(String text) {
			this.text = text;
		}

		public void setTitle(String title) {
		}

		public void setUrl(String url) {
		}

		public void setImageUrl(String imageUrl) {
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public void setAddress(String address) {
		}

		public void setShareType(int shareType) {
		}
	}
}
