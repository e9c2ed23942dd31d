/*
 * Shows a paged list of the users the current user has recommended, each with an avatar and a
 * nickname. onCreate builds a PullListView in code, attaches MyAdapter and asks for page 1.
 * requestRecommendList sends task 26 through TaskCore, and its callback either appends the
 * returned users and updates hasMore from the reply's obj flag, or handles the failure with the
 * error panel or a toast. pageNo and hasMore are shared between that callback and the footer
 * refresh listener, which asks for the next page while hasMore holds.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.PullListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class RecommendListActivity extends Activity {
	private ImageView ivLoading;
	private RelativeLayout rlNetStatus;
	private PullListView pullListView;
	private MyAdapter adapter;
	
	/**
	 * This is the 1-based page to request. It is raised before each load-more request, lowered
	 * after a failed one, and reset to 1 when the first load fails.
	 */
	private int pageNo = 1;
	/**
	 * It is set only from a successful reply, so load-more does nothing until the first page has
	 * arrived.
	 */
	private boolean hasMore = false;
	
	private void initTitleView(){
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_text);
		tvTitle.setText("您推荐的段友");
		tvTitle.setPadding(0, 0, 0, 0);
		final ImageView ivTitleLeft = (ImageView) findViewById(R.id.iv_title_left);
		ivTitleLeft.setImageResource(R.drawable.img_goback_normal);
		ivTitleLeft.setVisibility(View.VISIBLE);
		ivTitleLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecommendListActivity.this.finish();
			}
		});
		
		ImageView right = (ImageView) findViewById(R.id.iv_title_right);
		right.setVisibility(View.GONE);
	}
	
	/**
	 * The body is one form field named json whose data array holds a single task object with ino
	 * 26, the current uid and pageNo, so asking for page 2 sends "pageno":2 inside
	 * json={"data":[...]}.
	 */
	private void requestRecommendList(){
		try {
			JSONArray content = new JSONArray();
			JSONObject js = new JSONObject();
			js.put("ino", 26);
			js.put("uid", Util.uid);
			js.put("pageno", pageNo);
			
			content.put(js);

			String params = "json={\"data\":" + content.toString() + "}";
			SharedPreferences sp = getSharedPreferences("Other", MODE_PRIVATE);
			TaskCore.getInstance(RecommendListActivity.this).sendTasks(new TaskListener(){
				@Override
				public void onFinish_Task(BasicAnalytic result) {
					// The spinner is hidden and the footer's refresh state ended whatever the
					// outcome, so a failed load never leaves them showing.
					if(ivLoading.getVisibility()==View.VISIBLE) {
						ivLoading.setVisibility(View.GONE);
					}
					pullListView.onRefreshComplete();
					// Only task 26 replies are handled. Their users are appended, never replaced,
					// so pages build up in the order they arrive.
					if(result.getC() == 200){
						if(result.getTaskNO() == 26){
							Analytic_Query recomm = (Analytic_Query) result;
							ArrayList<UserInfoModel> userList = recomm.getList();
							adapter.appendData(userList);
							adapter.notifyDataSetChanged();
							// obj is compared as text: "1" means more pages exist, and any other
							// value stops load-more.
							if(recomm.getObj().toString().equals("1")){
								hasMore = true;
							}else{
								hasMore= false;
							}
						}
					} else {
						// With nothing shown yet, the full-screen error view replaces the list and
						// the page resets so a retry starts from page 1; otherwise existing rows
						// stay, the failed page is asked for again next time and a toast appears.
						if(adapter.getCount()<=0){
							// The error panel's first child is taken to be its icon image.
							ImageView ivNet = (ImageView) rlNetStatus.getChildAt(0);
							ivNet.setImageResource(R.drawable.net_connect_error);
							rlNetStatus.setVisibility(View.VISIBLE);
							pageNo=1;
						}else{
							pageNo--;
							Toast.makeText(RecommendListActivity.this, getResources().getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}, params, sp, "1", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setListeners(){
		rlNetStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A retry resends the current pageNo, which the first-load failure path reset to
				// 1. The spinner replaces the panel while the request runs.
				if (Utils.getInstance().isNetworkConnected(RecommendListActivity.this)) {
					requestRecommendList();
					ivLoading.setVisibility(View.VISIBLE);
					rlNetStatus.setVisibility(View.GONE);
				}else{
					Toast.makeText(RecommendListActivity.this, 
										getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		pullListView.setOnRefreshListener(new PullListView.OnRefreshListener() {
			@Override
			public void onRefresh(boolean isHeader) {
				// Header refreshes do nothing here; only the footer loads more rows.
				if(!isHeader){//加载更多数据
					if(hasMore){
						// Without a network the footer is closed at once and pageNo is left
						// unchanged.
						if (!Utils.getInstance().isNetworkConnected(RecommendListActivity.this)) {
							Toast.makeText(RecommendListActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
							pullListView.onRefreshComplete();
						}else{
							// pageNo is raised before the request so the failure path in the
							// callback can step it back. For example, a failed page 3 request
							// leaves pageNo at 2.
							pageNo++;
							requestRecommendList();
						}
					}else{
						// When there are no more pages, the footer is closed without sending a
						// request.
						pullListView.onRefreshComplete();
					}
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_recommend);
		
		initTitleView();
		
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		rlNetStatus = (RelativeLayout) findViewById(R.id.rl_net_status);
		
		// The list is built in code and added to ll_recommend_list rather than inflated from the
		// layout.
		pullListView = new PullListView(this, true, false);
		LinearLayout.LayoutParams lpPullLv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
																			LinearLayout.LayoutParams.MATCH_PARENT);
		pullListView.setLayoutParams(lpPullLv);
		pullListView.setSelector(R.drawable.bg_list_selector);
		pullListView.setDivider(null);
		pullListView.setVerticalScrollBarEnabled(false);
		LinearLayout llMain = (LinearLayout) findViewById(R.id.ll_recommend_list);
		llMain.addView(pullListView);
		
		adapter = new MyAdapter(this);
		pullListView.setAdapter(adapter);
		
		ivLoading.setVisibility(View.VISIBLE);
		requestRecommendList();
		
		setListeners();
	}
	
	/**
	 * It holds every user loaded so far, in memory. appendData only adds to the list, so the
	 * caller must call notifyDataSetChanged afterwards.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<UserInfoModel> list = null;
		private Context context;
		/**
		 * One downloader is shared by all rows, and the cache folder is passed with each request.
		 */
		private ImageDownloader mDownloader = null;
		
		public MyAdapter(Context ctx) {
			context = ctx;
			list = new ArrayList<UserInfoModel>();
			mDownloader = new ImageDownloader();
		}
		
		private void appendData(List<UserInfoModel> newList){
			list.addAll(newList);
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
			ViewHolder viewHolder;
			// Rows are recycled, and their child views are cached in a ViewHolder stored as the
			// row's tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.user_recommend_item, parent, false);
				viewHolder.headIcon = (GifImageView) convertView.findViewById(R.id.recommend_headicon);
				viewHolder.nick = (TextView) convertView.findViewById(R.id.recommend_nick);
				viewHolder.line = (TextView) convertView.findViewById(R.id.recommend_line);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The default head is set and the view tagged with its URL before the download starts,
			// so a recycled row never keeps the previous user's picture.
			viewHolder.headIcon.setImageResource(R.drawable.head_default);
			viewHolder.headIcon.setTag(list.get(position).getHead());
			mDownloader.imageDownload(list.get(position).getHead(), viewHolder.headIcon, null, "/WonderShare/userpic/", 
										RecommendListActivity.this, new OnImageDownload() {
				@Override
				public void onDownloadSucc(Bitmap bitmap, String filePath, String URLTAG, ImageView tempImageView, byte[] bytesrc) {
					// The callback finds the view by its URL tag instead of using the captured
					// holder. If the row has since been recycled for another user, its tag has
					// changed, the lookup returns null and the bitmap is dropped. Clearing the tag
					// afterwards stops a later match on the same view.
					GifImageView headIconView = (GifImageView) pullListView.findViewWithTag(URLTAG);
					if (headIconView != null && bitmap != null){
						headIconView.setImageBitmap(bitmap);
						headIconView.setTag("");
					}
				}
				@Override
				public void onLocalSucc(String filePath) {}
			});
			
			viewHolder.nick.setText(list.get(position).getNick());
			
			return convertView;
		}
	}
	
	private class ViewHolder {
		private GifImageView headIcon;
		private TextView line, nick;
	}
	
}
