/*
 * Lets the user write a post for one node, whose ptid and ptname come from the launching intent,
 * attach an optional picture, upload the post, and then share it to the bound weibo platforms.
 * onCreate runs the init steps in order and restores any draft. A picture comes from the camera or
 * gallery through onActivityResult and is copied or recompressed into a local folder under its MD5
 * name. publish sends task 15, and after a success share hands the post to the platforms, whose
 * callbacks reach handleMessage, which closes the screen. Leaving unposted text or a picture saves
 * it to or clears the "drafts" preferences.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.Const;
import com.example.wondershare.utils.FileUtils;
import com.example.wondershare.utils.MD5Utils;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.hs.networkkit.CoreUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Implements three callback roles. onClick serves the toolbar, the picture view and the platform
 * icons. The PlatformActionListener methods receive share results, and handleMessage receives
 * those results after they are forwarded through UIHandler.
 */
public class PublishActivity extends Activity implements View.OnClickListener, PlatformActionListener, Handler.Callback {  

	/**
	 * Camera output target, set by doTakePhoto and read back in onActivityResult. That works only
	 * within the same activity instance.
	 */
	private File mCurrentPhotoFile;

	/* 用来标识请求照相功能的activity */
	private static final int CAMERA_WITH_DATA = 3023;
	/* 用来标识请求gallery的activity */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;

	private TextView tvReturn, tvPost, tvTitle, tvContentLength, tvContentMaxSize;
	private ImageView ivLoading;
	private GifImageView ivTakepic;
	private EditText etPublishContent;
	private LinearLayout llShare;

	// 分享
	private List<Platform> platformList; //平台标识（新浪，腾讯）

	// 图片的md5命名
	private String md5Name = "";
	/**
	 * Dot-prefixed lower-case suffix such as ".jpg" or ".gif". It picks the compress format and
	 * the share type, and it is appended to md5Name to form the uploaded file name.
	 */
	private String extension = "";//图片的扩展名
	/**
	 * Set when checkDrafts finds saved text or a picture path. Leaving with nothing entered then
	 * clears the "drafts" store instead of just finishing.
	 */
	private boolean hasDrafts = false; 

	/**
	 * Picture path read from the draft; checkDrafts shows the picture only when this is non-empty.
	 */
	private String picUri = "";
	private String pid = "";
	private String ptid = "";//节点
	private String ptname = "";//节点的名称 gif，美图。。。
	/**
	 * True only after a picture was shown in ivTakepic from the camera, the gallery or a draft.
	 * Choosing delete in the picture dialog resets it.
	 */
	private boolean isImageSelected = false;
	private String imagePath = "";    //压缩后存在手机中的路径

	/**
	 * Upper bound on characters. It is shown beside the live count and enforced in publish, not by
	 * the EditText itself.
	 */
	private int publishLength = 500;

	/**
	 * Number of platform icons currently marked selected. It starts at the number of bound
	 * platforms, because every icon is built selected, and onClick moves it by one per toggle.
	 * onComplete also uses it as the number of successes to wait for.
	 */
	private int countOfSelectedPlatforms = 0;
	/**
	 * Incremented once per successful share callback and never reset, because the screen finishes
	 * after sharing.
	 */
	private int countOfShareSuccess = 0;
	/**
	 * What codes for messages that the share callbacks post to handleMessage.
	 */
	private static final int MSG_SHARE_ERROR = 31;
	private static final int MSG_SHARING = 32;
	private static final int MSG_SHARE_COMPLETE = 33;
	private static final int MSG_SHARE_CANCEL = 34;

	/**
	 * Second half of each platform icon's tag "<platformName>_<state>". share and onClick split
	 * the tag on "_" and read index 1.
	 */
	private static final String PLATFORM_SELECTED = "selected";
	private static final String PLATFORM_UNSELECTED = "unselected";

	
	//布局文件的初始化
	private void initPublishViews() {
		// Needs ptname from initVars and the views from initViews, so onCreate calls it after
		// both.
		tvTitle.setText("发表 - " + ptname);
		tvContentMaxSize.setText("/" + publishLength);

		// 段子不显示图片控件; hidden before checkDrafts, which then leaves a draft's picture out
		if (ptname.equals("段子")) {
			ivTakepic.setVisibility(View.GONE);
		}
		// 初始化草稿
		checkDrafts();
	}

	//初始化一些参数
	private void initVars() {
		// Both extras are read without a default. A launch without "ptname" leaves it null, and
		// the later ptname.equals calls would throw.
		Intent i = getIntent();
		ptname = i.getStringExtra("ptname");
		ptid = i.getStringExtra("ptid");


		// 初始化分享
		Platform[] platforms = ShareSDK.getPlatformList(this);
		// Keeps only platforms whose stored user id is non-empty, in ShareSDK's order.
		// createSharePlatformList and share both rely on this index order.
		platformList = new ArrayList<Platform>();
		for (Platform p : platforms) {
			String userId = p.getDb().getUserId();
			if (userId != null && !userId.equals("")) {
				platformList.add(p);//如果当前的平台有值（说明绑定了），则加进list中
			}
		}
	}

	//各个控件的初始化
	private void initViews() {
		tvReturn = (TextView) findViewById(R.id.tv_publish_return);
		tvPost = (TextView) findViewById(R.id.tv_publish_post);
		tvTitle = (TextView) findViewById(R.id.tv_publish_title);
		tvContentLength = (TextView) findViewById(R.id.tv_content_length);
		tvContentMaxSize = (TextView) findViewById(R.id.tv_content_maxSize);

		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		ivTakepic = (GifImageView) findViewById(R.id.iv_takepic);
		etPublishContent = (EditText) findViewById(R.id.et_publish_content);
		llShare = (LinearLayout) findViewById(R.id.ll_publish_share);

		etPublishContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the raw character count after each edit. Text past publishLength is still
				// accepted here and rejected only in publish.
				tvContentLength.setText(s.length() + "");
			}
		});

		ivTakepic.setOnClickListener(this);
		tvReturn.setOnClickListener(this);
		tvPost.setOnClickListener(this);
	}

	//创建分享平台的列表
	private void createSharePlatformList() {
		// Builds one icon per bound platform. Each icon is a 30 dp square logo inside a 35×30 dp
		// frame, with a 20 dp check mark at the bottom right. The three layout parameter objects
		// are shared by all icons.
		int len = platformList == null ? 0 : platformList.size();
		int width = cn.sharesdk.framework.utils.R.dipToPx(this, 35);
		int height = cn.sharesdk.framework.utils.R.dipToPx(this, 30);
		int logoWidth = cn.sharesdk.framework.utils.R.dipToPx(this, 20);
		int margin = cn.sharesdk.framework.utils.R.dipToPx(this, 9);

		// Sizes are converted from dp, so they scale with screen density. The 9 dp right margin
		// spaces the icons apart.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width,height);
		llp.gravity = Gravity.CENTER_VERTICAL;
		llp.setMargins(0, 0, margin, 0);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(height,height);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		RelativeLayout.LayoutParams rlsp = new RelativeLayout.LayoutParams(logoWidth, logoWidth);
		rlsp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlsp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		for (int i = 0; i < len; i++) {
			//外
			RelativeLayout rl = new RelativeLayout(this);
			rl.setLayoutParams(llp);

			//平台信息
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(rlp);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setImageBitmap(getPlatLogoLight(platformList.get(i).getName()));

			//选中标记
			ImageView ivs = new ImageView(this);
			ivs.setLayoutParams(rlsp);
			ivs.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			ivs.setImageResource(R.drawable.logo_selected);
			ivs.setVisibility(View.VISIBLE);
			// Every platform starts selected, so after this loop the count equals
			// platformList.size().
			countOfSelectedPlatforms++;

			rl.addView(iv);
			rl.addView(ivs);

			//设个tag标签   区分是新浪还是腾讯   已经是设置或没有设置
			rl.setTag(platformList.get(i).getName() + "_" + PLATFORM_SELECTED);
			// Taps reach this activity's onClick, which falls through its id switch to the
			// RelativeLayout branch and toggles the tag and the check mark.
			rl.setOnClickListener(this);

			// The icons are appended after whatever llShare already holds. The share and enable
			// loops count children from index 1, so they assume exactly one child comes before the
			// first icon.
			llShare.addView(rl);
		}
	}

	//选择照片
	private void showChoosePictureDialog(final List<String> choices) {
		// Item positions depend on the list size. With three items, onClick has inserted the
		// delete entry at index 0, so camera is 1 and gallery is 2. With two items, camera is 0
		// and gallery is 1.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setSingleChoiceItems(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, choices), -1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The size test is what tells the two layouts apart. Any reordering of the
						// list in onClick must be matched here.
						if (choices.size() >= 3) {
							switch (which) {
							case 0:
								// 三个子项的情况，点击删除图片
								ivTakepic.setImageResource(R.drawable.img_takepic);
								isImageSelected = false;
								break;
							case 1:
								// 打开相机
								doTakePhoto();
								break;
							case 2:
								// 打开相册
								doPickPhotoFromGallery();
								break;
							}
						} else {
							switch (which) {
							case 0:
								// 打开相机
								doTakePhoto();
								break;
							case 1:
								// 打开相册
								doPickPhotoFromGallery();
								break;
							}
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	//是否保存草稿
	private void judgeIsSaveDrafts() {
		// Trimmed, so text of only spaces counts as empty and is neither saved nor offered for
		// saving.
		final String content = etPublishContent.getText().toString().trim();
		// A visible picture view means a picture can be part of the draft. A node where the view
		// is hidden only counts text.
		if (ivTakepic.getVisibility() == View.VISIBLE) {
			if (!content.equals("") || isImageSelected) {
				showSaveDialog(content);
			} else {
				// With nothing to keep, an old draft that was restored into this screen and then
				// emptied is removed, so it is not offered again.
				if (hasDrafts) {
					getSharedPreferences("drafts", MODE_PRIVATE).edit()
					.clear().commit();
				}
				finish();
			}
		} else {
			if (!content.equals("")) {
				showSaveDialog(content);
			} else {
				if (hasDrafts) {
					getSharedPreferences("drafts", MODE_PRIVATE).edit()
					.clear().commit();
				}
				finish();
			}
		}
	}

	//点击发表之后执行的代码
	private void onPosting() {
		// Locks every input while the upload runs. onKeyDown reads tvReturn's enabled state to
		// swallow the back key in this period.
		ivLoading.setVisibility(View.VISIBLE);
		tvPost.setEnabled(false);
		tvReturn.setEnabled(false);
		ivTakepic.setEnabled(false);
		etPublishContent.setEnabled(false);
		if (llShare.getVisibility() == View.VISIBLE) {
			// Starts at 1, so the child before the platform icons is left as is and child i is
			// platform i-1.
			for (int i = 1; i < llShare.getChildCount(); i++) {
				llShare.getChildAt(i).setEnabled(false);
			}
		}
	}

	/**
	 * Only called on a failed upload. A successful one leaves the inputs locked until the screen
	 * finishes.
	 */
	private void onPostFinished() {
		ivLoading.setVisibility(View.GONE);
		tvPost.setEnabled(true);
		tvReturn.setEnabled(true);
		ivTakepic.setEnabled(true);
		etPublishContent.setEnabled(true);
		if (llShare.getVisibility() == View.VISIBLE) {
			for (int i = 1; i < llShare.getChildCount(); i++) {
				llShare.getChildAt(i).setEnabled(true);
			}
		}
	}

	//提交数据
	private void publish() {
		// Checked against the untrimmed text, so spaces count toward the limit.
		if (etPublishContent.getText().toString().length() > publishLength) {
			Toast.makeText(this, "文字的长度已经超过上限" + publishLength + "字，请修改发表内容", Toast.LENGTH_SHORT).show();
		} else if (ptname.equals("美图")&&!isImageSelected){
			Toast.makeText(this, "请选择发表的图片", Toast.LENGTH_SHORT).show();
		}else {
			// 开始提交数据
			onPosting();

			// Handed to TaskCore together with the request body; how it is used is up to that
			// class.
			SharedPreferences sp = getSharedPreferences("test", MODE_PRIVATE);

			JSONArray jsonArray = new JSONArray();
			JSONObject json = new JSONObject();
			try {
				// Task number 15 selects the post operation, and the reply handler only acts on
				// results carrying the same number.
				json.put("ino", 15);

				json.put("uid", Util.uid);
				json.put("pdetails", etPublishContent.getText().toString());
				json.put("ptid", ptid);
				// Sent even without a picture; then it is md5Name plus extension as they stand,
				// which may be empty.
				json.put("filename", md5Name + extension);

				// The file is attached only if the node shows pictures and one is selected. This
				// keeps a restored draft picture out of the 段子 node.
				if (ivTakepic.getVisibility() == View.VISIBLE && isImageSelected) {
					json.put("file", CoreUtil.getSDCardPath() + "/WonderShare/postpic/" + md5Name);
				}

				jsonArray.put(json);
				String content = jsonArray.toString();

				// The request body is the JSON array wrapped as json={"data":[...]}. The reply
				// comes back through onFinish_Task.
				TaskCore.getInstance(this).sendTasks(new TaskListener() {

					@Override
					public void onFinish_Task(BasicAnalytic result) {
						// Any code other than 200 unlocks the form and reports failure. A 200
						// reply with a different task number does nothing, so the form stays
						// locked.
						if (result.getC() == 200) {
							if (result.getTaskNO() == 15) {
								Analytic_Query analytic = (Analytic_Query) result;
								ArrayList<PostInfoModel> list = analytic
										.getList();
								// The first item's id is kept as the post id for the share
								// link built in shareToWeibo.
								pid = list.get(0).getId();
								// The draft is posted now, so it is not offered again.
								getSharedPreferences("drafts", MODE_PRIVATE).edit().clear().commit();

								ivLoading.setVisibility(View.GONE);
								Toast.makeText(PublishActivity.this, "发表成功，但需审核通过后才会显示你发表的内容",
										Toast.LENGTH_SHORT).show();
								MobclickAgent.onEvent(getApplicationContext(),Const.YMEVENT_PUBLISH_FINISH);

								// If the user deselected every platform, the screen closes right
								// after posting. Otherwise it stays open until a share callback
								// finishes it.
								if (countOfSelectedPlatforms <= 0) {
									finish();
								} else {
									share();
								}

							}
						} else {
							// Restores the inputs so the user can retry with the same text and
							// picture.
							onPostFinished();
							Toast.makeText(PublishActivity.this, "发表失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, "json={\"data\":" + content + "}", sp, "1", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Selection is read from the icon tags at share time, so toggles made before posting decide
	 * which platforms receive the post.
	 */
	private void share() {
		// 准备分享
		List<Platform> platforms = new ArrayList<Platform>();
		LinearLayout ll = llShare;
		for (int i = 1; i < ll.getChildCount(); i++) {
			View rl = ll.getChildAt(i);
			// Child i maps to platformList.get(i - 1); this relies on the single leading child
			// noted in createSharePlatformList.
			if (rl.getTag().toString().split("_")[1].equals(PLATFORM_SELECTED)) {
				platforms.add(platformList.get(i - 1));
			}
		}
		// MSG_SHARING makes handleMessage call onPosting again, keeping the form locked while the
		// platforms respond.
		shareToWeibo(platforms);
		UIHandler.sendEmptyMessage(MSG_SHARING, this);
	}

	/**
	 * 跳转到分享
	 * @param platforms 具体的平台（新浪。腾讯）
	 */
	public void shareToWeibo(List<Platform> platforms) {
		// One ShareParams object is built and reused for every selected platform, so all of them
		// receive identical text and image.
		Platform.ShareParams sp = new Platform.ShareParams();
		String text = etPublishContent.getText().toString();
		// Long text is cut to leave room for the link. For example, 200 characters become the
		// first 116 plus "...", which is 119 characters, and then the link follows.
		if (text.length() > 117) {
			text = text.substring(0, 116) + "...";
		}

		// The link carries pid, the id returned by the upload, and the stored user id. It must
		// therefore be built only after publish has set pid.
		String href = "http://share.example/Fenxiang/index.html" + "?pid="
				+ pid
				+ "&uid="
				+ SharePrefUtils.readUserId(this);
		String content = text + href;
		sp.setText(content);

		int type = Platform.SHARE_TEXT;
		// The image path comes from ivTakepic's tag, the local copy written by onActivityResult or
		// restored by checkDrafts. A GIF is shared as an emoji type and any other picture as an
		// image.
		if (isImageSelected) {
			sp.setImagePath(ivTakepic.getTag().toString());
			type = extension.equals(".gif") ? Platform.SHARE_EMOJI : Platform.SHARE_IMAGE;
		}
		sp.setShareType(type);

		// Each platform is fetched again by name from ShareSDK before sharing, and this activity
		// becomes its listener.
		for (Platform p : platforms) {
			Platform pf = ShareSDK.getPlatform(p.getName());
			pf.setPlatformActionListener(this);
			pf.share(sp);
		}
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		// Only share actions are counted. With two platforms selected, the first success gives 1 <
		// 2 and the second gives 2, which posts MSG_SHARE_COMPLETE once.
		if (action == Platform.ACTION_SHARE) {
			countOfShareSuccess += 1;
			if (countOfShareSuccess >= countOfSelectedPlatforms) {
				UIHandler.sendEmptyMessage(MSG_SHARE_COMPLETE, this);
			}
		}
	}

	@Override
	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_SHARE) {
			// The platform travels in msg.obj, so handleMessage can name it in the cancel toast.
			Message msg = new Message();
			msg.obj = platform;
			msg.what = MSG_SHARE_CANCEL;
			UIHandler.sendMessage(msg, this);
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		if (action == Platform.ACTION_SHARE) {
			// Packs the platform at index 0 and the error at index 1, the order that the
			// MSG_SHARE_ERROR case reads back.
			List<Object> list = new ArrayList<Object>();
			list.add(platform);
			list.add(t);

			Message msg = new Message();
			msg.obj = list;
			msg.what = MSG_SHARE_ERROR;
			UIHandler.sendMessage(msg, this);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// pStr is filled only when obj is a single Platform, which is the cancel case. For errors,
		// obj is a list and the name is resolved inside that case.
		Platform pf = null;
		String pStr = "";
		if (msg.obj != null) {
			if (msg.obj instanceof Platform) {
				pf = (Platform) msg.obj;

				if (pf.getName().equals(SinaWeibo.NAME)) {
					pStr = getResources().getString(R.string.sina_weibo);
				} else if (pf.getName().equals(TencentWeibo.NAME)) {
					pStr = getResources().getString(R.string.tencent_weibo);
				}
			}
		}

		switch (msg.what) {
		// Any single platform error closes the screen, even if other platforms are still sharing.
		case MSG_SHARE_ERROR: {
			List<Object> list = (List<Object>) msg.obj;
			Platform platform = (Platform) list.get(0);
			Throwable t = (Throwable) list.get(1);

			String platformName = "";
			if (platform.getName().equals(SinaWeibo.NAME)) {
				platformName = getResources().getString(R.string.sina_weibo);
			} else if (platform.getName().equals(TencentWeibo.NAME)) {
				platformName = getResources().getString(R.string.tencent_weibo);
			}

			String res = platformName + getResources().getString(R.string.share_failed);
			// An error text containing "prevent duplicate publication" gets its own message; any
			// other error gets "<platform> share failed".
			Toast.makeText(this,
					t.toString().contains("prevent duplicate publication") ? getResources().getString(R.string.prevent_duplicate) : res,
					Toast.LENGTH_SHORT).show();

			finish();
		}
		break;
		case MSG_SHARING:
			onPosting();
			break;
		case MSG_SHARE_COMPLETE:
			Toast.makeText(this, getResources().getString(R.string.share_completed), Toast.LENGTH_SHORT).show();
			finish();
			break;
		case MSG_SHARE_CANCEL:
			Toast.makeText(this, "取消" + pStr + "分享", Toast.LENGTH_SHORT).show();
			finish();
			break;
		}
		// Returns false for every message, including the ones handled here.
		return false;
	}

	//是否显示草稿
	private void checkDrafts() {
		// The draft is read without comparing the stored ptid, so saved text is restored in
		// whichever node opens this screen next.
		SharedPreferences sp = getSharedPreferences("drafts", MODE_PRIVATE);
		String draftContent = sp.getString("text", "");
		picUri = sp.getString("picUri", "");

		if (!draftContent.equals("")) {
			etPublishContent.setText(draftContent);
			etPublishContent.setSelection(draftContent.length());
			hasDrafts = true;
		}

		// Pictures are restored only where the picture view is visible. For 段子 the picture keys
		// are left untouched in storage.
		if (ivTakepic.getVisibility() == View.VISIBLE && !picUri.equals("")) {
			hasDrafts = true;
			// If the stored path fails this check, the picture keys are blanked below, but
			// hasDrafts stays true from the line above.
			if (Util.getInstance().getBitmapFromSdcard(picUri)) {
				// The local copy is named by its MD5 alone, so the last path segment gives back
				// md5Name for the upload. The suffix comes separately from picType.
				md5Name = picUri.substring(picUri.lastIndexOf("/") + 1);
				extension = sp.getString("picType", "");
				// A GIF is shown stopped at frame 1 as a still preview. Other formats are decoded
				// in full, shrunk to a thumbnail and then recycled.
				if(extension.equals(".gif")){
					try {
						ivTakepic.setImageDrawable(new GifDrawable(picUri));
						((GifDrawable) ivTakepic.getDrawable()).stop();
						((GifDrawable) ivTakepic.getDrawable()).seekTo(1);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}else{
					Bitmap bit = BitmapFactory.decodeFile(picUri);
					ivTakepic.setImageBitmap(FileUtils.getThumbnail(bit,extension));
					bit.recycle();
				}
				ivTakepic.setTag(picUri);
				isImageSelected = true;
			} else {
				// Only the picture entries are blanked; draft text stays.
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("picType", "");
				edit.putString("picUri", "");
				edit.commit();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.publish);
		MyApplication.getInstance().addActivity(this);

		// Order matters. initVars fills ptname and platformList, initViews finds the views,
		// initPublishViews needs both, and createSharePlatformList needs platformList.
		initVars();
		initViews();
		initPublishViews();
		createSharePlatformList();
		MobclickAgent.onEvent(getApplicationContext(),Const.YMEVENT_PUBLISH_TRY);
	}

	@Override
	protected void onResume() {
		// Sent on every resume, not just on the first start.
		sendCloseDrawerBroadcast();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		MyApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	protected void doTakePhoto() {
		// Without mounted external storage there is nowhere to put the capture, so the camera is
		// not opened.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "检查到没有安装SD卡", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
			file.mkdirs();

			// The file name is the time to the second, with underscores, so two captures within
			// one second get the same name.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			String filename = sdf.format(new Date());

			mCurrentPhotoFile = new File(file, "IMG_" + filename + ".jpg");
			// EXTRA_OUTPUT makes the camera write the full photo to mCurrentPhotoFile.
			// onActivityResult reads that file rather than the returned intent.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mCurrentPhotoFile));
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "资源未找到", Toast.LENGTH_LONG).show();
		}
	}
	//压缩图片到本地
	private Bitmap compressBmpToFile(String path) {
		// Produces a local copy under the MD5 of the bytes written and returns its decoded bitmap.
		// md5Name and imagePath are set as side effects that later steps read, and the result is
		// null if decoding fails.
		Bitmap bm = null;
		/**
		 * 在大小300k之内 直接写到file中
		 */
		boolean fileIsLessThan300K = false;
		FileInputStream fs = null;
		try {
			File file = new File(path);
			fs = new FileInputStream(file);

			// Integer division rounds down. A 307,000-byte file gives 299 and is copied unchanged,
			// while 310,000 bytes gives 302 and is recompressed.
			if (file.length() / 1024 <= 300) {
				// For a small file the name is the MD5 of the original bytes; no rotation or
				// recompression is done.
				md5Name = MD5Utils.streamToMD5(fs);
				imagePath = Utils.getInstance().getFilePath() + "/WonderShare/postpic/" + md5Name;
				FileUtils.copyFile(path, imagePath);
				bm = BitmapFactory.decodeFile(imagePath);
				fileIsLessThan300K = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Larger files are decoded at inSampleSize 2, half the width and height and a quarter of
		// the pixels. They are then rotated upright and re-encoded.
		if (!fileIsLessThan300K) {
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inSampleSize = 2;
			Bitmap bitmap = BitmapFactory.decodeFile(path, option);

			// Only .jpg, .jpeg and .png map to a format. Callers reach this method only with those
			// suffixes, because GIFs are copied without it.
			Bitmap.CompressFormat format = null;
			if (extension.equals(".jpg") || extension.equals(".jpeg")) {
				format = Bitmap.CompressFormat.JPEG;
			} else if (extension.equals(".png")) {
				format = Bitmap.CompressFormat.PNG;
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(format, 100, baos);
			if (baos.toByteArray().length / 1024 > 1024) {// 判断如果图片大于1M,进行压缩
				baos.reset();// 重置baos即清空baos
				bitmap.compress(format, 95, baos);// 这里压缩到95%，把压缩后的数据存放到baos中
			}

			// The EXIF rotation is applied to the pixels, since the re-encoded bytes do not keep
			// the original EXIF data.
			int degree = readPictureDegree(path);
			Bitmap newBit = rotaingImageView(degree, bitmap);
			bm = newBit;
			baos.reset();
			newBit.compress(format, 100, baos);
			int options = 100;
			// Quality drops by 5 per pass (100, 95, 90, ...) until the encoded size is 300 KB or
			// less, or the quality reaches 0 (PNG ignores the quality, so it may stay larger).
			while (options > 0 && baos.toByteArray().length / 1024 > 300) { // 循环判断如果压缩后图片是否大于300kb,大于继续压缩
				baos.reset();// 重置baos即清空baos
				options -= 5;// 每次都减少5
				newBit.compress(format, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			}

			// Here the name is the MD5 of the compressed bytes, so identical output reuses the
			// same file name.
			FileOutputStream fos = null;
			try {
				ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
				md5Name = MD5Utils.streamToMD5(isBm);
				imagePath = Utils.getInstance().getFilePath() + "/WonderShare/postpic/" + md5Name;
				File temp = new File(imagePath);
				// As copyFile does for the other pictures: the folder may not exist yet.
				temp.getParentFile().mkdirs();

				fos = new FileOutputStream(temp);// 将压缩后的图片保存的本地上指定路径中
				fos.write(baos.toByteArray());
				fos.flush();
				bm = BitmapFactory.decodeFile(imagePath);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return  bm;
	}


	/**
	 * 读取照片角度
	 * 
	 */
	private int readPictureDegree(String path) {
		// Returns 0 for normal, mirrored or missing orientation, and also when the EXIF data
		// cannot be read.
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 旋转图片
	 * 
	 */
	private Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		// 旋转图片 动作
		Matrix matrix = new Matrix();
		// Rotation about the origin; createBitmap with the matrix returns a new bitmap sized to
		// the rotated content, with filtering on.
		matrix.postRotate(angle);
		// 创建新的图片
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizedBitmap;
	}

	protected void doPickPhotoFromGallery() {
		try {
			// 打开相册选择图片
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Picks from the media store. onActivityResult resolves the returned URI to a file
			// path and ignores any returned bitmap data.
			intent.putExtra("return-data", true);
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "资源未找到", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, and any picture already shown stays selected.
		if (resultCode == Activity.RESULT_OK) {
			Bitmap bitmap = null;

			// 拍摄的图片，压缩后存入本地
			if (requestCode == CAMERA_WITH_DATA) {
				// The camera always writes JPEG here, so the suffix is fixed before compressing.
				extension = ".jpg";
				bitmap = compressBmpToFile(mCurrentPhotoFile.getAbsolutePath());
				if (bitmap != null) {
					ivTakepic.setImageBitmap(FileUtils.getThumbnail(bitmap, extension));
					ivTakepic.setTag(imagePath);
					isImageSelected = true;
				}
			}

			// 选择相册的图片，压缩存入本地
			if (requestCode == PHOTO_PICKED_WITH_DATA) {
				ContentResolver resolver = getContentResolver();

				FileInputStream fs = null;
				Uri originalUri = data.getData(); // 获得图片的uri

				if (originalUri != null) {
					String[] proj = { MediaStore.Images.Media.DATA };
					// Resolves the picked URI to a file path through the media store's DATA
					// column. The first row is taken as the picture.
					Cursor cursor = resolver.query(originalUri, proj, null, null, null); 
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
					cursor.moveToFirst();
					String imgPath = cursor.getString(column_index); // 获取到图片的路径
					cursor.close();

					File file = new File(imgPath);
					if (!file.exists()) {
						Toast.makeText(this, "该图片不存在，请重新选择", Toast.LENGTH_SHORT).show();
						return;
					}

					// Everything from the last dot on becomes the suffix. For example,
					// "/a/b/cat.png" gives ".png".
					extension = imgPath.substring(imgPath.lastIndexOf("."));

					// The comparison is exact, so only these four lower-case suffixes pass.
					if (!extension.equals(".jpg") && !extension.equals(".jpeg") && !extension.equals(".png") && !extension.equals(".gif")) {
						Toast.makeText(this, "图片仅支持jpg，jpeg，png，gif的格式，请重新选择", Toast.LENGTH_LONG).show();
						return;
					}

					if (extension.equals(".gif")) {
						try {
							// The GIF limit is 5 × 1024 × 1024 = 5,242,880 bytes. GIFs are copied
							// as they are, because recompression would keep only a single frame.
							if (file.length() > 5 * 1024 * 1024) {
								Toast.makeText(this, "发表的gif图片最大限制为5MB，请重新选择", Toast.LENGTH_LONG).show();
								return;
							}
							fs = new FileInputStream(file);
							md5Name = MD5Utils.streamToMD5(fs);
							imagePath = Utils.getInstance().getFilePath() + "/WonderShare/postpic/" + md5Name;
							FileUtils.copyFile(imgPath, imagePath);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} finally {
							if (fs != null) {
								try {
									fs.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}

						// The preview is loaded from the picked URI, not from the copy. It is then
						// cast to GifDrawable and frozen on frame 1.
						ivTakepic.setImageURI(originalUri);
						((GifDrawable) ivTakepic.getDrawable()).stop();
						((GifDrawable) ivTakepic.getDrawable()).seekTo(1);
						ivTakepic.setTag(imagePath);
						isImageSelected = true;
					} else {
						bitmap = compressBmpToFile(imgPath);
						if (bitmap != null) {
							ivTakepic.setImageBitmap(FileUtils.getThumbnail(bitmap, extension));
							ivTakepic.setTag(imagePath);
							isImageSelected = true;
						}
					}
				} else {
					Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
				}
			}
			// Only the full-size decoded bitmap is recycled here. For a GIF it is still null.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Looks up a drawable named "ic_<platform>_light". It returns null when the name is null or no
	 * such resource exists, which leaves the icon blank.
	 */
	private Bitmap getPlatLogoLight(String name) {
		Bitmap logo = null;
		if (name != null) {
			int logoId = cn.sharesdk.framework.utils.R.getBitmapRes(this, "ic_" + name + "_light");
			if (logoId > 0) {
				logo = BitmapFactory.decodeResource(getResources(), logoId);
			}
		}
		return logo;
	}

	// 发送广播通知关闭DrawerLayout
	private void sendCloseDrawerBroadcast() {
		// The action string is the only content; a receiver registered for it elsewhere closes its
		// drawer.
		Intent i = new Intent();
		i.setAction(Const.ACTION_CLOSE_DRAWER);
		sendBroadcast(i);
	}

	// 是否保存草稿弹框
	private void showSaveDialog(final String content) {
		// Both buttons finish the screen. Dismissing the dialog any other way leaves the screen
		// open.
		new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage(ptname + "尚未提交，是否保存？")
		.setPositiveButton("保存",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						SharedPreferences sp = getSharedPreferences("drafts", MODE_PRIVATE);
						SharedPreferences.Editor et = sp.edit();
						et.putString("ptid", ptid);
						et.putString("ptname", ptname);
						et.putString("text", content);
						// The stored path is rebuilt from md5Name, and checkDrafts later takes
						// md5Name back from its last segment. picType is only written when a
						// picture exists.
						if (isImageSelected) {
							et.putString("picUri", CoreUtil.getSDCardPath() + "/WonderShare/postpic/" + md5Name);
							et.putString("picType", extension);
						} else {
							et.putString("picUri", "");
						}
						et.commit();

						finish();
					}
				})
		.setNegativeButton("丢弃",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Discarding overwrites every key with an empty string rather than
						// clearing the store. checkDrafts treats empty values as no draft.
						SharedPreferences sp = getSharedPreferences("drafts", MODE_PRIVATE);
						SharedPreferences.Editor et = sp.edit();
						et.putString("ptid", "");
						et.putString("ptname", "");
						et.putString("text", "");
						et.putString("picUri", "");
						et.putString("picType", "");
						et.commit();
						finish();
					}
				}).create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/**
		 * 提交过程中返回按钮不可用，此时屏蔽返回键
		 */
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A disabled return button means an upload or share is running. The back key is then
			// reported as not handled.
			if (tvReturn.isEnabled()) {
				judgeIsSaveDrafts();
			} else {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// The ids are tested first. Platform icons have no matching id and fall through to the
		// RelativeLayout branch below.
		switch (v.getId()) {
		case R.id.tv_publish_return:
			judgeIsSaveDrafts();
			break;
		case R.id.tv_publish_post:
			// Both checks run before publish, so an offline tap or a tap on an empty form never
			// locks the form.
			if (!Utils.getInstance().isNetworkConnected(this)) {
				Toast.makeText(this,
						getResources().getString(R.string.net_disabled),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (etPublishContent.getText().toString().equals("")
					&& !isImageSelected) {
				Toast.makeText(this, "请填写发表内容", Toast.LENGTH_SHORT).show();
				return;
			}
			publish();
			break;
		case R.id.iv_takepic:

			List<String> list = new ArrayList<String>();
			list.add("拍照");
			list.add("从相册中选择");
			// Inserting at index 0 moves camera and gallery to indexes 1 and 2, which
			// showChoosePictureDialog detects from the list size.
			if (isImageSelected) {
				list.add(0, "删除图片");
			}

			showChoosePictureDialog(list);
			break;
		}

		// Each tap flips the tag state and the check mark, the child at index 1, and moves
		// countOfSelectedPlatforms by one. The count is what later decides whether sharing runs at
		// all.
		if (v instanceof RelativeLayout) {
			RelativeLayout rl = (RelativeLayout) v;
			String[] t = rl.getTag().toString().split("_");
			if (t[1].equals(PLATFORM_SELECTED)) {
				rl.setTag(t[0] + "_" + PLATFORM_UNSELECTED);
				rl.getChildAt(1).setVisibility(View.GONE);
				countOfSelectedPlatforms -= 1;
			} else {
				rl.setTag(t[0] + "_" + PLATFORM_SELECTED);
				rl.getChildAt(1).setVisibility(View.VISIBLE);
				countOfSelectedPlatforms += 1;
			}
		}
	}

}
