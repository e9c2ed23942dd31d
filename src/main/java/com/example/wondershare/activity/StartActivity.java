/*
 * Runs the splash screen: it sizes the logo margins to the screen, shows the app version and
 * copies the saved user's ids into Util's static fields. With a network it waits one second, then
 * sends one batch of tasks: 23 until first activation is recorded, plus 24 and 30. Their replies
 * set the activation and promotion flags and choose between the guide page and MainActivity.
 * Without a network it opens MainActivity after three seconds. Each route to MainActivity goes
 * through enterMainActivity, which does nothing once the activity is finishing, and JPush is told
 * of each pause and resume.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.example.wondershare.R;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.AppUtils;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity {
	/**
	 * It is created on the UI thread, so the delayed start tasks also run there.
	 */
	private Handler mHandler = new Handler();
	
	private int screenHeight;
	
	private RelativeLayout rl_page_start;
	private RelativeLayout rl_page_guide;
	private Button btn_enter;
	
	/**
	 * finish() keeps the splash out of the back stack; the transition override must follow
	 * startActivity and finish to replace the default animation with a fade. Once the splash is
	 * finishing (back pressed, say), a later delayed task or server reply opens nothing more.
	 */
	private void enterMainActivity(){
		if(isFinishing()){
			return;
		}
		Intent intent = new Intent(StartActivity.this, MainActivity.class);
		startActivity(intent);
		this.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	private void initGuidePage(){
		rl_page_guide = (RelativeLayout) findViewById(R.id.rl_page_guide);
		
		btn_enter = (Button) findViewById(R.id.btn_enter);
		btn_enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterMainActivity();
			}
		});
	}
	
	private void initStartPage(){
		screenHeight = (int) Utils.getInstance().getPhoneHeight(StartActivity.this);
		rl_page_start = (RelativeLayout) findViewById(R.id.rl_page_start);
		
		ImageView start_top = (ImageView) findViewById(R.id.iv_start_top);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) start_top.getLayoutParams();
		// The top margin is a quarter of the screen height, e.g. 480 px on a 1920 px screen.
		lp.topMargin = screenHeight/2/2;
		start_top.setLayoutParams(lp);
		
		LinearLayout start_bottom = (LinearLayout) findViewById(R.id.ll_start_bottom);
		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) start_bottom.getLayoutParams();
		// The bottom margin is an eighth of the screen height, e.g. 240 px on a 1920 px screen.
		lp2.bottomMargin = screenHeight/2/4;
		start_bottom.setLayoutParams(lp2);
		
		TextView tvVersion = (TextView) findViewById(R.id.tv_page_version);
		tvVersion.setText("V " + AppUtils.getVersion(this));
	}
	
	@SuppressWarnings("static-access")
	private void isShowGuidePage(){
		SharedPreferences sp = Utils.getInstance().getSharedPreferences(this);
		JSONArray content = new JSONArray();
		
		try {
			// Task 23, which sends the IMEI, is included on every start until a successful reply
			// has written the first-active flag.
			if(!SharePrefUtils.readFlagFirstActive(this)){//首次启动
				JSONObject js2 = new JSONObject();
				js2.put("ino", 23);
				js2.put("imei", Utils.getInstance().getPhoneIMEI(this));
				content.put(js2);
			}
			
			JSONObject js1 = new JSONObject();
			js1.put("ino", 24);
			content.put(js1);
			
			JSONObject js3 = new JSONObject();
			js3.put("ino", 30);
			content.put(js3);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// After activation the batch holds only tasks 24 and 30, still wrapped in the same
		// json={"data":[...]} form.
		String params = "json={\"data\":" + content.toString() + "}";
		TaskCore.getInstance(this).sendTasks(new TaskListener() {
			
			@Override
			public void onFinish_Task(BasicAnalytic result) {
				// Replies are matched by task number. Any non-200 reply opens MainActivity at
				// once, and later calls are then stopped by the isFinishing check.
				if(result.getC() == 200){
					if(result.getTaskNO() == 23){
						SharePrefUtils.writeFlagFirstActive(StartActivity.this, true);
					}
					if(result.getTaskNO() == 24){//是否显示推广
						// Stored statically in Util for other screens, promotion is on only when
						// obj is exactly "1".
						Util.isShowGeneralize = ((Analytic_Query) result).getObj().toString().equals("1");
					}
					if(result.getTaskNO() == 30){//是否显示引导页
						// The guide can appear only on the start that first gets a successful task
						// 30 reply, because the flag is written before the guide is shown. After
						// that, task 30 goes straight to MainActivity.
						if(SharePrefUtils.readFlagFirstStart(StartActivity.this)){
							enterMainActivity();
						} else {
							SharePrefUtils.writeFlagFirstStart(StartActivity.this, true);
							String guide = (String) ((Analytic_Query) result).getObj();
							// Any value other than "1" or "0" leaves the splash on screen with
							// nothing further scheduled.
							if(guide.equals("1")){
								rl_page_start.setVisibility(View.GONE);
								rl_page_guide.setVisibility(View.VISIBLE);
							}else if(guide.equals("0")){
								enterMainActivity();
							}
						}
					}
				}else{
					enterMainActivity();
				}
			}
		}, params, sp, "1", true);
	}
	
	@SuppressWarnings("static-access")
	private void setPublicVars() {
		UserInfoModel userModel = SharePrefUtils.readUserInfo(this);
		// These static fields are read elsewhere; for example, Util.uid is sent with the recommend
		// list request.
		Util.uid = userModel.getWpUid();
		Util.sinaBind = userModel.getSinaid();
		Util.tencentBind = userModel.getTencentid();
		
		Util.chn = AppUtils.getMetaData(this, "UMENG_CHANNEL");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.start_page);

		initStartPage();
		initGuidePage();
		
		setPublicVars();
		
		// The network check only picks the path. With a network, the one-second delay keeps the
		// splash visible before the request goes out.
		if(Utils.getInstance().isNetworkConnected(this)){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isShowGuidePage();
				}
			}, 1000);
		}else{
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					enterMainActivity();
				}
			}, 3000);
		}
	}
	
	// 返回键直接进入主界面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens MainActivity instead of leaving the app, and the super call still runs
		// afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			enterMainActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This pairs with onResume so JPush is told each time the splash leaves and returns to the
		// foreground.
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

}
