/*
 * Shows one image in a full-screen zoomable view. The image path comes from the launching intent.
 * The path is stored as the view's tag and handed to ImageDownloader together with the loading
 * indicator. The download callback then puts the bitmap into the gesture view and hides the result
 * view. The return button and the Back key both finish the activity and remove it from
 * MyApplication's activity list. Pause and resume are reported to MobclickAgent.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.view.GestureImageView.GestureImageView;
import com.umeng.analytics.MobclickAgent;

public class ImageActivity extends Activity {

	private Button ibtnReturn;
	private String url = null;
	ImageDownloader mDownloader;
	private GestureImageView imageView;
	private ImageView loadingCircleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.intent_imageview);
		MyApplication.getInstance().addActivity(this);
		// 用网络下载图片的工具类
		mDownloader = new ImageDownloader();
		Intent intent = getIntent();

		// The launching intent must carry extras holding a bundle under "url". If that bundle has
		// no "path", url is null.
		url = intent.getExtras().getBundle("url").getString("path");
		ibtnReturn = (Button) findViewById(R.id.ibtn_return);

		ibtnReturn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {

				finish();
				MyApplication.getInstance().removeActivity(ImageActivity.this);
			}
		});
		loadingCircleView = (ImageView) findViewById(R.id.loadingCircleView);
		imageView = (GestureImageView) this.findViewById(R.id.imageView_intent);
		// The tag holds the path until a bitmap is shown. onDownloadSucc then resets it to an
		// empty string.
		imageView.setTag(url);

		mDownloader.imageDownload(url, imageView, loadingCircleView, "/WonderShare/postpic/", this, new OnImageDownload() {

			@Override
			public void onDownloadSucc(Bitmap bitmapCache, String url, String param, ImageView resultView, byte[] getByte) {

				// An empty url only makes resultView visible. Otherwise a non-null bitmap goes
				// into the imageView field and resultView is hidden. A null bitmap changes
				// nothing.
				if (url.equals("")) {
					resultView.setVisibility(View.VISIBLE);
				} else {
					if (bitmapCache != null) {
						imageView.setImageBitmap(bitmapCache);
						imageView.setTag("");
						resultView.setVisibility(View.GONE);
					}

				}
			}

			@Override
			public void onLocalSucc(String url) {

			}

		});

	}

	/**
	 * Back still reaches super after finish() and unregistering.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 表示按返回键

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			MyApplication.getInstance().removeActivity(ImageActivity.this);

		}

		return super.onKeyDown(keyCode, event);

	}

	protected void onPause() {

		super.onPause();

		MobclickAgent.onPause(this);
	}

	protected void onResume() {

		super.onResume();

		MobclickAgent.onResume(this);
	}

}
