/*
 * Shows the posts awaiting review and sends a pass or reject decision for each. onCreate builds
 * the title bar and list, then requestPendingPosts sends task 16 through sendTask and TaskCore,
 * and its reply replaces the adapter's list. Each row's buttons call review, which sends task 17
 * and, on code 200, drops that post from the same list. That list is the screen's only state, and
 * both callbacks run on the main thread, where they touch the views directly.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The examiner's review screen: lists the posts waiting for review (task 16), and passes or
 * rejects each (task 17). A passed post then shows in the feeds, a rejected one never.
 */
public class CheckActivity extends Activity {
	/**
	 * Shown while the task 16 request is in flight and hidden when its reply arrives, whether it
	 * succeeded or failed.
	 */
	private ImageView ivLoading;
	/**
	 * Visible only when the list of pending posts is empty, either after a load or after the last
	 * review.
	 */
	private TextView tvNoData;
	private CheckAdapter adapter;
	private ImageDownloader mDownloader = new ImageDownloader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.check);
		MyApplication.getInstance().addActivity(this);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title_text);
		tvTitle.setText("审核");
		tvTitle.setPadding(0, 0, 0, 0);
		ImageView ivReturn = (ImageView) findViewById(R.id.iv_title_left);
		ivReturn.setImageResource(R.drawable.img_goback_normal);
		ivReturn.setVisibility(View.VISIBLE);
		ivReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToMain();
			}
		});
		findViewById(R.id.iv_title_right).setVisibility(View.GONE);

		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		tvNoData = (TextView) findViewById(R.id.tv_no_data);
		adapter = new CheckAdapter(this);
		((ListView) findViewById(R.id.check_listView)).setAdapter(adapter);

		// Runs after the adapter is attached, since the reply callback writes into it.
		requestPendingPosts();
	}

	private void sendTask(JSONObject task, TaskListener listener) {
		// Without a network the task is dropped with a toast, and the listener is never called.
		if (!Utils.getInstance().isNetworkConnected(this)) {
			Toast.makeText(this, getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
			return;
		}
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(task);
		// Wraps the one task as json={"data":[task]}, the form that TaskCore.send parses back
		// after the first '='.
		TaskCore.getInstance(this).sendTasks(listener, "json={\"data\":" + jsonArray.toString() + "}",
				Utils.getInstance().getSharedPreferences(this), "1", true);
	}

	private void showRefusal(BasicAnalytic result) {
		// Code 500 comes from TaskCore's own failure result, whose message is an exception text,
		// so a fixed network error is shown instead. Any other non-200 code shows the server's
		// message.
		Toast.makeText(this, result.getC() == 500 ? getResources().getString(R.string.net_connect_error)
				: result.getMsg(), Toast.LENGTH_SHORT).show();
	}

	private void requestPendingPosts() {
		try {
			JSONObject task = new JSONObject();
			task.put("ino", 16);
			task.put("uid", Util.uid);
			ivLoading.setVisibility(View.VISIBLE);
			sendTask(task, new TaskListener() {
				@Override
				public void onFinish_Task(BasicAnalytic result) {
					ivLoading.setVisibility(View.GONE);
					if (result.getC() == 200) {
						// Task 16 is parsed by TaskGetPostList in TaskCore, so on 200 the raw list
						// holds PostInfoModel items.
						List<PostInfoModel> list = ((Analytic_Query) result).getList();
						adapter.list = list;
						adapter.notifyDataSetChanged();
						tvNoData.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
					} else {
						showRefusal(result);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void review(final PostInfoModel post, final boolean pass) {
		try {
			JSONObject task = new JSONObject();
			task.put("ino", 17);
			task.put("uid", Util.uid);
			task.put("pid", post.getPid());
			task.put("pass", pass ? 1 : 0);
			sendTask(task, new TaskListener() {
				@Override
				public void onFinish_Task(BasicAnalytic result) {
					if (result.getC() == 200) {
						// PostInfoModel defines no equals, so this removes the very instance the
						// row was built from.
						adapter.list.remove(post);
						adapter.notifyDataSetChanged();
						tvNoData.setVisibility(adapter.list.size() == 0 ? View.VISIBLE : View.GONE);
						Toast.makeText(CheckActivity.this, pass ? "已通过" : "已驳回", Toast.LENGTH_SHORT).show();
					} else {
						showRefusal(result);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void returnToMain() {
		finish();
		// Removes this screen from MyApplication's list after finishing it, which pairs with the
		// add in onCreate.
		MyApplication.getInstance().removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToMain();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Adapts the list of pending posts to check_item rows; the activity replaces or shrinks list
	 * and then calls notifyDataSetChanged.
	 */
	private class CheckAdapter extends BaseAdapter {
		private List<PostInfoModel> list = new ArrayList<PostInfoModel>();
		private Context context;

		CheckAdapter(Context context) {
			this.context = context;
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when there is no recycled view, so every field below is reset
			// for the new post.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.check_item, parent, false);
			}
			final PostInfoModel post = list.get(position);
			((TextView) convertView.findViewById(R.id.tv_nick)).setText(post.getUnickname());
			TextView tvDetails = (TextView) convertView.findViewById(R.id.tv_details);
			tvDetails.setText(post.getPdetails());
			// An empty detail text hides the view.
			tvDetails.setVisibility(post.getPdetails().equals("") ? View.GONE : View.VISIBLE);
			final ImageView ivPic = (ImageView) convertView.findViewById(R.id.giv_pic);
			// The gray placeholder is set first so that a recycled row does not show the previous
			// post's picture while this one loads.
			ivPic.setImageResource(R.drawable.bg_default_gray);
			ivPic.setVisibility(post.getPic().equals("") ? View.GONE : View.VISIBLE);
			// Storing the url as the tag lets the download callback tell whether the row still
			// shows this post.
			ivPic.setTag(post.getPic());
			Utils.getInstance().setWidgetHeight(post.getPicwidth(), post.getPicheight(), ivPic, context);
			mDownloader.imageDownload(post.getPic(), ivPic, null, "/WonderShare/postpic/", CheckActivity.this,
					new OnImageDownload() {
						@Override
						public void onDownloadSucc(Bitmap bitmap, String path, String url, ImageView view,
								byte[] gifBytes) {
							// A GIF arrives as a file only; its first frame stands for it here.
							Bitmap shown = bitmap != null ? bitmap : BitmapFactory.decodeFile(path);
							// A callback for an older post on a recycled row finds a different tag
							// and leaves the view alone.
							if (shown != null && url.equals(ivPic.getTag())) {
								ivPic.setImageBitmap(shown);
							}
						}

						@Override
						public void onLocalSucc(String path) {
						}
					});
			((Button) convertView.findViewById(R.id.btn_enter)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					review(post, true);
				}
			});
			((Button) convertView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					review(post, false);
				}
			});
			return convertView;
		}
	}
}
