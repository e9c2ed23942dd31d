/*
 * Builds the side-menu drawer: a header showing the login state and two microblog bind buttons,
 * and a list of menu entries that open screens, check for updates, show an about box or exit.
 * onCreateView wires everything in a fixed order. The "name" argument picks which pair of
 * broadcast receivers is registered, and onDestroy unregisters that same pair. The receivers keep
 * currentName and the login header in step with the host screen. Logging in and out also updates
 * the shared static fields in Util and asks the handler given through setHandler to reset the push
 * alias, so setHandler must be called before any login, logoff or menu click.
 */
package com.example.wondershare.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.example.wondershare.R;
import com.example.wondershare.activity.CheckActivity;
import com.example.wondershare.activity.GeneralizeActivity;
import com.example.wondershare.activity.LoginActivity;
import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.gamemarket.activity.main.MarketMainActivity;
import com.example.wondershare.gamemarket.db.DbService;
import com.example.wondershare.gamemarket.db.DbServiceImp;
import com.example.wondershare.gamemarket.download.BreakDownloadService;
import com.example.wondershare.gamemarket.sdcard.SDcardTools;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.model.VersionModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.AppUtils;
import com.example.wondershare.utils.BroadcastUtils;
import com.example.wondershare.utils.Const;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Fragment shown as the drawer menu, shared by the main app screen and the game-market screen.
 */
public class MenuFragment extends Fragment {
	private GifImageView iv_userPhoto;
	private TextView tv_userNick;
	private Button btn_userLogin;
	private ListView menu_item_listview;
	private LinearLayout ll_tencentBind;
	private ImageView iv_tencent;
	private TextView tv_tencent;
	private LinearLayout ll_sinaBind;
	private ImageView iv_sina;
	private TextView tv_sina;

	/**
	 * Name of the screen the drawer sits on. It starts as app_name and is overwritten by the
	 * "currentName" broadcasts; the first two menu items branch on it.
	 */
	private String currentName = "";
	/**
	 * Taken from the fragment arguments; it decides which receivers are registered and later
	 * unregistered.
	 */
	private String name = "";
	private Handler mHandler;
	private MyWpLoginReceiver wpLoginReceiver;
	private MyWpMarketReceiver wpMarketReceiver;
	private MyGameLoginReceiver gameLoginReceiver;
	private MyGameMarketReceiver gameMarketReceiver;
	/**
	 * Unfinished download records, filled when the exit item is tapped and then read by showDialog
	 * and clearInfos.
	 */
	private List<Map<String, String>> list;
	private DbService dbService;
	private AlertDialog logoffDialog; // 注销对话框
	private ProgressDialog updateDialog; // 更新对话框
	private NotificationManager nm;
	private MyAdapter adapter;
	/**
	 * Display text that also serves as the key for finding, adding and removing the extra list
	 * item, so changing it changes the matching.
	 */
	private String generalizeStr = "可以分享来赚钱了！";
	private String checkStr = "审核";
	private ImageDownloader imageDownloader;
	
	/**
	 * Caches the two child views of a recycled row so getView does not call findViewById again.
	 */
	private class ViewHolder {
		private ImageView menu_icon;
		private TextView menu_text;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_fragment, container, false);
		// Order matters: initVars sets name, which registerBroadcast needs. initView must run
		// before the list and login code touch the views. The adapter must exist before
		// setLoginInfo, which may call addCheckItem on it.
		initVars();
		initView(view);
		initMenuList(view);
		setLoginInfo();
		initDialog();
		registerBroadcast();
		dbService = new DbServiceImp(getActivity());
		nm = (NotificationManager) getActivity().getSystemService(
				Context.NOTIFICATION_SERVICE);
		return view;
	}

	/**
	 * 初始化变量
	 */
	private void initVars() {
		imageDownloader = new ImageDownloader();
		currentName = getResources().getString(R.string.app_name);
		// Requires arguments carrying a "name" string; a null name would fail later in
		// registerBroadcast.
		name = getArguments().getString("name");
	}

	private void initView(View view) {
		btn_userLogin = (Button) view.findViewById(R.id.btn_userLogin);
		iv_userPhoto = (GifImageView) view.findViewById(R.id.iv_userPhoto);
		tv_userNick = (TextView) view.findViewById(R.id.tv_userNick);
		ll_tencentBind = (LinearLayout) view
				.findViewById(R.id.ll_tencentBind);
		iv_tencent = (ImageView) view.findViewById(R.id.iv_tencent);
		tv_tencent = (TextView) view.findViewById(R.id.tv_tencent);
		ll_sinaBind = (LinearLayout) view.findViewById(R.id.ll_sinaBind);
		iv_sina = (ImageView) view.findViewById(R.id.iv_sina);
		tv_sina = (TextView) view.findViewById(R.id.tv_sina);
		btn_userLogin.setOnClickListener(new OnButtonClickListener());
		ll_tencentBind.setOnClickListener(new OnButtonClickListener());
		ll_sinaBind.setOnClickListener(new OnButtonClickListener());
		menu_item_listview = (ListView) view
				.findViewById(R.id.menu_item_listview);
	}
	
	/**
	 * 初始化列表
	 * @param view
	 */
	private void initMenuList(View view){
		menu_item_listview = (ListView) view
				.findViewById(R.id.menu_item_listview);
		// ListView适配器
		adapter = new MyAdapter(getActivity());
		adapter.bindData(setData());
		menu_item_listview.setAdapter(adapter);
		menu_item_listview.setOnItemClickListener(new onMenuItemClickListener());
		// The extra item is appended after the five fixed entries, so the fixed positions 0 to 4
		// used by the click switch stay valid.
		addGeneralizeItem();
	}

	/**
	 * 添加推广资格项到列表
	 */
	private void addGeneralizeItem() {
		// The static flag is read only here, when the list is built; changing it afterwards does
		// not add the item.
		if (Util.isShowGeneralize) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("icon", R.drawable.ic_news);
			map.put("text", generalizeStr);
			adapter.addItem(map);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 添加审核项到列表
	 */
	private void addCheckItem() {
		// The item is shown only if the stored preference flag is set; addItem skips it when an
		// entry with the same text already exists.
		if(SharePrefUtils.readFlagCheckable(getActivity())){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("icon", R.drawable.ic_check);
			map.put("text", checkStr);
			adapter.addItem(map);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 移除审核项
	 */
	private void removeCheckItem(){
		// Runs on every logoff, even when no check item was ever added.
		adapter.removeItem(checkStr);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Both dialogs are built once and reused. updateDialog is not cancelable, so only the update
	 * task callback can close it.
	 */
	private void initDialog() {
		// 更新对话框
		updateDialog = new ProgressDialog(getActivity());
		updateDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		updateDialog.setMessage("正在检查版本...");
		updateDialog.setCancelable(false);
		// 注销对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("警告");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("注销当前用户？");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				logoffDialog.cancel();
				// 更新控件
				setLogoffInfo();
				// 清除JPush别名
				SharePrefUtils.writeJPushAlias(getActivity(), "");
				// After logoff the push alias is set back to the device IMEI, while login sets it
				// to the user id.
				String alias = Utils.getInstance().getPhoneIMEI(getActivity());
				mHandler.sendMessage(mHandler.obtainMessage(MainActivity.MSG_SET_ALIAS,
						alias));
				// 清除已保存的授权
				ShareSDK.removeCookieOnAuthorize(true);
				// 清除新浪微博的授权信息
				Platform sinaPlatform = ShareSDK.getPlatform(SinaWeibo.NAME);
				// Only drops a stored microblog account that actually has a user id.
				String weibo_uid_sina = sinaPlatform.getDb().getUserId();
				if (weibo_uid_sina != null && !weibo_uid_sina.equals("")) {
					sinaPlatform.removeAccount();
				}
				// 清除腾讯微博的授权信息
				Platform tencentPlatform = ShareSDK
						.getPlatform(TencentWeibo.NAME);
				String weibo_uid_tencent = tencentPlatform.getDb().getUserId();
				if (weibo_uid_tencent != null && !weibo_uid_tencent.equals("")) {
					tencentPlatform.removeAccount();
				}
				// 标识为未申请该app
				SharePrefUtils.writeFlagApplyGeneralizePackage(getActivity(), false);
				SharePrefUtils.writeGeneralizePackageUrl(getActivity(), "");
				// 清空本地存储的用户信息
				SharePrefUtils.writeUserInfo(getActivity(), null);
				// 初始化
				Util.uid = "";
				Util.sinaBind = "";
				Util.tencentBind = "";
			}
		});
		builder.setNegativeButton("否", null);
		logoffDialog = builder.create();
	}

	/**
	 * 初始化列表数据
	 */
	private List<Map<String, Object>> setData() {
		// The names and icons form parallel arrays, and each index must match the case of the same
		// number in onMenuItemClickListener.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String[] menu_names = { "无品段子", "游戏社区", "版本更新", "关于", "退出" };
		int[] menu_icons = { R.drawable.icon_72, R.drawable.ic_feikan,
				R.drawable.ic_update, R.drawable.ic_about, R.drawable.ic_exit };
		// Builds five maps keyed "icon" (an Integer resource id) and "text" (a String), the two
		// keys getView reads.
		for (int i = 0; i < menu_names.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("icon", menu_icons[i]);
			map.put("text", menu_names[i]);
			list.add(map);
		}
		return list;
	}

	/**
	 * Holds the menu rows as maps and inflates menu_item for each. It is owned by this fragment
	 * and changed only through bindData, addItem and removeItem.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		private Context context;

		public MyAdapter(Context context) {
			this.context = context;
		}

		/**
		 * 绑定数据
		 * 
		 * @param list
		 */
		private void bindData(List<Map<String, Object>> list) {
			// Keeps a reference to the given list rather than a copy, so the later add and remove
			// calls change that same list.
			this.list = list;
		}

		/**
		 * 向列表添加一项
		 * 
		 * @param item
		 */
		private void addItem(Map<String, Object> item) {
			// Adds the item only when isItemExist reports 0. This keeps repeated login broadcasts
			// from adding the check item twice.
			if (isItemExist((String)item.get("text")) == 0) {
				list.add(item);
			}
		}
		
		/**
		 * 移除项目
		 * @param name
		 */
		private void removeItem(String name){
			// Removes the row whose text matches. When isItemExist returns 0, nothing is removed.
			int index = isItemExist(name);
			if(index != 0){
				list.remove(index);
			}
		}

		/**
		 * 查询指定值的item是否存在
		 * 
		 * @param str
		 * @return
		 */
		private int isItemExist(String str) {
			// containsValue checks both the Integer icon and the String text. Only the text can
			// equal a String, so in effect this is a lookup by label. It returns the first
			// matching index, or 0 when none matches.
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).containsValue(str)) {
					return i;
				}
			}
			return 0;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id, because rows have no stable identity.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A fresh row is inflated only when the ListView has none to recycle; a recycled row
			// brings its ViewHolder in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.menu_item, parent, false);
				holder.menu_icon = (ImageView) convertView
						.findViewById(R.id.menu_item_icon);
				holder.menu_text = (TextView) convertView
						.findViewById(R.id.menu_item_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Requires each map's "icon" to be an Integer and "text" a String, or the casts throw.
			holder.menu_icon.setImageResource((Integer) list.get(position)
					.get("icon"));
			holder.menu_text
					.setText((String) list.get(position).get("text"));
			return convertView;
		}
	}

	/**
	 * 侧栏menuitem点击事件
	 * 
	 */
	private class onMenuItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Appended items are matched by label before the position switch, because their
			// positions depend on which of them were added. For example, with both shown,
			// generalize is at 5 and check at 6.
			String str = (String)((Map<String,Object>)adapter.getItem(position)).get("text");
			if (str.equals(generalizeStr)) {
				BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
				MobclickAgent.onEvent(getActivity().getApplicationContext(),
						Const.YMEVENT_ENTER_GENERALIZE);
				Intent intent = new Intent(getActivity(), GeneralizeActivity.class);
				getActivity().startActivity(intent);
			}else if(str.equals(checkStr)){
				BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
				Intent intent = new Intent(getActivity(), CheckActivity.class);
				getActivity().startActivity(intent);
			}else {
				switch (position) {
				case 0:
					// On the market screen, the first item finishes that activity with a slide
					// animation, which leads back to the app. Elsewhere it only closes the drawer.
					if (currentName.equals(getResources().getString(
							R.string.market_name))) {
						getActivity().finish();
						getActivity().overridePendingTransition(
								R.anim.finish_left_in, R.anim.finish_left_out);
					} else {
						BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
					}
					break;
				case 1:
					MobclickAgent.onEvent(getActivity()
							.getApplicationContext(), Const.YMEVENT_ENTERFYW);
					BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
					// The market is opened only from the main app screen. It is given this
					// fragment's handler so it can post messages back.
					if (currentName.equals(getResources().getString(
							R.string.app_name))) {
						MarketMainActivity.setHandler(mHandler);
						Intent intent = new Intent(getActivity(),
								MarketMainActivity.class);
						startActivity(intent);
						getActivity().overridePendingTransition(
								R.anim.push_left_in, R.anim.push_left_out);
					} 
					break;
				case 2:
					// Without a network only a toast is shown. Otherwise the spinner stays up
					// until update's callback cancels it.
					if (!Utils.getInstance().isNetworkConnected(getActivity())) {
						Toast.makeText(getActivity(),
								getResources().getString(R.string.net_disabled),
								Toast.LENGTH_SHORT).show();
					} else {
						updateDialog.show();
						update();
					}
					break;
				case 3:
					showAboutDialog();
					break;
				case 4:
					// Stores the unfinished downloads in the field. If there are any, the user is
					// asked before exiting; if none, the app exits at once.
					list = dbService.queryMuitlAppInfosNotCompelete();
					if (list.size() != 0) {
						showDialog();
					} else {
						MyApplication.getInstance().exitActivity();
					}
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Must be called before any login or logoff, since both post to mHandler without a null check.
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * 处理按钮点击事件
	 * 
	 */
	private class OnButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_userLogin:
				// The button label tells the state apart: when it reads the logoff string, the
				// user is logged in, so a tap asks to log off; any other label leads to the login
				// screen.
				if (btn_userLogin.getText().toString().trim()
						.equals(getResources().getString(R.string.logoff))) {
					// 注销
					logoffDialog.show();
				} else {
					// 登录
					// 跳转登录界面
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
					BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
				}
				break;
			case R.id.ll_sinaBind:
				// An empty Util.sinaBind means not yet bound. The login screen is opened with the
				// platform name so it knows which account to bind; a bound account does nothing
				// here.
				if (Util.sinaBind.equals("")) {
					// 跳转登录界面
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					intent.putExtra("wbBindName",
							getResources().getString(R.string.sina_weibo));
					startActivity(intent);
					BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
				}
				break;
			case R.id.ll_tencentBind:
				// Same as the Sina branch, for the Tencent binding.
				if (Util.tencentBind.equals("")) {
					// 跳转登录界面
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					intent.putExtra("wbBindName",
							getResources().getString(R.string.tencent_weibo));
					startActivity(intent);
					BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
				}
				break;

			default:
				break;
			}
		}

	}

	/**
	 * 微品段子登录广播接收器
	 */
	private class MyWpLoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// If both flags are set, logoff wins, because it is checked first.
			boolean logoff = intent.getBooleanExtra("logoff", false);
			boolean login = intent.getBooleanExtra("login", false);
			if (logoff) {
				// 登出
				setLogoffInfo();
			} else if (login) {
				// 登录
				setLoginInfo();
				// Hyphens are stripped before the uid is used as the push alias; for example,
				// "ab-12-cd" becomes "ab12cd".
				String uid = Util.uid.replaceAll("-", "");
				mHandler.sendMessage(mHandler.obtainMessage(MainActivity.MSG_SET_ALIAS,
						uid));
			}
		}
	}

	/**
	 * 游戏市场登录广播接收器
	 */
	private class MyGameLoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean logoff = intent.getBooleanExtra("logoff", false);
			boolean login = intent.getBooleanExtra("login", false);
			if (logoff) {
				// 登出
				setLogoffInfo();
			} else if (login) {
				// 登录
				setLoginInfo();
				// 设置JPush别名
				String uid = Util.uid.replaceAll("-", "");
				mHandler.sendMessage(mHandler.obtainMessage(MainActivity.MSG_SET_ALIAS,
						uid));
			}
		}

	}

	/**
	 * 设置登录信息
	 */
	private void setLoginInfo() {
		// Reads the saved user from preferences. It sets Util.uid and the bind fields, and
		// brightens each bound platform and disables its button.
		UserInfoModel userInfo = SharePrefUtils
				.readUserInfo(getActivity());
		Util.uid = userInfo.getWpUid();
		// 新浪绑定
		if (userInfo.getIssinabind() == 1) {
			// 图标变亮色
			iv_sina.setImageResource(R.drawable.ic_sinaweibo_light);
			// 绑定文字颜色变白色
			tv_sina.setTextColor(Color.WHITE);
			// 禁止点击事件
			ll_sinaBind.setEnabled(false);
			// Util.sinaBind is filled only when bound. The empty check in OnButtonClickListener
			// relies on this.
			Util.sinaBind = userInfo.getSinaid();
		}
		// 腾讯绑定
		if (userInfo.getIstencentbind() == 1) {
			// 图标变亮色
			iv_tencent.setImageResource(R.drawable.ic_tencentweibo_light);
			// 绑定文字颜色变白色
			tv_tencent.setTextColor(Color.WHITE);
			// 禁止点击事件
			ll_tencentBind.setEnabled(false);
			Util.tencentBind = userInfo.getTencentid();
		}
		// The avatar, nick, logoff label and check item appear only when both head and nick are
		// non-empty; otherwise the header keeps its current look.
		if ((userInfo != null)
				&& (!userInfo.getHead().equals(""))
				&& (!userInfo.getNick().equals(""))) {
			// The image URL is stored as the view's tag before the download starts.
			iv_userPhoto.setTag(userInfo.getHead());
			imageDownloader.imageDownload(userInfo.getHead(), iv_userPhoto,
					null, "/WonderShare/userpic/",
					getActivity(), new OnImageDownload() {

						@Override
						public void onDownloadSucc(Bitmap bitmap, String local,
								String url, final ImageView iv, byte[] buffer) {
							// The loaded bitmap is applied only if the view still exists and
							// decoding produced one.
							if (iv_userPhoto != null && bitmap != null) {
								iv_userPhoto
										.setImageBitmap(bitmap);
							}
						}
						
						@Override
						public void onLocalSucc(String local) {
							
						}
					});
			tv_userNick.setText(userInfo.getNick());
			tv_userNick.setTextColor(Color.WHITE);
			btn_userLogin.setText(getResources().getString(R.string.logoff));
			addCheckItem();
		}
	}

	/**
	 * 设置退出信息
	 */
	private void setLogoffInfo() {
		// 设置退出信息
		iv_userPhoto.setImageResource(R.drawable.head_default);
		// Puts every header widget back to the logged-out look and re-enables both bind buttons.
		tv_userNick.setText("未登录");
		tv_userNick.setTextColor(getResources().getColor(R.color.gray));
		// 新浪绑定
		iv_sina.setImageResource(R.drawable.ic_sinaweibo_dark);
		tv_sina.setTextColor(getResources().getColor(R.color.gray));
		ll_sinaBind.setEnabled(true);
		// 腾讯绑定
		iv_tencent.setImageResource(R.drawable.ic_tencentweibo_dark);
		tv_tencent.setTextColor(getResources().getColor(R.color.gray));
		ll_tencentBind.setEnabled(true);
		// 注销按钮
		btn_userLogin.setText(getResources().getString(R.string.login));
		removeCheckItem();
		// 初始化
		Util.uid = "";
		// The bind fields are emptied so the bind buttons open the login screen again.
		Util.sinaBind = "";
		Util.tencentBind = "";
	}

	/**
	 * 微品段子当前界面名称广播接收器
	 */
	private class MyWpMarketReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The sending screen reports its name in this extra.
			currentName = intent.getStringExtra("currentName");
		}
	}

	/**
	 * 游戏市场当前界面名称广播接收器
	 */
	private class MyGameMarketReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			currentName = intent.getStringExtra("currentName");
		}

	}

	/**
	 * 关于对话框
	 */
	private void showAboutDialog() {
		// 添加自定义布局
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_about, null, false);
		((TextView) view.findViewById(R.id.tv_guanfang_weibo)).setText("@ 示例官方微博");
		((TextView) view.findViewById(R.id.tv_copyright)).setText("Copyright © sample.example");
		// The version line is left blank if the package info cannot be found.
		try {
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0);
			((TextView) view.findViewById(R.id.tv_version)).setText("版本 V "
					+ info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 显示对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("关于");
		builder.setIcon(R.drawable.ic_about);
		builder.setView(view);
		builder.setPositiveButton("确定", null);
		builder.create().show();
	}

	/**
	 * 版本更新
	 */
	private void update() {
		// Builds the request body json={"data":[{"ino":1,"ctype":1}]}. The same task number 1
		// comes back in getTaskNO, which the callback checks.
		JSONArray data = new JSONArray();
		JSONObject object = new JSONObject();
		// 获取版本信息
		SharedPreferences sharedPreferences = Utils.getInstance()
				.getSharedPreferences(getActivity());
		try {
			object.put("ino", 1);
			object.put("ctype", 1);
			data.put(object);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String str = data.toString();
		TaskCore.getInstance(getActivity()).sendTasks(
				new TaskListener() {

					@Override
					public void onFinish_Task(BasicAnalytic analytic) {
						updateDialog.cancel();
						// Only code 200 with task 1 is handled, and 500 shows a network toast. Any
						// other code just closes the spinner.
						if (analytic.getC() == 200) {// 请求成功
							if (analytic.getTaskNO() == 1) {// 版本更新
								VersionModel versionModel = (VersionModel) ((Analytic_Query) analytic)
										.getObj();
								String latestVersion = versionModel.getVer();
								String minVer = versionModel.getMinVer();
								String url = versionModel.getUrl();
								String vcontent = versionModel.getVcontent();
								// If the version name cannot be read, it stays empty before the
								// comparison.
								String currentVersion = "";
								try {
									currentVersion = getActivity()
											.getPackageManager()
											.getPackageInfo(
													getActivity()
															.getPackageName(),
													0).versionName;
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
								// A result of zero or more counts as up to date. A negative one
								// passes the latest version, minimum version, notes and URL to
								// AppUtils.updateApk.
								int flag = AppUtils.compareVersion(currentVersion, latestVersion);
								if (flag >= 0) {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											getActivity());
									builder.setTitle("提示");
									builder.setMessage("已是最新版本！");
									builder.setPositiveButton("确定", null);
									builder.create().show();
								} else {
									AppUtils.updateApk(latestVersion, minVer, vcontent,
											getActivity(), url);
								}
							}
						} else if (analytic.getC() == 500) {
							Toast.makeText(
									getActivity(),
									getResources().getString(
											R.string.net_connect_error),
									Toast.LENGTH_SHORT).show();
						}
					}
				}, "json={\"data\":" + str + "}", sharedPreferences, "1",
				true);
	}

	/**
	 * 退出前的提示对话框
	 */
	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提示信息");
		// The count comes from the list field set just before, in the exit branch.
		builder.setMessage("您还有 " + list.size() + " 个未完成的任务," + "确定要中断下载退出程序吗？");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// Not cancelable, so the user must pick yes or no.
		builder.setCancelable(false);
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearInfos();
				stopAndFinish();
			}
		});
		builder.setNegativeButton("否", null);
		builder.create().show();
	}

	/**
	 * 清空信息
	 */
	private void clearInfos() {
		// For each unfinished record, this cancels its notification, deletes its partial file and
		// drops its database rows. It relies on list having been filled by the exit item.
		for (Map<String, String> map : list) {
			// 取消通知
			nm.cancel(Integer.parseInt(map.get("id")));
			// 删除未完成的下载文件
			File file = new File(SDcardTools.getInstance().getLocalFile(
					map.get("apk_url")));
			if (file.exists()) {
				file.delete();
			}
			// 删除未下载完成的APP信息及下载记录
			if (!map.get("state").equals("compelete")) {
				// App and download rows are removed only for records not marked "compelete".
				dbService.deleteAppInfosByPackage(new Object[] {
						map.get("packagename") });
				dbService.deleteDownloadInfo(map.get("apk_url"));
			}
		}
	}

	/**
	 * 停止后台下载服务、退出应用
	 */
	private void stopAndFinish() {
		// The download service is stopped before the activities are closed, so no download keeps
		// running after the app exits.
		getActivity().stopService(
				new Intent(getActivity(), BreakDownloadService.class));
		MyApplication.getInstance().exitActivity();
	}

	/**
	 * 注册广播
	 */
	private void registerBroadcast() {
		// A name matching neither string registers no receivers, and onDestroy then unregisters
		// nothing.
		if (name.equals(getResources().getString(R.string.app_name))) {
			registerWpBroadcast();
		} else if (name.equals(getResources().getString(R.string.market_name))) {
			registerGameBroadcast();
		}
	}
	
	/**
	 * 注册微品段子相关广播
	 */
	private void registerWpBroadcast(){
		// 注册微品段子登录成功广播接收器，以设置登录信息
		wpLoginReceiver = new MyWpLoginReceiver();
		// Login and logoff broadcasts for the main app drive setLoginInfo and setLogoffInfo.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Const.ACTION_WEIBO_LOGIN_WUPIN);
		getActivity().registerReceiver(wpLoginReceiver, filter);
		// 注册广播以接收当前界面名称
		wpMarketReceiver = new MyWpMarketReceiver();
		IntentFilter wpFilter = new IntentFilter(
				Const.ACTION_CHANGE_TO_WUPIN);
		getActivity().registerReceiver(wpMarketReceiver, wpFilter);
	}
	
	/**
	 * 注册游戏市场相关广播
	 */
	private void registerGameBroadcast(){
		// 注册广播以登录
		gameLoginReceiver = new MyGameLoginReceiver();
		// Same pairing for the game market: one receiver for login state and one for the screen
		// name.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Const.ACTION_WEIBO_LOGIN_GAMEMARKET);
		getActivity().registerReceiver(gameLoginReceiver, filter);
		// 注册广播以接收主Activity的currentName
		gameMarketReceiver = new MyGameMarketReceiver();
		IntentFilter marketFilter = new IntentFilter(
				Const.ACTION_CHANGE_TO_GAMEMARKET);
		getActivity().registerReceiver(gameMarketReceiver,
				marketFilter);
	}

	@Override
	public void onDestroy() {
		// The same name test as registerBroadcast, so only the receivers that were registered get
		// unregistered. The null checks guard the case where registration did not happen.
		if (name.equals(getResources().getString(
				R.string.app_name))) {
			if (wpLoginReceiver != null) {
				getActivity().unregisterReceiver(wpLoginReceiver);
			}
			if (wpMarketReceiver != null) {
				getActivity().unregisterReceiver(wpMarketReceiver);
			}
		}
		if (name.equals(getResources().getString(R.string.market_name))) {
			if (gameLoginReceiver != null) {
				getActivity().unregisterReceiver(gameLoginReceiver);
			}
			if (gameMarketReceiver != null) {
				getActivity().unregisterReceiver(gameMarketReceiver);
			}
		}
		// The receivers are unregistered before the fragment's own teardown runs.
		super.onDestroy();
	}

}
