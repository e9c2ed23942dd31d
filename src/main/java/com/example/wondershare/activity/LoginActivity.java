/*
 * Signs the user in by authorizing a Tencent or Sina Weibo account through ShareSDK and sending it
 * to the server as task 14. A button click starts authorize(). The SDK callbacks onComplete,
 * onCancel and onError post messages that handleMessage handles on the UI thread. A completed
 * first authorization is submitted by bindWeibo, and onFinish_Task stores the returned user. It
 * then either finishes or, if the account is also bound to the other platform, asks for that
 * platform too through showAlertDialog. loginPlat, isBinding and hasBoundAnother carry this state
 * between the callbacks.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.BroadcastUtils;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements TaskListener, PlatformActionListener, Handler.Callback {

	/**
	 * Message codes passed from the ShareSDK listener methods to handleMessage through UIHandler.
	 */
	private final static int MSG_AUTHORIZE_ERROR = 11, MSG_AUTHORIZE_COMPLETE = 12, MSG_AUTHORIZE_CANCEL = 13;
	/**
	 * Set on each button click and possibly replaced in onFinish_Task from the server's ids. Its
	 * account is removed whenever a flow ends without success.
	 */
	private String loginPlat = "";
	private Button btnTencentLogin, btnSinaLogin;
	private ImageView ivReturn;
	/**
	 * Made by initDialog in onCreate.
	 */
	private ProgressDialog progressDialog;
	/**
	 * True only during the second authorization requested by onFinish_Task. While true, a
	 * completed authorization is checked against stored ids instead of being bound again, and
	 * cancel or error also clear the stored user info.
	 */
	private boolean hasBoundAnother = false;
	// 标记绑定是否正在进行，如果是则回到前台时重新显示进度条
	private boolean isBinding = false;
	// onPause's delayed dismiss; onResume cancels it while it still waits
	private AsyncTask<Void, Void, Void> pauseDismissTask;

	private String msg_is_loading = "正在加载，请稍后...";
	private String msg_is_getting_userinfo = "正在获取用户信息，请稍后...";

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		MyApplication.getInstance().addActivity(this);
		initViews();
		initDialog();
		// A "wbBindName" extra equal to one platform's display name hides the other platform's
		// button. Null or any other value leaves both buttons shown.
		String clickName = getIntent().getStringExtra("wbBindName");
		if(clickName != null){
			if(clickName.equals(getResources().getString(R.string.tencent_weibo))){
				btnSinaLogin.setEnabled(false);
				btnSinaLogin.setVisibility(View.GONE);
			} else if(clickName.equals(getResources().getString(R.string.sina_weibo))){
				btnTencentLogin.setEnabled(false);
				btnTencentLogin.setVisibility(View.GONE);
			}
		}
		btnTencentLogin.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// When offline, only a toast is shown and no state changes.
				if (!Utils.getInstance().isNetworkConnected(LoginActivity.this)) {
					Toast.makeText(LoginActivity.this, getResources().getString(R.string.net_disabled), Toast.LENGTH_LONG).show();
				} else {
					if (progressDialog != null) {
						progressDialog.show();
					}
					Platform platform = ShareSDK.getPlatform(LoginActivity.this, TencentWeibo.NAME);
					platform.setPlatformActionListener(LoginActivity.this);
					// Tencent authorizes with SSO on and Sina with SSO off. showAlertDialog makes
					// the same choice.
					platform.SSOSetting(true);
					ShareSDK.removeCookieOnAuthorize(true);
					platform.authorize();
					// Set so that onResume shows the dialog again if the SDK's authorization
					// screen paused this activity.
					isBinding = true;
					loginPlat = TencentWeibo.NAME;
					// Disabling the buttons and the return icon blocks a second click and Back
					// until a handler re-enables them or the activity finishes.
					setButtonEnabled(false);
				}
			}
		});
		btnSinaLogin.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (!Utils.getInstance().isNetworkConnected(LoginActivity.this)) {
					Toast.makeText(LoginActivity.this, getResources().getString(R.string.net_disabled), Toast.LENGTH_LONG).show();
				} else {
					if (progressDialog != null) {
						progressDialog.show();
					}
					Platform platform = ShareSDK.getPlatform(LoginActivity.this, SinaWeibo.NAME);
					platform.setPlatformActionListener(LoginActivity.this);
					platform.SSOSetting(false);
					ShareSDK.removeCookieOnAuthorize(true);
					platform.authorize();
					isBinding = true;
					loginPlat = SinaWeibo.NAME;
					setButtonEnabled(false);
				}
			}
		});

	}

	private void initDialog() {

		progressDialog = new ProgressDialog(LoginActivity.this);
		progressDialog.setMessage(msg_is_loading);
		// Not cancelable, so only the code paths that call dismiss remove it.
		progressDialog.setCancelable(false);
	}

	/**
	 * 初始化所有的Views
	 */
	private void initViews() {

		// 标题
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_text);
		tvTitle.setText("登录");
		tvTitle.setPadding(0, 0, 0, 0);
		// 左上角的返回按钮
		ivReturn = (ImageView) findViewById(R.id.iv_title_left);
		ivReturn.setImageResource(R.drawable.img_goback_normal);
		ivReturn.setVisibility(View.VISIBLE);
		ivReturn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				finish();
				MyApplication.getInstance().removeActivity(LoginActivity.this);
			}
		});
		// 右上角
		ImageView ivRight = (ImageView) findViewById(R.id.iv_title_right);
		ivRight.setVisibility(View.GONE);

		btnTencentLogin = (Button) findViewById(R.id.btnTencentLogin);
		btnSinaLogin = (Button) findViewById(R.id.btnSinaLogin);

	}

	public boolean handleMessage(Message msg) {

		switch (msg.what) {
			case MSG_AUTHORIZE_CANCEL: {
				// A cancel during the second authorization also removes that account and writes
				// null user info. The user stored by onFinish_Task is therefore not kept.
				if (hasBoundAnother) {
					ShareSDK.removeCookieOnAuthorize(true);
					ShareSDK.getPlatform(loginPlat).removeAccount();
					SharePrefUtils.writeUserInfo(this, null);
				}
				clearVars();
				progressDialog.dismiss();
				setButtonEnabled(true);
				Toast.makeText(this, getResources().getString(R.string.authorize_canceled), Toast.LENGTH_SHORT).show();
			}
				break;
			case MSG_AUTHORIZE_COMPLETE: {
				Platform plat = (Platform) msg.obj;
				if (!hasBoundAnother) {
					// First authorization: switch the dialog text and submit the account to the
					// server.
					progressDialog.setMessage(msg_is_getting_userinfo);
					progressDialog.show();
					isBinding = true;
					bindWeibo(plat);
				} else {
					isBinding = false;
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Reads the user that onFinish_Task stored just before it set hasBoundAnother.
					UserInfoModel user = SharePrefUtils.readUserInfo(LoginActivity.this);
					String rightPlatId = "";
					if (plat.getName().equals(SinaWeibo.NAME)) {
						rightPlatId = user.getSinaid();
					} else
						if (plat.getName().equals(TencentWeibo.NAME)) {
							rightPlatId = user.getTencentid();
						}
					// Example: stored sinaid "123" and authorized Sina id "123" sends the login
					// broadcast and finishes. An id of "456" removes the account and prompts
					// again, with hasBoundAnother still true.
					if (rightPlatId.equals(plat.getDb().getUserId())) {
						Toast.makeText(this, getResources().getString(R.string.authorize_completed), Toast.LENGTH_SHORT).show();
						BroadcastUtils.sendLoginBroadcast(this);
						finish();
					} else {
						plat.removeAccount();
						showAlertDialog(plat.getName(), "您没有绑定该微博账号，请重新进行授权！");
					}
				}
			}
				break;
			case MSG_AUTHORIZE_ERROR: {
				if (hasBoundAnother) {
					ShareSDK.removeCookieOnAuthorize(true);
					ShareSDK.getPlatform(loginPlat).removeAccount();
					SharePrefUtils.writeUserInfo(this, null);
				}
				clearVars();
				progressDialog.dismiss();
				setButtonEnabled(true);
				Toast.makeText(this, getResources().getString(R.string.authorize_failed), Toast.LENGTH_SHORT).show();
			}
				break;
		}
		return false;
	}

	/**
	 * Leaves loginPlat unchanged.
	 */
	private void clearVars() {

		isBinding = false;
		hasBoundAnother = false;
	}

	/**
	 * The dialog can only be closed with its single button. That button restarts authorization of
	 * platName with the loading text and sets isBinding again.
	 */
	private void showAlertDialog(final String platName, String message) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(message);
		dialog.setTitle("提示");
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int which) {

				progressDialog.setMessage(msg_is_loading);
				progressDialog.show();
				isBinding = true;
				Platform plat = ShareSDK.getPlatform(platName);
				if (platName.equals(TencentWeibo.NAME)) {
					plat.SSOSetting(true);
				} else {
					plat.SSOSetting(false);
				}
				plat.authorize();
				plat.setPlatformActionListener(LoginActivity.this);
			}
		});
		dialog.setCancelable(false);
		dialog.create().show();
	}

	/**
	 * 将授权后的微博账号信息提交到服务器
	 * 
	 * @param plat
	 */
	private void bindWeibo(Platform plat) {

		try {
			JSONArray userJsonArray = new JSONArray();
			JSONObject userJsonObj = new JSONObject();
			// 14 is the task number that onFinish_Task matches with getTaskNO.
			userJsonObj.put("ino", 14);
			userJsonObj.put("uid", Util.uid);
			String accessToken = plat.getDb().getToken();
			String wbUid = plat.getDb().getUserId();
			String wbUpic = plat.getDb().getUserIcon();
			String wbUname = plat.getDb().get("nickname");
			// wbtype is "1" for Sina and "0" for Tencent. Any other platform omits it.
			if (plat.getName().equals(SinaWeibo.NAME)) {
				userJsonObj.put("wbtype", "1");

			} else
				if (plat.getName().equals(TencentWeibo.NAME)) {
					userJsonObj.put("wbtype", "0");
				}
			userJsonObj.put("wbuid", wbUid);
			userJsonObj.put("wbupic", wbUpic);
			userJsonObj.put("wbuname", wbUname);
			userJsonObj.put("token", accessToken);
			userJsonArray.put(userJsonObj);
			String param = userJsonArray.toString();
			SharedPreferences sp = getSharedPreferences("Other", Context.MODE_PRIVATE);
			// The body is sent as json={"data":[{...}]}. The reply arrives later in onFinish_Task,
			// because this activity is the TaskListener.
			TaskCore.getInstance(this).sendTasks(this, "json={\"data\":" + param + "}", sp, "1", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setButtonEnabled(boolean bl) {

		btnTencentLogin.setEnabled(bl);
		btnSinaLogin.setEnabled(bl);
		// The return icon's enabled state doubles as the flag onKeyDown reads to ignore Back.
		ivReturn.setEnabled(bl);
	}

	/**
	 * Only authorization results are handled. Cancel and error re-enable the buttons on the main
	 * thread (handleMessage), while success leaves them disabled until onFinish_Task.
	 */
	public void onCancel(Platform platform, int action) {

		if (action == Platform.ACTION_AUTHORIZING) {
			UIHandler.sendEmptyMessage(MSG_AUTHORIZE_CANCEL, this);
		}
	}

	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {

		if (action == Platform.ACTION_AUTHORIZING) {
			Message msg = Message.obtain();
			// The platform travels in obj so handleMessage can read its name and stored user id.
			msg.obj = platform;
			msg.what = MSG_AUTHORIZE_COMPLETE;
			UIHandler.sendMessage(msg, this);
		}
	}

	public void onError(Platform platform, int action, Throwable t) {

		if (action == Platform.ACTION_AUTHORIZING) {
			UIHandler.sendEmptyMessage(MSG_AUTHORIZE_ERROR, this);
		}
	}

	/**
	 * Handles the server reply to bindWeibo. Code 200 on task 14 stores the user and returns
	 * early. Code 201 toasts the server's message. Anything else toasts a network error. Every
	 * non-returning path falls through to remove the authorized account and re-enable the buttons.
	 */
	public void onFinish_Task(BasicAnalytic bea) {

		if (progressDialog != null) {
			progressDialog.dismiss();
			isBinding = false;
		}
		// isBinding is cleared only when the dialog exists.
		if (bea.getTaskNO() == 14) {
			if (bea.getC() == 200) {
				UserInfoModel user = (UserInfoModel) ((Analytic_Query) bea).getObj();
				SharePrefUtils.writeUserInfo(this, user);
				// When both Util.sinaBind and Util.tencentBind are empty, the reply is checked for
				// a second bound platform. Otherwise the bind is reported as successful straight
				// away.
				if (Util.sinaBind.equals("") && Util.tencentBind.equals("")) {
					// loginPlat becomes the platform whose id equals the returned uid. If neither
					// id matches, the clicked platform is kept.
					if (user.getUid().equals(user.getSinaid())) {
						loginPlat = SinaWeibo.NAME;
					} else
						if (user.getUid().equals(user.getTencentid())) {
							loginPlat = TencentWeibo.NAME;
						}
					String plat = "";
					// Example: with loginPlat Sina, issinabind 1 and istencentbind 1, plat becomes
					// Tencent and the Tencent prompt is shown. If both flags are 1 and neither
					// matches loginPlat, Tencent wins because it is checked last.
					if (user.getIssinabind() == 1 && !loginPlat.equals(SinaWeibo.NAME)) {
						plat = SinaWeibo.NAME;
					}
					if (user.getIstencentbind() == 1 && !loginPlat.equals(TencentWeibo.NAME)) {
						plat = TencentWeibo.NAME;
					}
					if (!plat.equals("")) {
						hasBoundAnother = true;
						String msg = "该账户已经绑定了";
						if (plat.equals(SinaWeibo.NAME)) {
							msg += getResources().getString(R.string.sina_weibo);
						} else
							if (plat.equals(TencentWeibo.NAME)) {
								msg += getResources().getString(R.string.tencent_weibo);
							}
						msg += "，必须对其进行授权操作！";
						showAlertDialog(plat, msg);
						return;
					} else {
						BroadcastUtils.sendLoginBroadcast(this);
						Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
				} else {
					BroadcastUtils.sendLoginBroadcast(this);
					Toast.makeText(this, "绑定成功", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}

			} else
				if (bea.getC() == 201) {
					Toast.makeText(this, bea.getMsg(), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, getResources().getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
				}
		} else {
			Toast.makeText(this, getResources().getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
		}
		ShareSDK.getPlatform(loginPlat).removeAccount();
		setButtonEnabled(true);
		// Restores the loading text, since the completion branch switched it to the user-info
		// message.
		progressDialog.setMessage(msg_is_loading);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 表示按返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While a flow has the return icon disabled, Back is consumed and does nothing.
			if (!ivReturn.isEnabled()) {
				return false;
			}
			finish();
			MyApplication.getInstance().removeActivity(LoginActivity.this);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {

		// A dialog still showing at destruction would leak its window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * 恢复执行
	 */
	@Override
	protected void onResume() {

		// Cancels a dismiss that onPause scheduled, then shows the dialog again before super while
		// a binding is still running.
		if (pauseDismissTask != null) {
			// If the task is still sleeping, cancel(true) interrupts it. The catch block then
			// skips the dismiss.
			pauseDismissTask.cancel(true);
		}
		if (progressDialog != null && isBinding) {
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}
		super.onResume();
	}

	/**
	 * 暂停执行
	 * 
	 */
	@Override
	protected void onPause() {

		// The dismiss waits 500 ms on a background thread. If the activity stays paused past that
		// delay, the dialog is dismissed but isBinding is kept, so the next onResume shows it
		// again.
		pauseDismissTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {
					Thread.sleep(500);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}

		}.execute();

		super.onPause();
	}
}
