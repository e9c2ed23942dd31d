/*
 * Runs the app's main screen: a drawer layout whose side menu fragment and main content fragment
 * are installed in onCreate, under a custom action-bar title bar with publish and refresh buttons.
 * onCreate also queues push alias and tag registration through mHandler, whose callbacks persist
 * the value on code 0 and re-post the same message after 10 s on code 6002. Four broadcast
 * receivers, registered in onCreate and unregistered in onDestroy, let other components change the
 * title, stop the refresh spinner and close the drawer. The back key restores the picture
 * fragment, asks before abandoning unfinished downloads, or needs a second press within 2 s to
 * stop the download service and exit.
 */
package com.example.wondershare.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.fragment.MainFragment;
import com.example.wondershare.fragment.MenuFragment;
import com.example.wondershare.gamemarket.activity.main.MarketMainActivity;
import com.example.wondershare.gamemarket.db.DbService;
import com.example.wondershare.gamemarket.db.DbServiceImp;
import com.example.wondershare.gamemarket.download.BreakDownloadService;
import com.example.wondershare.gamemarket.sdcard.SDcardTools;
import com.example.wondershare.utils.BroadcastUtils;
import com.example.wondershare.utils.Const;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.ClassifyPopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends FragmentActivity implements OnClickListener {

	/**
	 * Message codes switched on in mHandler.handleMessage; MSG_SET_ALIAS carries a String and
	 * MSG_SET_TAGS a Set<String> in msg.obj.
	 */
	public static final int MSG_SET_ALIAS = 1001;
	public static final int MSG_SET_TAGS = 1002;
	public static final int MSG_FIRST_ACTIVE = 1003;
	
	private RotateAnimation refreshAnimation;
	
	private FragmentManager manager;
	private MainFragment mainFragment;
	private MenuFragment menuFragment;

	private ImageView ivPublish;
	private TextView tvTitle;
	private ImageView ivRefresh;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	private DbService dbService;
	
	/**
	 * Static and public so other classes can read the drawer width that initMenuWidth computes; it
	 * stays 0 until the first onCreate has run.
	 */
	public static int menuWidth = 0;
	
	private ClassifyPopupWindow classifyWindow;
	/**
	 * Unfinished download records, reloaded by onKeyDown before each back-key decision and read by
	 * showDialog and clearInfos; it stays null until a key press gets past the picture-fragment
	 * check.
	 */
	private List<Map<String, String>> list;
	
	private NotificationManager nm;
	
	/**
	 * Starts at 0, so the first back press is always more than 2000 ms later and only shows the
	 * toast.
	 */
	private long time;// 上次按返回键的时间戳
	
	private MyNetworkReceiver networkReceiver;
	private MyRefreshCompleteReceiver refreshCompleteReceiver;
	private MyTitleChangReceiver titleChangReceiver;
	private MyCloseDrawerReceiver closeDrawerReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the Holo action
		// bar configured in setActionBar exists.
		setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Hands this activity to MyApplication, whose exitActivity is what stopAndFinish calls to
		// leave the app.
		MyApplication.getInstance().addActivity(this);
		
		dbService = new DbServiceImp(this);
		
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Both calls only post messages to mHandler, which is already built as a field, so the
		// push registration runs after onCreate returns.
		setAlias();// 别名设置
		setTags();// 标签设置
		initMenuWidth();
		// setActionBar has to come before setDrawerLayout and registerBroadcast, because the
		// drawer callbacks and the receivers use ivRefresh, ivPublish and tvTitle; setDrawerLayout
		// in turn sets mDrawerLayout before the close-drawer receiver can fire.
		setActionBar();
		setMainFragmentAndMenuFragment();
		setDrawerLayout();
		registerBroadcast();
		receiveNotification();

		classifyWindow = new ClassifyPopupWindow(this, OnClassifySelectedListener);
	}

	/**
	 * 初始化menu的宽度
	 */
	private void initMenuWidth() {
		FrameLayout fl_menu = (FrameLayout) findViewById(R.id.fl_menu);
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) fl_menu.getLayoutParams();
		int screenWidth = (int) Utils.getInstance().getPhoneWidth(this);
		// The drawer takes four fifths of the screen: for a 1080 px wide screen, margleft is 216
		// and menuWidth 864; integer division drops any remainder into the drawer's share.
		int margleft = screenWidth / 5;
		menuWidth = screenWidth - margleft;
		params.width = menuWidth;
		fl_menu.setLayoutParams(params);
	}

	/**
	 * 从通知栏进入时跳转到游戏市场
	 */
	private void receiveNotification() {
		// Called from onCreate and onNewIntent; only this exact extra value opens the market
		// screen with tag 1, and a missing or different extra does nothing.
		String from = getIntent().getStringExtra("intent_from");
		if(from!=null && "from_notification".equals(from)) {
			Intent i = new Intent(this, MarketMainActivity.class);
			i.putExtra("tag", 1);
			startActivity(i);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	/**
	 * 刷新结束
	 */
	private class MyRefreshCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// true keeps the button disabled while data loads; false, which is also the default
			// when the extra is missing, stops the spin started in onClick and re-enables the
			// button.
			boolean booleanExtra = intent.getBooleanExtra("isRefreshData", false);
			if(booleanExtra){
				ivRefresh.setEnabled(false);
			}else{
				ivRefresh.clearAnimation();
				ivRefresh.setEnabled(true);
			}
			
		}
	}
	
	/**
	 * 监听网络状态
	 */

	private class MyNetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Fires on every connectivity change; only the disconnected state shows a toast, and
			// reconnection passes silently.
			boolean flag = Utils.getInstance().isNetworkConnected(context);
			if (!flag) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 标题监听器
	 */
	private class MyTitleChangReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String title = intent.getStringExtra("title");
			// For this one fixed title both buttons are hidden with INVISIBLE, which keeps their
			// layout space; any other title, including null, shows them again.
			if("分类".equals(title)){
				ivPublish.setVisibility(View.INVISIBLE);
				ivRefresh.setVisibility(View.INVISIBLE);
			}else{
				ivPublish.setVisibility(View.VISIBLE);
				ivRefresh.setVisibility(View.VISIBLE);
			}
			if(tvTitle!=null){
				tvTitle.setText(title);
			}
		}
	}
	
	/**
	 * 关闭侧滑菜单的广播
	 */
	private class MyCloseDrawerReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast has no effect unless the start drawer is currently open.
			if(mDrawerLayout.isDrawerOpen(GravityCompat.START)){
				mDrawerLayout.closeDrawers();
			}
		}
	}
	
	/**
	 * 注册广播接收者
	 */
	private void registerBroadcast() {
		// 注册网络状态改变广播接收者
		networkReceiver = new MyNetworkReceiver();
		// Each of the four receivers is registered on this activity and kept in a field so
		// onDestroy can unregister it.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, filter);
		
		// 注册刷新结束的广播接收者
		refreshCompleteReceiver = new MyRefreshCompleteReceiver();
		IntentFilter refreshFilter = new IntentFilter(Const.ACTION_REFRESH_COMPLETE);
		registerReceiver(refreshCompleteReceiver, refreshFilter);
		
		// 标题改变的广播接收者
		titleChangReceiver = new MyTitleChangReceiver();
		IntentFilter titleFilter = new IntentFilter();
		titleFilter.addAction(Const.ACTION_CHANGE_WUPIN_TITLE);
		registerReceiver(titleChangReceiver, titleFilter);
		
		// 关闭侧滑菜单的广播
		closeDrawerReceiver = new MyCloseDrawerReceiver();
		IntentFilter closeFilter = new IntentFilter(Const.ACTION_CLOSE_DRAWER);
		registerReceiver(closeDrawerReceiver, closeFilter);
	}

	/**
	 * 配置ActionBar
	 */
	private void setActionBar() {
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.main_red));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayUseLogoEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);

		View titleBarView = LayoutInflater.from(this).inflate(R.layout.title_bar_main, null);
		ivPublish = (ImageView) titleBarView.findViewById(R.id.iv_title_left);
		tvTitle = (TextView) titleBarView.findViewById(R.id.tv_title_text);
		ivRefresh = (ImageView) titleBarView.findViewById(R.id.iv_title_right);
		// The pivot sits at half the view's own width and height, so the refresh icon spins about
		// its centre.
		refreshAnimation = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		refreshAnimation.setInterpolator(new LinearInterpolator());
		refreshAnimation.setDuration(500L); //设置动画持续周期
		refreshAnimation.setRepeatMode(RotateAnimation.RESTART);
		// An infinite repeat count spins the icon endlessly, one turn per 500 ms, until
		// MyRefreshCompleteReceiver clears the animation.
		refreshAnimation.setRepeatCount(Animation.INFINITE);
		// fillAfter keeps the last rotation frame applied when the animation ends instead of
		// snapping back.
		refreshAnimation.setFillAfter(true);
		
		ivPublish.setOnClickListener(this);
		ivRefresh.setOnClickListener(this);

		// WRAP_CONTENT with Gravity.CENTER centres the inflated title bar in the action bar, and
		// setDisplayShowCustomEnabled below makes it visible.
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		getActionBar().setCustomView(titleBarView, layout);
		getActionBar().setDisplayShowCustomEnabled(true);
	}

	/**
	 * 设置极光推送别名
	 */
	private void setAlias() {
		String alias = SharePrefUtils.readJPushAlias(getApplicationContext());

		// Registration is skipped once an alias is stored; only mAliasCallback writes it, on code
		// 0, so an attempt that ends with any other code is repeated on the next onCreate.
		if (alias == null || alias.equals("")) {
			String uid = Util.uid;
			if (uid.equals("")) {
				// 未登录状态,用设备id作为别名
				String imei = Utils.getInstance().getPhoneIMEI(getApplicationContext());
				
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, imei));
			} else {
				// 已登录,将uid去掉-后作为别名
				uid = uid.replaceAll("-", "");
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, uid));
			}
		}
	}

	/**
	 * 设置极光推送标签
	 */
	private void setTags() {
		// 获取极光推送标签
		Set<String> tags = SharePrefUtils.readJPushTag(getApplicationContext());
		// Same pattern as setAlias: a one-element set holding the app_name string is queued only
		// while no tag set has been persisted.
		if (tags == null || tags.size() <= 0) {
			Set<String> tagSet = new HashSet<String>();
			tagSet.add(getResources().getString(R.string.app_name));
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS, tagSet));
		}
	}

	/**
	 * 极光推送设置别名回调函数
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			// Code 0 persists the alias so setAlias skips it next time; code 6002 re-queues
			// MSG_SET_ALIAS with the same alias after 10000 ms, and keeps doing so for as long as
			// that code comes back; any other code is ignored.
			switch (code) {
			case 0:
				SharePrefUtils.writeJPushAlias(getApplicationContext(), alias);
				break;

			case 6002:
				mHandler.sendMessageDelayed(mHandler.obtainMessage(
						MSG_SET_ALIAS, alias), 10000);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 极光推送设置标签回调函数
	 */
	private final TagAliasCallback mTagsCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			// Mirrors mAliasCallback for tags: code 0 persists the set, and code 6002 re-posts
			// MSG_SET_TAGS with the same set after 10000 ms.
			switch (code) {
			case 0:
				SharePrefUtils.writeJPushTag(getApplicationContext(), tags);
				break;
			case 6002:
				mHandler.sendMessageDelayed(mHandler.obtainMessage(
						MSG_SET_TAGS, tags), 10000);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * handler
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				JPushInterface.setAliasAndTags(getApplicationContext(),
						(String) msg.obj, null, mAliasCallback);
				break;

			case MSG_SET_TAGS:
				JPushInterface.setAliasAndTags(getApplicationContext(), null,
						(Set<String>) msg.obj, mTagsCallback);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 设置MainFragment和menuFragment
	 */
	private void setMainFragmentAndMenuFragment() {

		manager = this.getSupportFragmentManager();
		mainFragment = new MainFragment();
		// replace, rather than add, empties the container first, so the new MainFragment is the
		// only fragment in fl_content.
		manager.beginTransaction().replace(R.id.fl_content, mainFragment).commit();

		menuFragment = new MenuFragment();
		// MenuFragment gets a reference to mHandler, so messages it posts reach handleMessage
		// here.
		menuFragment.setHandler(mHandler);
		Bundle bundle = new Bundle();
		bundle.putString("name", getResources().getString(R.string.app_name));
		menuFragment.setArguments(bundle);
		manager.beginTransaction().replace(R.id.fl_menu, menuFragment).commit();
	}

	/**
	 * 设置DrawerLayout
	 */
	private void setDrawerLayout() {
		// 设置DrawerLayout
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {

			// Refresh stays disabled while the drawer is open and is re-enabled on close;
			// invalidateOptionsMenu makes onPrepareOptionsMenu run again.
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				invalidateOptionsMenu();
				ivRefresh.setEnabled(true);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
				ivRefresh.setEnabled(false);
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// syncState runs after onCreate and any state restore, so the drawer indicator matches the
		// drawer's actual open or closed state.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwarded so the toggle can update its indicator after a configuration change.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * 标题ActionBar上的两边的点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 发布按钮
		case R.id.iv_title_left:
			// Publishing needs at least one of the two bindings to be non-empty; if both are empty
			// the user is sent to LoginActivity.
			if(Util.sinaBind.equals("") && Util.tencentBind.equals("")){
				startActivity(new Intent(MainActivity.this,LoginActivity.class));
			}else{
				SharedPreferences draftsSp = getSharedPreferences("drafts", MODE_PRIVATE);
				String ptid = draftsSp.getString("ptid", "");
				String ptname = draftsSp.getString("ptname", "");
	
				// A saved draft category, with both ptid and ptname non-empty, goes straight to
				// PublishActivity; otherwise the user picks from classifyWindow, whose listener
				// starts PublishActivity.
				if (ptid.equals("") || ptname.equals("")) {
					Utils.getInstance().showPopupWindow(this, classifyWindow, findViewById(R.id.fl_content));
				} else {
					Intent intent = new Intent(MainActivity.this, PublishActivity.class);
					intent.putExtra("ptname", ptname);
					intent.putExtra("ptid", ptid);
					startActivity(intent);
				}
			}
			break;
		// 刷新按钮
		case R.id.iv_title_right:
			//刷新动画
			ivRefresh.startAnimation(refreshAnimation);
			
			// 发送刷新广播出去
			String title = tvTitle.getText().toString().trim();
			if (title.equals("热图")) {
				BroadcastUtils.sendRefreshBroadcast("pictureFragment", getApplicationContext());
			} else if (title.equals("段子")) {
				BroadcastUtils.sendRefreshBroadcast("crossTalkFragment", getApplicationContext());
			}
			break;
		}

	}

	private OnClickListener OnClassifySelectedListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			classifyWindow.dismiss();
			Intent intent = new Intent(MainActivity.this, PublishActivity.class);

			// Each of the four category views maps to a fixed ptname and ptid pair; a view id
			// outside these cases starts PublishActivity with no extras.
			switch (v.getId()) {
			case R.id.ll_connotation:
				intent.putExtra("ptname", "内涵");
				intent.putExtra("ptid", "ff1217b7-98a0-4fac-80cd-c40e500e8f38");
				break;
			case R.id.ll_funny:
				intent.putExtra("ptname", "搞笑");
				intent.putExtra("ptid", "d363be7a-1865-4c0a-b516-e6aec8f068f4");
				break;
			case R.id.ll_crosstalk:
				intent.putExtra("ptname", "段子");
				intent.putExtra("ptid", "7f209735-56de-4a46-a2df-c4d73b5486f9");
				break;
			case R.id.ll_meitu:
				intent.putExtra("ptname", "美图");
				intent.putExtra("ptid", "2f0ea64b-0882-40eb-828e-83761867f2b4");
				break;
			}
			startActivity(intent);
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent comes first so that receiveNotification reads the new intent's extra rather
		// than the one that first started the activity.
		setIntent(intent);
		receiveNotification();
		super.onNewIntent(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets the item first, so the home button opens or closes the drawer before
		// normal handling.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * 退出时清除Infos
	 */
	private void clearInfos() {
		// Uses the list filled by onKeyDown; for each entry it cancels the notification whose id
		// is stored as a decimal string (a non-numeric id throws NumberFormatException) and
		// deletes the local apk file.
		for (Map<String, String> map : list) {
			nm.cancel(Integer.parseInt(map.get("id")));
			File file = new File(SDcardTools.getInstance().getLocalFile(map.get("apk_url")));
			if (file.exists()) {
				file.delete();
			}
			// 删除数据库表中的数据
			if (!map.get("state").equals("compelete")) {
				dbService.deleteAppInfosByPackage(new Object[] { map.get("packagename") });
				dbService.deleteDownloadInfo(map.get("apk_url"));
			}
		}
	}

	/**
	 * 显示退出确认对话框
	 */
	private void showDialog() {
		// 对话框显示是否退出
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示信息");
		builder.setMessage("您还有 " + list.size() + " 个未完成的任务,确定要中断下载退出程序吗？");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// Not cancelable, so only the two buttons close the dialog; the negative button has a null
		// listener and just dismisses it.
		builder.setCancelable(false);
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// 清理所有信息
				clearInfos();

				// 停止下载 退出程序
				stopAndFinish();
			}
		});
		builder.setNegativeButton("否", null);
		builder.create().show();
	}

	/**
	 * 停止下载 退出程序
	 */
	private void stopAndFinish() {
		// 停止下载服务
		Intent service = new Intent(this, BreakDownloadService.class);
		// The download service is stopped before MyApplication closes the activities.
		stopService(service);

		// 退出主程序
		MyApplication.getInstance().exitActivity();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Any key, not just back, first restores a hidden picture fragment and is consumed there,
		// since flag stays true.
		if (mainFragment.isPictureFragmentHidden()) {
			mainFragment.showPictureFragment();
		} else {
			// 查询appinfo中下载未完成的所有信息
			list = dbService.queryMuitlAppInfosNotCompelete();
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (list.size() != 0) {
					showDialog();
				} else {
					// Double-press exit: with presses at t=10000 and t=11500 the gap is 1500 ms
					// and the app exits; at t=10000 and t=12500 the gap is 2500 ms, so the second
					// press only shows the toast again and resets time.
					if (System.currentTimeMillis() - time > 2000) {
						Toast.makeText(getApplicationContext(), "再按一次退出无品段子", Toast.LENGTH_SHORT).show();
						time = System.currentTimeMillis();
					} else {
						stopAndFinish();
					}
				}
			} else {
				// Keys other than back fall through to the default handling, and its result is
				// returned.
				flag = super.onKeyDown(keyCode, event);
			}
		}

		return flag;
	}

	@Override
	protected void onResume() {
		
		// 发送广播 通知各应用更换跳转的当前应用
		String appName = getResources().getString(R.string.app_name);
		// Every resume broadcasts the app name as the current app, and also a logoff broadcast
		// when the stored user's wp uid is empty.
		BroadcastUtils.sendChangeAppBroadcast(appName, getApplicationContext());
		
		if (SharePrefUtils.readUserInfo(this).getWpUid().equals("")) {
			BroadcastUtils.sendLogoffBroadcast(appName, getApplicationContext());
		}
		
		// 统计与推送的生命周期回调
		MobclickAgent.onResume(this);
		// The analytics and push calls here are paired with the ones in onPause.
		JPushInterface.onResume(this);
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		
		// 统计与推送的生命周期回调
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		
		// 取消注册的广播接收者
		if(networkReceiver!=null){
			unregisterReceiver(networkReceiver);
		}
		if(refreshCompleteReceiver!=null){
			unregisterReceiver(refreshCompleteReceiver);
		}
		if(titleChangReceiver!=null){
			unregisterReceiver(titleChangReceiver);
		}
		if(closeDrawerReceiver!=null){
			unregisterReceiver(closeDrawerReceiver);
		}
		
		// 停止服务退出应用
		stopAndFinish();
		
		super.onDestroy();
	}
}
