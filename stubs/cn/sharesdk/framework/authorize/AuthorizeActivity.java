/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served: the SDK's own screen for signing in
 * to a platform and for confirming a share. Authorizing signs in the account typed here; sharing
 * posts the text (and picture) to a stand-in account, refusing what the platform refuses: a Weibo
 * share without an authorized account, and the same text twice.
 * Back cancels. The result goes to the platform's listener.
 */
package cn.sharesdk.framework.authorize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.TitleLayout;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import java.util.HashMap;

public class AuthorizeActivity extends Activity {
	private Platform platform;
	private boolean share;
	private EditText etAccount;

	public static void open(Context context, String platformName, Platform.ShareParams params) {
		Intent intent = new Intent(context, AuthorizeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("platform", platformName);
		if (params != null) {
			intent.putExtra("share", true);
			intent.putExtra("text", params.text);
			intent.putExtra("imagePath", params.imagePath);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra("platform");
		platform = ShareSDK.getPlatform(this, name);
		share = getIntent().getBooleanExtra("share", false);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TitleLayout titleLayout = new TitleLayout(this);
		titleLayout.getTvTitle().setText(name);
		root.addView(titleLayout);
		Button btnConfirm = new Button(this);
		if (share) {
			TextView tvText = new TextView(this);
			String imagePath = getIntent().getStringExtra("imagePath");
			tvText.setText(getIntent().getStringExtra("text")
					+ (imagePath == null ? "" : "\n[" + imagePath + "]"));
			root.addView(tvText);
			btnConfirm.setText("分享");
		} else {
			etAccount = new EditText(this);
			etAccount.setHint("帐号");
			root.addView(etAccount);
			btnConfirm.setText("授权");
		}
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (share) {
					confirmShare();
				} else {
					confirmAuthorize();
				}
				finish();
			}
		});
		root.addView(btnConfirm);
		setContentView(root);
		if (!share) {
			createAdapter(name, titleLayout);
		}
	}

	private void createAdapter(String name, TitleLayout titleLayout) {
		try {
			Bundle metaData = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA).metaData;
			String adapterClass = metaData == null ? null : metaData.getString("AuthorizeAdapter");
			if (adapterClass != null) {
				AuthorizeAdapter adapter = (AuthorizeAdapter) Class.forName(adapterClass).newInstance();
				adapter.attach(this, name, titleLayout);
				adapter.onCreate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void confirmAuthorize() {
		PlatformActionListener listener = platform.getPlatformActionListener();
		// Any non-empty text is taken as the account, with no password or platform check, where
		// ShareSDK gets the account from the platform's own authorization.
		String account = etAccount.getText().toString().trim();
		if (account.equals("")) {
			listener.onError(platform, Platform.ACTION_AUTHORIZING, new Throwable("no account"));
			return;
		}
		platform.signIn(account);
		listener.onComplete(platform, Platform.ACTION_AUTHORIZING, new HashMap<String, Object>());
	}

	private void confirmShare() {
		PlatformActionListener listener = platform.getPlatformActionListener();
		String name = platform.getName();
		String text = getIntent().getStringExtra("text");
		boolean weibo = name.equals(SinaWeibo.NAME) || name.equals(TencentWeibo.NAME);
		SharedPreferences posted = getSharedPreferences("ShareSDK_posted_" + name, MODE_PRIVATE);
		if (weibo && !platform.isValid()) {
			listener.onError(platform, Platform.ACTION_SHARE, new Throwable("not authorized"));
		} else if (weibo && posted.getBoolean(String.valueOf(text), false)) {
			listener.onError(platform, Platform.ACTION_SHARE,
					new Throwable("20019: prevent duplicate publication"));
		} else {
			// Every non-Weibo share always completes here without leaving the app, where ShareSDK
			// hands Wechat, SMS and email shares to the Wechat client or to the phone's messaging
			// and mail apps.
			posted.edit().putBoolean(String.valueOf(text), true).commit();
			listener.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>());
		}
	}

	@Override
	public void onBackPressed() {
		PlatformActionListener listener = platform.getPlatformActionListener();
		listener.onCancel(platform, share ? Platform.ACTION_SHARE : Platform.ACTION_AUTHORIZING);
		finish();
	}
}
