/*
 * Shows one post that a push notification points at, chosen by the `type` and `pid` extras of the
 * launching intent. Types above 5 get a low-version panel whose button runs an update check. Any
 * other type requests the post through `TaskCore` and renders it. The request callback stores the
 * first returned post in `infoModel`, which `changeViewByType`, `resetDefaultContent`,
 * `downloadPicture` and the click listeners all read. `onNewIntent` reruns the same path with new
 * extras, and leaving goes through `returnToMain`, which may open the main screen.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.model.VersionModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.AppUtils;
import com.example.wondershare.utils.Const;
import com.example.wondershare.utils.DensityUtils;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class DetailActivity extends Activity{

	/**
	 * Read from the intent with a default of -1. Values 0 to 5 pick a layout in
	 * `changeViewByType`, and values above 5 show the low-version panel instead of loading
	 * anything.
	 */
	private int type = -1;
	/**
	 * Stays null until a successful request callback assigns it, and each later success replaces
	 * it.
	 */
	private PostInfoModel infoModel;
	private String pid = "";
	private Utils utils;
	
	private LinearLayout ll_detail,ll_detailContent;
	private RelativeLayout rl_loading,rl_lowVersion,rl_net_status;
	private GifImageView giv_head,giv_picture;
	private FrameLayout fl_imageView;
	private ImageDownloader mDownloader;
	private TextView tv_title,tv_userName,tv_content;
	private ImageView iv_gifIcon,loadingCircleView,iv_loadingAnim;
	private Button btn_download;
	private ProgressDialog updateDialog;
	private AnimationDrawable animation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// `requestWindowFeature` has to run before `setContentView`, or Android throws when the
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.jpush_detail);
		// Registers with the application so that `returnToMain` can later ask whether another
		// activity is still current.
		MyApplication.getInstance().addActivity(this);
		initTitleView();
		initWidgets();
		utils = Utils.getInstance();
		mDownloader = new ImageDownloader();
		// Runs last because it can start a request and image downloads right away, which need
		// `utils` and `mDownloader` to be assigned first.
		receiverJPushMessage();
	}
	
	//标题栏
	private void initTitleView() {
		tv_title = (TextView)findViewById(R.id.tv_title_text);
		tv_title.setPadding(0, 0, 0, 0);
		ImageView iv_left = (ImageView)findViewById(R.id.iv_title_left);
		iv_left.setImageResource(R.drawable.img_goback_normal);
		iv_left.setVisibility(View.VISIBLE);
		iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToMain();
			}
		});
		((ImageView)findViewById(R.id.iv_title_right)).setVisibility(View.GONE);
	}
	
	//初始化控件
	private void initWidgets() {
		rl_loading = (RelativeLayout)findViewById(R.id.rl_loading);
		iv_loadingAnim = (ImageView)findViewById(R.id.iv_loadingAnim);
		// The loading frame animation is the image's background drawable; `requestDetailData`
		// starts it and the request callback stops it.
		animation = (AnimationDrawable) iv_loadingAnim.getBackground();
		rl_lowVersion = (RelativeLayout)findViewById(R.id.rl_lowVersion);
		ll_detail = (LinearLayout)findViewById(R.id.ll_detail);
		ll_detailContent = (LinearLayout)findViewById(R.id.ll_detailContent);
		rl_net_status = (RelativeLayout)findViewById(R.id.rl_net_status);
		// Tapping the network-status panel retries the request.
		rl_net_status.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestDetailData();
			}
		});
		giv_head = (GifImageView)findViewById(R.id.imageView_head);
		tv_userName = (TextView)findViewById(R.id.textView_name);
		tv_content = (TextView)findViewById(R.id.textView_content);
		fl_imageView = (FrameLayout)findViewById(R.id.fl_imageView);
		giv_picture = (GifImageView)findViewById(R.id.gifimageview);
		iv_gifIcon = (ImageView)findViewById(R.id.imageView_gif);
		loadingCircleView = (ImageView)findViewById(R.id.loadingCircleView);
		btn_download = (Button)findViewById(R.id.btn_download);
	}
	
	//根据获取的jpush消息内容设置页面内容
	private void receiverJPushMessage() {
		// Read through `getIntent`, which `onNewIntent` replaces, so a second push that reuses
		// this activity renders the new post.
		type = getIntent().getIntExtra("type", -1);
		pid = getIntent().getStringExtra("pid");
		resetContentView();
	}

	//获取数据
	private void requestDetailData() {
		// Builds a one-element array such as `[{"ino":19,"pid":"42"}]`, which is sent as
		// `json={"data":[...]}`.
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonpObject = new JSONObject();
		try {
			jsonpObject.put("ino", 19);
			jsonpObject.put("pid", pid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonArray.put(jsonpObject);
		String strArray = jsonArray.toString();
		SharedPreferences sp = utils.getSharedPreferences(DetailActivity.this);
		// The array always holds one entry, so only connectivity decides; offline, a retry tap
		// does nothing and the panel stays up.
		if(utils.isNetworkConnected(DetailActivity.this)&&jsonArray.length()>0){
			rl_net_status.setVisibility(View.GONE);
			rl_loading.setVisibility(View.VISIBLE);
			TaskCore.getInstance(DetailActivity.this).sendTasks(new TaskListener() {
				@Override
				public void onFinish_Task(BasicAnalytic result) {
					// Every result ends the loading panel; only a 200 result with at least one
					// post shows the content, the first post being the one shown.
					animation.stop();
					rl_loading.setVisibility(View.GONE);
					if(result.getC()==200&&((Analytic_Query)result).getList().size()>0){
						List<PostInfoModel> list = ((Analytic_Query)result).getList();
						infoModel = list.get(0);
						ll_detailContent.setVisibility(View.VISIBLE);
						changeViewByType();
					}else{
						// Takes the panel's first child as its icon and swaps in the
						// connection-error image, so a failed reply looks different from being
						// offline.
						ImageView errorIcon = (ImageView)rl_net_status.getChildAt(0);
						errorIcon.setImageResource(R.drawable.net_connect_error);
						rl_net_status.setVisibility(View.VISIBLE);
					}
				}
			}, "json=" + "{\"data\":"+strArray + "}", sp, "1", true);
			// Starts after `sendTasks` returns; the callback stops it whatever the outcome.
			animation.start();
		}
	}

	//根据返回类型设置页面显示内容
	private void resetContentView() {
		if(type>5){
			ll_detailContent.setVisibility(View.GONE);
			rl_loading.setVisibility(View.GONE);
			rl_lowVersion.setVisibility(View.VISIBLE);
			Button btn = (Button)findViewById(R.id.btn_checkUpdate);
			// The dialog must exist before the listener below can show it.
			initCheckUpdateDialog();
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					updateDialog.show();
					update();
				}
			});
		}else{
			// When offline, no request is made and the tap-to-retry panel is shown instead.
			if(!utils.isNetworkConnected(DetailActivity.this)){
				rl_loading.setVisibility(View.GONE);
				rl_net_status.setVisibility(View.VISIBLE);
			}else{
				requestDetailData();
			}
		}
	}

	//不同页面的不同内容
	private void changeViewByType() {
		// Resets height, text, picture frame and download button first, so nothing from a
		// previously shown post stays visible.
		resetDefaultContent();
		String picUrl = infoModel.getPic();
		switch (type) {
		case 0:
			tv_title.setText("段子详情");
			MobclickAgent.onEvent(getApplicationContext(), Const.YMEVENT_JPUSH_MSG_CLICK);
			// A picture is shown only when the URL is non-null, non-empty and not the literal text
			// `null`.
			if(picUrl!=null&&!picUrl.equals("null")&&!picUrl.equals("")){
				fl_imageView.setVisibility(View.VISIBLE);
				downloadPicture();
				setPictureClickListener();
			}
			break;
		case 1:
			tv_title.setText("趣图详情");
			MobclickAgent.onEvent(getApplicationContext(), Const.YMEVENT_JPUSH_MSG_CLICK);
			if(picUrl!=null&&!picUrl.equals("null")&&!picUrl.equals("")){
				fl_imageView.setVisibility(View.VISIBLE);
				downloadPicture();
				setPictureClickListener();
			}
			break;
		case 2:
			tv_title.setText("应用详情");
			MobclickAgent.onEvent(getApplicationContext(), Const.YMEVENT_JPUSH_APP_CLICK);
			if(picUrl!=null&&!picUrl.equals("null")&&!picUrl.equals("")){
				fl_imageView.setVisibility(View.VISIBLE);
				downloadPicture();
				// For app posts, tapping the picture opens the post's link in the browser instead
				// of playing a GIF or enlarging the image.
				giv_picture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.getInstance().loadWebFromBrowser(infoModel.getPurl(), DetailActivity.this);
					}
				});
			}
			// Only this case shows the download button; `resetDetailHeight` reads its visibility
			// to size the page.
			btn_download.setVisibility(View.VISIBLE);
			btn_download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.getInstance().loadWebFromBrowser(infoModel.getPurl(), DetailActivity.this);
				}
			});
			break;
		case 3:
			tv_title.setText("广告详情");
			MobclickAgent.onEvent(getApplicationContext(), Const.YMEVENT_JPUSH_PROMOTION_CLICK);
			if(picUrl!=null&&!picUrl.equals("null")&&!picUrl.equals("")){
				fl_imageView.setVisibility(View.VISIBLE);
				downloadPicture();
				giv_picture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.getInstance().loadWebFromBrowser(infoModel.getPurl(), DetailActivity.this);
					}
				});
			}
			break;
		case 4:
			tv_title.setText("系统消息");
			MobclickAgent.onEvent(getApplicationContext(), Const.YMEVENT_JPUSH_MSG_CLICK);
			if(picUrl!=null&&!picUrl.equals("")&&!picUrl.equals("null")){
				fl_imageView.setVisibility(View.VISIBLE);
				downloadPicture();
				setPictureClickListener();
			}
			break;
		// This type never shows a picture, even when the post has one.
		case 5:
			tv_title.setText("游戏社区应用详情");
			MobclickAgent.onEvent(getApplicationContext(), Const.YMEVENT_JPUSH_MARKETSAPP_CLICK);
			break;

		// Negative types, including the -1 default, keep only the default content and leave the
		// title text unchanged.
		default:
			break;
		}
		// Registered after all visibility changes, so the next layout pass measures the final
		// content.
		resetDetailHeight();
	}

	//下载头像
	private void downloadHeadIcon() {
		giv_head.setTag(infoModel.getUpic());
		mDownloader.imageDownload(infoModel.getUpic(), giv_head,loadingCircleView,"/WonderShare/userpic/", DetailActivity.this, new OnImageDownload(){
			@Override
			public void onDownloadSucc(Bitmap bitmap,String path,
					String imageUrl, ImageView photo,byte[] buffer) {
				if(bitmap!=null){
					// A null bitmap leaves the avatar view as it was.
					giv_head.setImageBitmap(bitmap);
				}
			}
			@Override
			public void onLocalSucc(String path) {}
		});
	}
	
	 //配置图片
    private void downloadPicture() {
    	// The GIF badge stays hidden until a load confirms the picture is a GIF.
    	iv_gifIcon.setVisibility(View.GONE);
    	utils.setWidgetHeight(infoModel.getPicwidth(), infoModel.getPicheight(), giv_picture, DetailActivity.this);
    	giv_picture.setTag(infoModel.getPic());
		mDownloader.imageDownload(infoModel.getPic(), giv_picture,loadingCircleView,"/WonderShare/postpic/", DetailActivity.this, new OnImageDownload() {
			@Override
			public void onDownloadSucc(Bitmap bitmap,String path,String imageUrl, ImageView photo,byte[] buffer) {
				// An empty path means no image file, so `photo` is made visible; on the other
				// branches it is hidden once an image is set.
				if(path.equals("")){
					photo.setVisibility(View.VISIBLE);
				}else{
					if(infoModel.getPictype().equals("gif")&&infoModel.getPic()!=null){
						if(giv_picture!=null){
							try {
								if(buffer!=null){
									// Decodes from the in-memory bytes when the downloader
									// supplies them, and from the saved file otherwise.
									giv_picture.setImageDrawable(new GifDrawable(buffer));
								}else{
									giv_picture.setImageDrawable(new GifDrawable(path));
								}
								((GifDrawable)giv_picture.getDrawable()).stop();
								((GifDrawable)giv_picture.getDrawable()).seekTo(1);
								photo.setVisibility(View.GONE);
								iv_gifIcon.setVisibility(View.VISIBLE);
							} catch (IOException e) {
								e.printStackTrace();
								photo.setVisibility(View.GONE);
							}
						}
							
					}else{
						if((giv_picture!=null)&&(bitmap!=null)){
							giv_picture.setImageBitmap(bitmap);
							photo.setVisibility(View.GONE);
						}
					}
				}
				
			}
			@Override
			public void onLocalSucc(String path) {
				// For an image found locally, this only shows the GIF badge for GIF posts.
				if(infoModel.getPictype().equals("gif")){
					iv_gifIcon.setVisibility(View.VISIBLE);
				}
			}
		});
		
		
	}

	private void setPictureClickListener() {
		giv_picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on a GIF toggles playback; a tap on any other picture opens it in
				// `ImageActivity`.
				if(infoModel.getPictype().equals("gif")){
					GifImageView imageView = giv_picture;
					if(imageView.getDrawable() instanceof GifDrawable){
						// A running GIF is rewound to frame 1 and stopped, with the badge shown
						// again; a stopped one starts, and the badge becomes `INVISIBLE`, so it
						// keeps its space.
						if(((GifDrawable)imageView.getDrawable()).isRunning()){
							((GifDrawable)imageView.getDrawable()).reset();
							((GifDrawable)imageView.getDrawable()).stop();
							((GifDrawable)imageView.getDrawable()).seekTo(1);
							iv_gifIcon.setVisibility(View.VISIBLE);
						}else{
							((GifDrawable)imageView.getDrawable()).start();
							iv_gifIcon.setVisibility(View.INVISIBLE);
						}
					}
				}else{
					// The picture's path, height and width travel in a nested `Bundle` under the
					// extra `url`, with the keys `path`, `high` and `wide`.
					Intent intent = new Intent(DetailActivity.this,ImageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", infoModel.getPic());
					bundle.putInt("high", infoModel.getPicheight());
					bundle.putInt("wide", infoModel.getPicwidth());
					intent.putExtra("url", bundle);
					startActivity(intent);
				}
			}
		});
	}

	//根据内容确定页面布局
	private void resetDetailHeight() {
		ViewTreeObserver vto = ll_detail.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Reserves 113dp for the title area and another 60dp when the button shows. At a
				// density of 3.0 on a 1920px screen that is about 1920 - 339 - 180 = 1401px.
				int titleHeight = DensityUtils.dip2px(DetailActivity.this, 113.0F);
				int downloadHeight = 0;
				if(btn_download.getVisibility()==View.VISIBLE){
					downloadHeight = DensityUtils.dip2px(DetailActivity.this, 60.0F);
				}
				int height = (int)Utils.getInstance().getPhoneHeight(DetailActivity.this)-titleHeight-downloadHeight;
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)ll_detail.getLayoutParams();
				LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams)btn_download.getLayoutParams();
				// Content shorter than the space is stretched to fill it, with the button pinned
				// to the bottom; longer content wraps, and the button aligns left.
				if(ll_detail.getMeasuredHeight()<=height){
					layoutParams.height = height;
					buttonParams.gravity = Gravity.BOTTOM;
				}else{
					layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					buttonParams.gravity = Gravity.LEFT;
				}
				btn_download.setLayoutParams(buttonParams);
				ll_detail.setLayoutParams(layoutParams);
				// Removes itself after the first pass, so each call to `changeViewByType` adjusts
				// the layout once.
				ll_detail.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	//设置默认显示内容
	private void resetDefaultContent() {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)ll_detail.getLayoutParams();
		// The height goes back to `WRAP_CONTENT` so that `resetDetailHeight` measures the content
		// rather than a previous stretched height.
		layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		ll_detail.setLayoutParams(layoutParams);
		downloadHeadIcon();
		tv_userName.setText(infoModel.getUnickname());
		tv_content.setVisibility(View.GONE);
		fl_imageView.setVisibility(View.GONE);
		btn_download.setVisibility(View.GONE);
		String detailContent = infoModel.getPdetails();
		if(detailContent!=null&&!detailContent.equals("")){
			tv_content.setText(infoModel.getPdetails());
			tv_content.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// `returnToMain` finishes the activity, and the default back handling still runs
		// afterwards, its result being returned.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			returnToMain();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void returnToMain() {
		MyApplication.getInstance().removeActivity(DetailActivity.this);
		// After this activity is removed, `MainActivity` is started before finishing if the
		// application reports no current activity.
		if(MyApplication.getInstance().getCurrentActivity()==null){
			Intent intent = new Intent(DetailActivity.this,MainActivity.class);
			startActivity(intent);
		}
		finish();
	}
	
	private void initCheckUpdateDialog() {
		updateDialog = new ProgressDialog(this);
		updateDialog.setMessage("正在检查版本...");
		// Not cancelable by the user; only `update` and its callback close it.
		updateDialog.setCancelable(false);
	}
	
	//检查更新
	private void update() {
		// Offline, the dialog closes at once and a toast explains why.
		if(!Utils.getInstance().isNetworkConnected(this)){
			updateDialog.cancel();
			Toast.makeText(this, getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
		}else{
			JSONArray arrays = new JSONArray();
			JSONObject jsonObject = new JSONObject();

			SharedPreferences sp = Utils.getInstance().getSharedPreferences(this);

			try {
				// Sends `[{"ino":1,"ctype":1}]` wrapped as `json={"data":[...]}`.
				jsonObject.put("ino", 1);
				jsonObject.put("ctype", 1);
				arrays.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String strArray = arrays.toString();
			TaskListener listener = new TaskListener() {
				@Override
				public void onFinish_Task(BasicAnalytic result) {
					updateDialog.cancel();
					if(result.getC()==200){
						// Only task number 1 is handled; a 200 reply with any other task number
						// just closes the dialog.
						int taskNO = result.getTaskNO();
						switch (taskNO) {
						case 1:
							VersionModel versionModel = (VersionModel)((Analytic_Query)result).getObj();
							String latestVerString = versionModel.getVer();
							String minVerString = versionModel.getMinVer();
							String updateUrl = versionModel.getUrl();
							String versionIntro = versionModel.getVcontent();
							String vName = "";
							try {
								vName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							// Version names are compared part by part as numbers. If the package
							// lookup fails, vName stays "", which sorts below any non-empty latest
							// version, so the update path runs.
							if(AppUtils.compareVersion(vName, latestVerString)>=0){
								AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
								builder.setTitle("提示");
								builder.setMessage("已是最新版本！");
								builder.setPositiveButton("确定", null);
								builder.create().show();
							}else{
								// Hands the latest and minimum versions, the release notes and the
								// download URL to `AppUtils` for the update flow.
								AppUtils.updateApk(latestVerString, minVerString,versionIntro, DetailActivity.this,updateUrl);
							}
							break;
						}
					}else{
						Toast.makeText(DetailActivity.this, getResources().getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
					}
				}
			};
			TaskCore.getInstance(this).sendTasks(listener, "json=" + "{\"data\":" + strArray + "}", sp, "1", true);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// `setIntent` must come before `receiverJPushMessage`, which reads the extras through
		// `getIntent`.
		setIntent(intent);
		receiverJPushMessage();
		super.onNewIntent(intent);
	}
}
