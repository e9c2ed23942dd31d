/*
 * Screen for a referral package and its earnings. It starts from the login state held in Util's
 * static bind strings, then runs server tasks through requestData in a chain: 22 gets the package
 * URL, 25 gets the referral count, and 10 gets the earned money. It also sends one-off tasks: 21
 * applies for a package, 27 binds an account and 28 asks for a withdrawal. Every task reports to
 * one listener, which switches the view between the loading animation, the network-error panel and
 * the scrolling content. onClick decides what the package and account buttons do from the text
 * they currently show.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.Const;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.SharePopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so onClick dispatches on view id for the retry panel, the
 * recommend row, both package buttons and the account button.
 */
public class GeneralizeActivity extends Activity implements OnClickListener {
	private ScrollView svGeneralize;
	private RelativeLayout rlLoading, rlNetStatus;
	private AnimationDrawable animation;
	private TextView tvGeneralizeContent,tvRecommendCount,tvBindTips,tvAlipayTips;
	private LinearLayout llRecommend,llAlipay,llSelectMoney;
	private Button btnPackage,btnCopyUrl,btnAlipay;
	private EditText etAlipayAccount;
	private RadioGroup radioGroupMoney;
	
	/**
	 * spreadCount is filled by task 25 and shown once task 10 succeeds. An empty apliayAccount
	 * means no account is bound, and several branches test for that. userMoney shows "0.00" until
	 * task 10 replaces it.
	 */
	private String spreadCount = "", apliayAccount = "",userMoney="0.00";
	/**
	 * Sent as omoney in task 28; only the radio group changes it.
	 */
	private int withdrawMoney = 10;
	/**
	 * Passed to TaskCore.sendTasks with every request, so it must be set before any request goes
	 * out.
	 */
	private SharedPreferences spOtherInfo;
	private SharePopupWindow shareWindow;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_generalize);
		MyApplication.getInstance().addActivity(this);
		initTitleView();
		// Views and the dialog must exist before checkIfLogin and checkIfBindApliay touch them.
		initWidgets();
		// Read before checkIfLogin, because that may reach requestData, which hands spOtherInfo to
		// sendTasks.
		spOtherInfo = getSharedPreferences("Other", MODE_PRIVATE);
		checkIfLogin();
		checkIfBindApliay();
		setListeners();
	}

	/**
	 * 绑定结束后，将按钮ui，提示文字进行修改
	*/
	private void changeAlipayStatus(){
		// Changing the button text to apply_withdraw is what makes the next btn_alipay click send
		// task 28 instead of 27.
		tvBindTips.setText("您绑定的支付宝账号：");
		etAlipayAccount.setText(apliayAccount);
		etAlipayAccount.setEnabled(false);
		llSelectMoney.setVisibility(View.VISIBLE);
		btnAlipay.setText(getResources().getString(R.string.apply_withdraw));
		tvAlipayTips.setText(getResources().getString(R.string.tips_apply_withdraw));
	}
	
	/**
	 * 查询请求服务器错误时，显示网络错误界面并停止等待动画
	*/
	private void accessNetError(){
		((ImageView) rlNetStatus.getChildAt(0)).setImageResource(R.drawable.net_connect_error);
		rlNetStatus.setVisibility(View.VISIBLE);
		rlLoading.setVisibility(View.GONE);
		animation.stop();
	}
	
	/**
	 *设置title的文字，显示图标以及事件 
	*/
	private void initTitleView() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_text);
		tvTitle.setText("推广");
		tvTitle.setPadding(0, 0, 0, 0);
		
		ImageView ivTitleLeft = (ImageView) findViewById(R.id.iv_title_left);
		ivTitleLeft.setImageResource(R.drawable.img_goback_normal);
		ivTitleLeft.setVisibility(View.VISIBLE);
		ivTitleLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToMain();
			}
		});
		ImageView ivTitleRight = (ImageView) findViewById(R.id.iv_title_right);
		ivTitleRight.setVisibility(View.GONE);
	}

	/**
	 * 返回按键或者goback ,finish当前activity
	*/
	private void returnToMain() {
		// Also drops this activity from the list MyApplication keeps, which addActivity filled in
		// onCreate.
		finish();
		MyApplication.getInstance().removeActivity(this);
	}

	/**
	 * 初始化activity中的所有组件变量 
	*/
	private void initWidgets() {
		svGeneralize = (ScrollView) findViewById(R.id.sv_generalize);

		rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
		View imgView = rlLoading.getChildAt(0);
		// The first child's background must be an AnimationDrawable, or this cast throws.
		animation = (AnimationDrawable) imgView.getBackground();

		rlNetStatus = (RelativeLayout) findViewById(R.id.rl_net_status);

		tvGeneralizeContent = (TextView) findViewById(R.id.generalize_text);
		llRecommend = (LinearLayout) findViewById(R.id.ll_recommend_status);
		// A disabled view does not deliver clicks, so the recommend list cannot open until task 10
		// succeeds and re-enables this row.
		llRecommend.setEnabled(false);
		tvRecommendCount = (TextView) findViewById(R.id.tv_recommend_count);
		// Placeholder with a count of 0 and userMoney's initial "0.00", replaced after task 10.
		tvRecommendCount.setText(Html.fromHtml("您成功推荐了 <font color='red'>" + 0
				+ "</font> 个人，赚得 <font color='red'>￥" +userMoney+ "</font>"));

		btnPackage = (Button) findViewById(R.id.btn_package);
		btnCopyUrl = (Button) findViewById(R.id.btn_copy_url);
		
		llAlipay = (LinearLayout)findViewById(R.id.ll_alipay);
		tvBindTips = (TextView)findViewById(R.id.tv_bind_apliay_tips);
		etAlipayAccount = (EditText)findViewById(R.id.et_alipay_account);
		btnAlipay = (Button)findViewById(R.id.btn_alipay);
		tvAlipayTips = (TextView)findViewById(R.id.tv_alipay_tips);
		llSelectMoney = (LinearLayout)findViewById(R.id.ll_select_money);
		radioGroupMoney = (RadioGroup)findViewById(R.id.radiogroup_money);
		
		// Created once and reused every time the share button is pressed.
		shareWindow = new SharePopupWindow(this, true);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(isCreatingPackage);
		// The user cannot dismiss the dialog; only the 21, 27 and 28 branches of the listener
		// dismiss it.
		progressDialog.setCancelable(false);
	}

	/**
	 * 检查本地是否保存过支付宝帐号，如果存在，则进行更改一些显示内容
	*/
	private void checkIfBindApliay(){
		apliayAccount = SharePrefUtils.readAlipayAccount(this);
		// A non-empty stored account means one was bound earlier, so the screen goes straight to
		// withdrawal mode.
		if(!apliayAccount.equals("")){
			changeAlipayStatus();
		}
	}
	/**
	 * 判断用户是否登陆，如果没有登陆则显示推广界面显示，否则判断网络是否可用,如果可用则发送请求，否则提示网络不可用; 
	*/
	private void checkIfLogin(){
		// The user counts as logged in if either bind string is non-empty.
		if (Util.sinaBind.equals("") && Util.tencentBind.equals("")) {
			tvGeneralizeContent.setText(defaultContent);
			// This text marks the logged-out state; onClick and onResume both compare against it.
			btnPackage.setText(getResources().getString(R.string.need_login_use_package));
			llAlipay.setVisibility(View.GONE);
		}else{
			if(!Utils.getInstance().isNetworkConnected(this)){
				// Without a network no request is sent; the panel keeps its current image and
				// tapping it retries.
				rlNetStatus.setVisibility(View.VISIBLE);
				rlLoading.setVisibility(View.GONE);
			}else{
				checkUserGeneralize();
			}
			llAlipay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 发送查询用户是否有推广包请求，同时显示等待动画 并隐藏推广包界面
	 * */
	private void checkUserGeneralize() {
		// Content stays hidden until the task chain ends in loadSuccess or accessNetError.
		svGeneralize.setVisibility(View.GONE);
		requestData(22);
		rlLoading.setVisibility(View.VISIBLE);
		animation.start();
	}
	
	private final String msg_applying_package = "正在申请生成推广包，请稍后...";
	private final String msg_binding_alipay = "正在绑定支付宝账号，请稍后...";
	private final String msg_applying_withdraw = "正在申请提现，请稍后...";
	
	/**
	 * 发送网络请求，并根据任务编号处理返回结果
	 * @param taskType 任务编号，绑定支付宝为27  申请提现为28
	*/
	private void requestData(final int taskType) {
		// Builds a one-element array such as [{"ino":28,"uid":…,"omoney":20}] and sends it as the
		// form string json={"data":[…]}. The alipaynum key is added only for 27 and omoney only
		// for 28.
		try {
			JSONArray jsonArray = new JSONArray();
			JSONObject jb = new JSONObject();
			jb.put("ino", taskType);
			jb.put("uid", Util.uid);
			if (taskType == 27) {
				jb.put("alipaynum", etAlipayAccount.getText().toString().trim());
			} else if (taskType ==28){
				jb.put("omoney", withdrawMoney);
			}
			jsonArray.put(jb);
			String jsonData = jsonArray.toString();
			// One listener serves every task number; each block below tests getTaskNO, so only the
			// block for the finished task runs.
			TaskCore.getInstance(this).sendTasks(new TaskListener() {

				@Override
				public void onFinish_Task(BasicAnalytic result) {
					// On code 200 a local flag is saved, so a later task 22 that returns no URL
					// shows the waiting text rather than the apply button.
					if (result.getTaskNO() == 21) {
						if(progressDialog != null && progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						if (result.getC() == 200) {
							SharePrefUtils.writeFlagApplyGeneralizePackage(GeneralizeActivity.this, true);
							Toast.makeText(GeneralizeActivity.this, "申请成功", Toast.LENGTH_SHORT).show();
							MobclickAgent.onEvent(getApplicationContext(), Const.YMEVENT_QUDAOPKG_CREATE_SHENQING);
							
							tvGeneralizeContent.setText(isCreatingPackage);
							btnPackage.setVisibility(View.GONE);
						} else {
							Toast.makeText(GeneralizeActivity.this, "申请失败", Toast.LENGTH_SHORT).show();
						}
					}

					if (result.getTaskNO() == 22) {
						if (result.getC() == 200) {
							// The URL is stored even when empty; btn_copy_url reads this stored
							// value.
							String packageUrl = ((Analytic_Query) result).getObj().toString();
							SharePrefUtils.writeGeneralizePackageUrl(GeneralizeActivity.this, packageUrl);
							// 获取到有推广包，查询推广成功总人数
							if (!packageUrl.equals("")) {
								// Having a URL continues the chain to 25 and then 10. loadSuccess
								// runs at the end of 10, not here.
								requestData(25);
							} else {
								// 没有推广包，根据本地标识去显示申请推广包或等待界面
								if (SharePrefUtils.readFlagApplyGeneralizePackage(GeneralizeActivity.this)) {
									tvGeneralizeContent.setText(isCreatingPackage);
									btnPackage.setVisibility(View.GONE);
								} else {
									tvGeneralizeContent.setText(defaultContent);
									btnPackage.setText(getResources().getString(R.string.apply_generalize_package));
									btnPackage.setVisibility(View.VISIBLE);
								}
								loadSuccess();
							}
						} else {
							// 服务器错误
							accessNetError();
						}

					}

					if (result.getTaskNO() == 25) {
						if (result.getC() == 200) {
							// Kept until task 10 returns, then inserted into the summary line.
							spreadCount =(String) ((Analytic_Query) result).getObj();
							//查询用户赚得了多少
							requestData(10);
						} else {
							// 服务器错误
							accessNetError();
						}

					}
					
					if(result.getTaskNO() == 10){
						if(result.getC()==200){
							UserInfoModel um = (UserInfoModel) ((Analytic_Query) result).getObj();
							// Pattern "#####0.00" always prints two decimals: 12.5 becomes "12.50"
							// and 0 becomes "0.00".
							DecimalFormat format = new DecimalFormat("#####0.00");
							userMoney = format.format(new BigDecimal(um.getUmoney()));
							SharePrefUtils.writeMoney(GeneralizeActivity.this, userMoney);
							tvGeneralizeContent.setText(canSharePackage);
							
							btnPackage.setVisibility(View.VISIBLE);
							// This text makes the next package-button click open the share window.
							btnPackage.setText(getResources().getString(R.string.onekey_share));
							tvRecommendCount.setText(Html.fromHtml("您成功推荐了 <font color='red'>" + spreadCount
									+ "</font> 个人，赚得<font color='red'> ￥"+userMoney+"</font>"));
							llRecommend.setEnabled(true);
							btnCopyUrl.setVisibility(View.VISIBLE);
							// The amount selector appears only when an account is bound.
							if(!apliayAccount.equals("")){
								llSelectMoney.setVisibility(View.VISIBLE);
							}else{
								llSelectMoney.setVisibility(View.GONE);
							}
							
							loadSuccess();
						}else{
							accessNetError();
						}
					}
					
					if(result.getTaskNO() == 27){
						if(progressDialog != null && progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						String str;
						if(result.getC() == 200){
							str = "绑定支付宝成功";
							// The account is read from this request's own JSON, not from the
							// field, so the saved value matches what was sent.
							apliayAccount = jb.optString("alipaynum");
							changeAlipayStatus();
							SharePrefUtils.writeApliayAccount(GeneralizeActivity.this, apliayAccount);
							MobclickAgent.onEvent(getApplicationContext(), Const.YMEVENT_ALIPAY_BANGDING_FINISH);
						}else if(result.getC() == 201){
							// Code 201 shows the server's message; any other non-200 code shows a
							// generic failure.
							str = result.getMsg();
						}else{
							str = "绑定失败";
						}
						Toast.makeText(GeneralizeActivity.this, str, Toast.LENGTH_SHORT).show();
					}
					
					if(result.getTaskNO() == 28){
						if(progressDialog != null && progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						String str;
						
						if(result.getC() == 200){
							str="申请提现成功";
							MobclickAgent.onEvent(getApplicationContext(), Const.YMEVENT_CASHOUT_SHENQING_SUBMIT);
						}else if(result.getC() == 202){
							// Code 202 shows the server's message; any other non-200 code shows a
							// generic failure.
							str=result.getMsg();
						}else{
							str="申请失败";
						}
						Toast.makeText(GeneralizeActivity.this, str, Toast.LENGTH_SHORT).show();
					}
				}
			}, "json={\"data\":" + jsonData + "}", spOtherInfo, "1", true);

		} catch (JSONException e) {
			// Only put can throw here; if it does, nothing is sent.
			e.printStackTrace();
		}

	}

	/**
	 * 设置组件的点击事件 
	*/
	private void setListeners() {
		rlNetStatus.setOnClickListener(this);
		llRecommend.setOnClickListener(this);
		btnPackage.setOnClickListener(this);
		btnCopyUrl.setOnClickListener(this);
		btnAlipay.setOnClickListener(this);
		
		radioGroupMoney.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Reads the group's checked id rather than checkedId. An id outside the three
				// cases leaves the previous amount.
				switch(group.getCheckedRadioButtonId()){
					case R.id.rb_10: withdrawMoney=10;break;
					case R.id.rb_20: withdrawMoney=20;break;
					case R.id.rb_30: withdrawMoney=30;break;
				}
			}
		});
	}

	/**
	 * 加载成功之后显示成功界面，对各个等待组件进行隐藏操作
	*/
	private void loadSuccess() {
		// Ends a successful chain: stops the animation and shows the content.
		rlLoading.setVisibility(View.GONE);
		animation.stop();
		svGeneralize.setVisibility(View.VISIBLE);
	}

	private final String defaultContent="　　您可以生成自己的推广包来赚钱了， 快来试试吧！";
	/**
	 * Also used as the dialog's initial message in initWidgets.
	 */
	private final String isCreatingPackage="　　您的申请已提交，审核通过之后就可以拥有自己的推广包了， 请耐心等候...";
	private final String canSharePackage="　　恭喜，您已经拥有了自己的推广包， 立刻分享开始赚钱吧！";
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_net_status:
			// 判断网络，有网发出请求，否则toast提示
			if (Utils.getInstance().isNetworkConnected(this)) {
				checkUserGeneralize();
				// Hides the error panel so the loading view started by checkUserGeneralize can be
				// seen.
				rlNetStatus.setVisibility(View.GONE);
				rlLoading.setVisibility(View.VISIBLE);
				animation.start();
			} else {
				Toast.makeText(GeneralizeActivity.this,
						getResources().getString(R.string.net_disabled),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ll_recommend_status:
			if (Utils.getInstance().isNetworkConnected(this)) {
				// Reachable only after task 10 has enabled the row, and then only while online.
				startActivity(new Intent(this,RecommendListActivity.class));
			} else {
				Toast.makeText(GeneralizeActivity.this,
						getResources().getString(R.string.net_disabled),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_package:
			//未登录，跳转到登录界面进行登录
			if(btnPackage.getText().equals(getResources().getString(R.string.need_login_use_package))){
				startActivity(new Intent(GeneralizeActivity.this,LoginActivity.class));
			}else{
				if (Utils.getInstance().isNetworkConnected(this)) {
					// 点击事件为申请生成推广包
					if (btnPackage.getText().equals(getResources().getString(R.string.apply_generalize_package))) {
						// The request goes out before the dialog is shown; the task 21 branch
						// dismisses it.
						requestData(21);
						progressDialog.setMessage(msg_applying_package);
						progressDialog.show();
					}else if(btnPackage.getText().equals(getResources().getString(R.string.onekey_share))){
						// 点击事件为一键分享
						Utils.getInstance().showPopupWindow(GeneralizeActivity.this, shareWindow,findViewById(R.id.ll_generalize_body));
					}
			} else {
					Toast.makeText(GeneralizeActivity.this,
								getResources().getString(R.string.net_disabled),
								Toast.LENGTH_SHORT).show();
				}
			}
			
			break;
		case R.id.btn_copy_url:
			ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			// 将文本内容放到系统剪贴板里。
			String packageUrl = SharePrefUtils.readGeneralizePackageUrl(this);
			// Nothing is copied when no package URL has been stored.
			if(!packageUrl.equals("")){
				clipboard.setPrimaryClip(ClipData.newPlainText("label", packageUrl));
				Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
			}
			break;
		
		case R.id.btn_alipay:
			if (Utils.getInstance().isNetworkConnected(this)) {
				if(btnAlipay.getText().equals(getResources().getString(R.string.bind_apliay))){
					// An empty or blank entry shows a toast, and the break skips the withdrawal
					// check below.
					if(etAlipayAccount.getText().toString().trim().length()>0){
						requestData(27);
						progressDialog.setMessage(msg_binding_alipay);
						progressDialog.show();
					}else{
						Toast.makeText(GeneralizeActivity.this, "请填写支付宝账号", Toast.LENGTH_SHORT).show();
						break;
					}
				}
				if(btnAlipay.getText().equals(getResources().getString(R.string.apply_withdraw))){
					// Sends the amount currently held in withdrawMoney.
					requestData(28);
					progressDialog.setMessage(msg_applying_withdraw);
					progressDialog.show();
				}
			} else {
				Toast.makeText(GeneralizeActivity.this,
						getResources().getString(R.string.net_disabled),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	// 如果点击的是返回键，返回Activity
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Finishes the activity, yet still passes the key on to super.
			returnToMain();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including after LoginActivity. It reloads only when the user is
		// now logged in but the screen still shows the logged-out text, so a screen that already
		// loaded in onCreate is not queried twice.
		if ((!Util.sinaBind.equals("") || !Util.tencentBind.equals(""))&&btnPackage.getText().equals(
				getResources().getString(R.string.need_login_use_package))) {
			llAlipay.setVisibility(View.VISIBLE);
			checkIfBindApliay();
			checkUserGeneralize();
		}
	}

}
