/*
 * A full-screen share popup that lists ShareSDK platforms in a grid and shares either a post or a
 * promotional message. Tapping an item maps its grid position to a platform name. shareToPlatform
 * then takes its content from the PostInfoModel given to setInfoModel, or from fixed promotional
 * text when isShareApp is set. It builds Platform.ShareParams and calls share with this popup as
 * the listener. ShareSDK callbacks are passed on as MSG_ACTION_CCALLBACK messages through
 * UIHandler, and handleMessage logs analytics events and updates a single status-bar notification
 * that is replaced or cancelled by notificationId. The extension field is shared state:
 * getImagePath writes it, and the share builders read it right after calling it.
 */
package com.example.wondershare.view;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.example.wondershare.R;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.utils.Const;
import com.example.wondershare.utils.FileUtils;
import com.example.wondershare.utils.MD5Utils;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharePopupWindow extends PopupWindow implements
		PlatformActionListener, Handler.Callback {

	private static final int MSG_TOAST = 1;
	/**
	 * Message code for platform callbacks: arg1 is 1 for complete, 2 for error and 3 for cancel,
	 * arg2 carries the action and obj the Platform.
	 */
	private static final int MSG_ACTION_CCALLBACK = 2;
	private static final int MSG_CANCEL_NOTIFY = 3;
	/**
	 * When true, the share URL comes from SharePrefUtils and the image from the bundled poster
	 * asset, not from the post.
	 */
	private boolean isShareApp = false; // 是否推广分享
	/**
	 * Extension, dot included, of the image last resolved by getImagePath, for example ".gif".
	 * shareToWechat and shareToWeibo check it right after calling getImagePath.
	 */
	private String extension = "";

	private Context context;
	private PlatformAdapter adapter;
	/**
	 * platforms and menu_items are parallel arrays: getData reads menu_items at each platforms
	 * index, so the platform list must have no more entries than the six labels and must be in the
	 * same order.
	 */
	private Platform[] platforms;
	private String[] menu_items;
	private View shareView;
	private LinearLayout llBody;
	private PostInfoModel infoModel;
	/**
	 * One fixed id, so each new notification replaces the previous one and a cancel removes
	 * whichever is showing.
	 */
	private final int notificationId = 165191050;
	private Animation animationIn;

	/**
	 * Sized FILL_PARENT with a transparent background, so the whole screen receives touches and
	 * only the body panel is visible.
	 */
	public SharePopupWindow(Activity context, boolean isShareApp) {
		super(context);

		this.context = context;
		this.isShareApp = isShareApp;

		LayoutInflater inflater = LayoutInflater.from(context);
		shareView = inflater.inflate(R.layout.window_share, null);

		// Must run after shareView is inflated, because it looks up the grid inside it.
		initPlatforms();

		Button btnCancel = (Button) shareView.findViewById(R.id.btn_share_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		setContentView(shareView);
		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		setFocusable(true);

		setAnimationStyle(R.style.HalfAlphaAnimation);
		llBody = (LinearLayout) shareView.findViewById(R.id.ll_share_body);
		animationIn = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);

		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		setBackgroundDrawable(dw);

		// Touches not consumed by child views reach here; an ACTION_UP above the top of the body
		// panel dismisses the popup. For example, with the body top at 800, a release at y=300
		// closes it. Returning true consumes every touch that reaches the root.
		shareView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int height = shareView.findViewById(R.id.ll_share_body).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
	}

	/**
	 * Only calls super, so shareView, adapter and llBody stay null; refreshData and startAnimation
	 * need the Activity constructor.
	 */
	public SharePopupWindow(Context context) {
		super(context);
	}

	/**
	 * One map per platform, holding the logo resource name and the label at the same index;
	 * PlatformAdapter reads both keys.
	 */
	private List<Map<String, String>> getData() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < platforms.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("logoRes", getLogoRes(platforms[i]));
			map.put("name", menu_items[i]);
			list.add(map);
		}
		return list;
	}

	/**
	 * For a post, two local candidates are built from the name returned by Util.getImageName with
	 * its first character dropped. If that name is "abc.jpg", path1 is postpic/abc and path2 is
	 * postpic/abc.jpg. The first one that getBitmapFromSdcard accepts is returned, else "". In
	 * share-app mode httpPath is ignored and the poster asset is used.
	 */
	private String getImagePath(String httpPath) {
		String result = "";
		if (isShareApp) {
			result = loadAppImage();
		} else {
			String imageName = Util.getInstance().getImageName(httpPath).substring(1);
			extension = httpPath.substring(httpPath.lastIndexOf("."));
			String sdPath = Util.getInstance().getExtPath() + "/WonderShare/postpic/";
			String path1 = sdPath + imageName.substring(0, imageName.lastIndexOf("."));
			String path2 = sdPath + imageName;

			if (Util.getInstance().getBitmapFromSdcard(path1)) {
				result = path1;
			} else if (Util.getInstance().getBitmapFromSdcard(path2)) {
				result = path2;
			} else {
				result = "";
			}
		}
		return result;
	}

	/** 获得平台Logo图标名称 */
	private String getLogoRes(Platform platform) {
		// Builds "share_" plus the lowercased platform name plus "_light" or "_dark". The suffix
		// later decides whether the grid item is enabled.
		String name = platform.getName();
		String resName = "share_" + name.toLowerCase();

		String userId = platform.getDb().getUserId();
		String appendStr = "_light";
		// The weibo platforms show dark while no user id is stored for them; the WeChat platforms
		// show dark when isValid is false.
		if (name.equals(SinaWeibo.NAME) && userId.equals("")
				|| name.equals(TencentWeibo.NAME) && userId.equals("")) {
			appendStr = "_dark";
		}

		if ((name.equals(Wechat.NAME) || name.equals(WechatMoments.NAME))
				&& !platform.isValid()) {
			appendStr = "_dark";
		}
		resName += appendStr;
		return resName;
	}

	/** 获得平台的中文名称 */
	private String getPlatName_CN(String name) {
		// Maps the six supported platform names to their localized string resources.
		int resId = 0;
		if (name.equals(SinaWeibo.NAME)) {
			resId = R.string.sina_weibo;
		} else if (name.equals(TencentWeibo.NAME)) {
			resId = R.string.tencent_weibo;
		} else if (name.equals(Wechat.NAME)) {
			resId = R.string.wechat;
		} else if (name.equals(WechatMoments.NAME)) {
			resId = R.string.wechat_moments;
		} else if (name.equals(ShortMessage.NAME)) {
			resId = R.string.short_message;
		} else if (name.equals(Email.NAME)) {
			resId = R.string.email;
		}
		Resources res = context.getResources();
		return res.getString(resId);
	}

	/**
	 * Returns "" for SMS and email, so handleMessage logs no finish event for them.
	 */
	private String getShareFinishEvent(String platformName) {
		String event = "";
		if (platformName.equals(SinaWeibo.NAME)) {
			event = Const.YMEVENT_SHARE_WEIBO_FINISH;
		} else if (platformName.equals(TencentWeibo.NAME)) {
			event = Const.YMEVENT_SHARE_TENCENT_FINISH;
		} else if (platformName.equals(Wechat.NAME)) {
			event = Const.YMEVENT_SHARE_WEIXIN_FINISH;
		} else if (platformName.equals(WechatMoments.NAME)) {
			event = Const.YMEVENT_SHARE_WEIXINPENGYOUQUAN_FINISH;
		}
		return event;
	}

	/** 获得分享的URL */
	private String getShareUrl(String pId) {
		// In share-app mode this is the stored promotional URL whatever pId is; otherwise it is
		// built from pId and the stored user id, and it stays "" when pId is null or empty.
		// Callers append it directly to the text.
		String url = "";
		if (isShareApp) {
			url = SharePrefUtils.readGeneralizePackageUrl(context);
		} else {
			if (pId != null && !pId.equals("")) {
				String uId = String.valueOf(SharePrefUtils.readUserId(context));
				url = "http://share.example/Fenxiang/index.html?pid=" + pId
						+ "&uid=" + uId;
			}
		}
		return url;
	}

	private void initPlatforms() {
		GridView gridView = (GridView) shareView.findViewById(R.id.gridView_share);

		menu_items = new String[] {"新浪微博", "腾讯微博", "微信", "朋友圈", "短信", "邮件"};
		// The order of this list must match both menu_items and the position switch in
		// OnShareItemClickListener.
		platforms = ShareSDK.getPlatformList(context);
		adapter = new PlatformAdapter();
		adapter.bindData(getData());

		gridView.setAdapter(adapter);
	}

	/**
	 * Copies the bundled poster to external storage under a name derived from the asset stream by
	 * MD5Utils.streamToMD5, and returns that path. It returns "" if opening or copying throws
	 * IOException. extension is set to ".png" first so the GIF checks see the right type.
	 */
	private String loadAppImage() {
		String result = "";
		InputStream is = null;
		try {
			extension = ".png";
			String assetsPath = "images/img_poster" + extension;
			is = context.getAssets().open(assetsPath);
			String name = MD5Utils.streamToMD5(is);
			result = Util.getInstance().getExtPath() + "/WonderShare/images/" + name;
			FileUtils.copyAssets(context, assetsPath, result);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/** 分享到短信或邮件 */
	private void shareToShortMessageAndEmail(String pId, String details,
			String pic, String platformName) {
		// Text is the details followed directly by the share URL; no recipient is preset.
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setAddress("");
		sp.setTitle(context.getString(R.string.app_name));
		sp.setText(details + getShareUrl(pId));

		if (!pic.equals("")) {
			String picPath = getImagePath(pic);
			// Only email gets an image, and only when a local file was found; SMS is sent as text.
			if (!picPath.equals("") && platformName.equals(Email.NAME)) {
				sp.setImagePath(picPath);
			}
		}

		Platform smsOrMail = ShareSDK.getPlatform(platformName);
		smsOrMail.setPlatformActionListener(this); // 设置分享事件回调
		smsOrMail.share(sp);
	}

	/** 分享到微信和朋友圈 */
	private void shareToWechat(String pId, String details, String pic,
			String platformName) {
		// Shared as a web page whose link is the share URL. A local image is preferred, and the
		// remote URL is used when no local copy exists.
		Platform.ShareParams sp = new Platform.ShareParams();

		if (!pic.equals("")) {
			String picPath = getImagePath(pic);

			// gif图片不附带图片
			if (!extension.equals(".gif")) {
				if (!picPath.equals("")) {
					// 使用本地图片
					sp.setImagePath(picPath);
				} else {
					sp.setImageUrl(pic);
				}
			}
		}
		sp.setTitle(context.getResources().getString(R.string.app_name));
		sp.setUrl(getShareUrl(pId));
		sp.setText(details);
		sp.setShareType(Platform.SHARE_WEBPAGE);

		Platform wechatOrMoments = ShareSDK.getPlatform(platformName);
		wechatOrMoments.setPlatformActionListener(this); // 设置分享事件回调
		wechatOrMoments.share(sp);
	}

	/** 分享到微博 */
	private void shareToWeibo(String pId, String details, String pic,
			String platformName) {
		Platform.ShareParams sp = new Platform.ShareParams();
		int type = Platform.SHARE_TEXT;

		// Long text is cut before the URL is appended: 200 characters of details become the first
		// 116 plus "...", 119 in all.
		if (details.length() > 117) {
			details = details.substring(0, 116) + "...";
		}
		sp.setText(details + getShareUrl(pId));

		if (!pic.equals("")) {
			String picPath = getImagePath(pic);
			if (!picPath.equals("")) {
				sp.setImagePath(picPath);
			} else {
				sp.setImageUrl(pic);
			}
			// With a picture the share is an image, or an emoji when the picture is a GIF; without
			// one it stays plain text.
			type = Platform.SHARE_IMAGE;

			// gif图片按表情分享
			if (extension.equals(".gif")) {
				type = Platform.SHARE_EMOJI;
			}
		}
		sp.setShareType(type);

		Platform weibo = ShareSDK.getPlatform(platformName);
		weibo.setPlatformActionListener(this); // 设置分享事件回调
		weibo.share(sp);
	}

	/** 分享已完成或失败时在状态栏中给予提示 */
	private void showNotification(long cancelTime, String msg) {
		// cancelTime < 0 only clears the current notification, 0 shows one that stays until
		// replaced or cancelled, and a positive value schedules MSG_CANCEL_NOTIFY after that many
		// milliseconds. Any exception is printed and swallowed.
		try {
			Context appContext = context;
			NotificationManager nm = (NotificationManager) appContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancelling first lets a negative cancelTime act as a pure clear, and it makes the
			// new notification a replacement.
			nm.cancel(notificationId);

			if (cancelTime < 0) {
				return;
			}

			Notification notification = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.icon_36)
					.setLargeIcon(
							BitmapFactory.decodeResource(context.getResources(),
									R.drawable.icon_72))
					.setTicker(msg)
					.setContentTitle(context.getResources().getString(R.string.app_name))
					.setContentText(msg)
					.build();
			// FLAG_NO_CLEAR stops the user from swiping it away, so it is removed only through the
			// cancel calls here.
			notification.flags = Notification.FLAG_NO_CLEAR;
			nm.notify(notificationId, notification);

			if (cancelTime > 0) {
				Message msg1 = new Message();
				msg1.what = MSG_CANCEL_NOTIFY;
				msg1.obj = nm;
				UIHandler.sendMessageDelayed(msg1, cancelTime, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 分享平台列表的适配器 */
	private class PlatformAdapter extends BaseAdapter {

		/**
		 * Must be set through bindData before the grid queries getCount; initPlatforms does this
		 * before setAdapter.
		 */
		private List<Map<String, String>> list;

		public void bindData(List<Map<String, String>> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout llyt;
			// The item's LinearLayout is cached in the tag; child 0 is expected to be the
			// ImageView and child 1 the TextView.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.window_share_item, parent, false);
				llyt = (LinearLayout) convertView.findViewById(R.id.ll_share_item);
				convertView.setTag(llyt);
			} else {
				llyt = (LinearLayout) convertView.getTag();
			}

			int logoId = 0;
			String logoName = list.get(position).get("logoRes");
			logoId = cn.sharesdk.framework.utils.R.getBitmapRes(context, logoName);
			((ImageView) llyt.getChildAt(0)).setImageResource(logoId);

			((TextView) llyt.getChildAt(1)).setText(list.get(position).get("name").toString());
			// The text after the last underscore decides the state. A "light" item is enabled; a
			// "dark" one gets grey text and is disabled, which stops its clicks.
			String suffix = logoName.substring(logoName.lastIndexOf("_") + 1);
			if (suffix.equals("light")) {
				((TextView) llyt.getChildAt(1)).setTextColor(context.getResources().getColor(R.color.share_text_color));
				llyt.setEnabled(true);
			} else {
				((TextView) llyt.getChildAt(1)).setTextColor(context.getResources().getColor(R.color.share_disable_text_color));
				llyt.setEnabled(false);
			}

			// 按下时切换平台图标
			String platName = logoName.split("_")[1];
			llyt.setOnTouchListener(new OnLogoTouchListener(platName));
			llyt.setOnClickListener(new OnShareItemClickListener(position));

			return convertView;
		}
	}

	/** 分享到不同平台的事件 */
	private class OnShareItemClickListener implements View.OnClickListener {
		/**
		 * Grid position, mapped to a platform name in onClick using the same fixed order as
		 * menu_items.
		 */
		private int position;

		public OnShareItemClickListener(int position) {
			this.position = position;
		}

		public void onClick(View v) {
			if (isShareApp) {
				MobclickAgent.onEvent(context.getApplicationContext(), Const.YMEVENT_SHARE_IN_GENERALIZE_TRY);
			}

			String platformName = "";
			switch (position) {
			case 0: // 新浪微博
				platformName = SinaWeibo.NAME;
				if (!isShareApp) {
					MobclickAgent.onEvent(context.getApplicationContext(), Const.YMEVENT_SHARE_WEIBO_TRY);
				}
				break;
			case 1: // 腾讯微博
				platformName = TencentWeibo.NAME;
				if (!isShareApp) {
					MobclickAgent.onEvent(context.getApplicationContext(), Const.YMEVENT_SHARE_TENCENT_TRY);
				}
				break;
			case 2: // 微信
				platformName = Wechat.NAME;
				if (!isShareApp) {
					MobclickAgent.onEvent(context.getApplicationContext(), Const.YMEVENT_SHARE_WEIXIN_TRY);
				}
				break;
			case 3: // 朋友圈
				platformName = WechatMoments.NAME;
				if (!isShareApp) {
					MobclickAgent.onEvent(context.getApplicationContext(), Const.YMEVENT_SHARE_WEIXINPENGYOUQUAN_TRY);
				}
				break;
			case 4: // 短信
				platformName = ShortMessage.NAME;
				break;
			case 5: // 邮件
				platformName = Email.NAME;
				break;
			default:
				break;
			}

			shareToPlatform(platformName); // 处理点击事件
			// The popup closes right after the share is started; results arrive later through the
			// callbacks.
			dismiss();
		}
	}

	/** 分享到不同平台的函数 */
	private void shareToPlatform(final String platformName) {
		// The post model wins when set, and a literal "null" picture counts as no picture. In
		// share-app mode with no model, pic is a non-empty placeholder so the image branches run
		// and getImagePath loads the poster. If neither applies, every field stays empty.
		String details = "";
		String pic = "";
		String pId = "";

		if (infoModel != null) {
			pId = infoModel.getId();
			details = infoModel.getPdetails();
			pic = infoModel.getPic();
			if (pic == null || pic.equals("null")) {
				pic = "";
			}
		} else if (isShareApp) {
			pic = "appImage";
			Resources resource = context.getResources();
			details = "我正在使用【"
					+ resource.getString(R.string.app_name)
					+ "】 - 让你从此告别讲笑话而冷场的尴尬，成为活跃气氛的笑话高手！还有更多爆笑图片、雷人囧事、恶搞网文、奇闻趣事……戳爆你的笑点！而且还能赚得真金白银，快来试试吧！";
		}

		// SMS starts without a notice; email, weibo and WeChat show a "preparing" notice with
		// cancelTime 0 that stays until a callback replaces or clears it.
		String notice = "";
		if (platformName.equals(ShortMessage.NAME)) {
			shareToShortMessageAndEmail(pId, details, pic, platformName);
		} else if (platformName.equals(Email.NAME)) {
			shareToShortMessageAndEmail(pId, details, pic, platformName);
			notice += "正在准备通过" + getPlatName_CN(platformName) + "分享";
			showNotification(0, notice + "...");
		} else {
			if (platformName.equals(SinaWeibo.NAME)
					|| platformName.equals(TencentWeibo.NAME)) {
				shareToWeibo(pId, details, pic, platformName);
				notice = "正在分享到" + getPlatName_CN(platformName);
			}

			if (platformName.equals(Wechat.NAME)
					|| platformName.equals(WechatMoments.NAME)) {
				shareToWechat(pId, details, pic, platformName);
				notice = "正在准备分享到" + getPlatName_CN(platformName);
			}

			showNotification(0, notice + "...");
		}
	}

	/** 平台图标按下时的效果 */
	private class OnLogoTouchListener implements View.OnTouchListener {

		/**
		 * Both drawables are resolved once per bind. Release always restores the "_light" variant,
		 * which matches the enabled items.
		 */
		private int logoPressedId = 0;
		private int logoNormalId = 0;

		public OnLogoTouchListener(String platName) {
			String resName = "share_" + platName.toLowerCase();
			logoPressedId = cn.sharesdk.framework.utils.R.getBitmapRes(context, resName + "_pressed");

			resName += "_light";
			logoNormalId = cn.sharesdk.framework.utils.R.getBitmapRes(context, resName);
		}

		public boolean onTouch(View v, MotionEvent event) {
			if (v instanceof LinearLayout) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_HOVER_ENTER:
					((ImageView) ((LinearLayout) v).getChildAt(0))
							.setImageResource(logoPressedId);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_HOVER_EXIT:
					((ImageView) ((LinearLayout) v).getChildAt(0))
							.setImageResource(logoNormalId);
					break;
				}
			}

			// Returning false leaves the event to the view, so its click listener still fires.
			return false;
		}
	}


	/**
	 * Each callback only packs its outcome into a message and posts it through UIHandler to this
	 * handler, so analytics and notifications run in handleMessage.
	 */
	@Override
	public void onCancel(Platform platform, int action) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	/**
	 * Dispatches on what, and for callbacks on arg1. It returns false in every case.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_TOAST: {
			String text = String.valueOf(msg.obj);
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_ACTION_CCALLBACK: {
			String name = ((Platform) msg.obj).getName();
			switch (msg.arg1) {
			case 1: {
				if (isShareApp) {
					MobclickAgent.onEvent(context.getApplicationContext(),
							Const.YMEVENT_SHARE_IN_GENERALIZE_FINISH);
				} else {
					String event = getShareFinishEvent(name);
					if (!event.equals("")) {
						MobclickAgent.onEvent(
								context.getApplicationContext(), event);
					}
				}

				// A weibo completion shows its message and removes it after 2000 ms. For other
				// platforms -1 only clears the "preparing" notice: a WeChat completion cancels the
				// notification and shows no completion text.
				long time;
				if (name.equals(SinaWeibo.NAME)
						|| name.equals(TencentWeibo.NAME)) {
					time = 2000;
				} else {
					time = -1;
				}
				showNotification(time, getPlatName_CN(name)
						+ context.getResources().getString(R.string.share_completed));
			}
				break;
			case 2: {
				// Failures show the raw platform name rather than the localized one, and the
				// message is removed after 2000 ms.
				showNotification(2000, name
						+ context.getResources().getString(R.string.share_failed));
			}
				break;
			case 3: {
				showNotification(2000, "取消" + getPlatName_CN(name) + "分享");
			}
				break;
			}
		}
			break;
		case MSG_CANCEL_NOTIFY: {
			// The NotificationManager was passed in obj by showNotification when it scheduled this
			// cancel.
			NotificationManager nm = (NotificationManager) msg.obj;
			if (nm != null) {
				nm.cancel(notificationId);
			}
		}
			break;
		}
		return false;
	}

	/**
	 * Rebuilds the maps so the light or dark logos reflect the current authorization state, then
	 * redraws the grid.
	 */
	public void refreshData() {
		adapter.bindData(getData());
		adapter.notifyDataSetChanged();
	}

	/**
	 * Must be called before an item is tapped for the post's text, picture and id to be shared.
	 */
	public void setInfoModel(PostInfoModel infoModel) {
		this.infoModel = infoModel;
	}

	/**
	 * Runs the slide-in animation on the body panel; it is separate from showing the popup.
	 */
	public void startAnimation() {
		llBody.startAnimation(animationIn);
	}

}
