/*
 * Shows a pull-to-refresh list of posts, reading a page from the local database first and asking
 * the server only when no stored rows match. Each query is a JSON object (ino 5, ptype, ptid,
 * action, pid, getcount) wrapped as "json={\"data\":[...]}" and sent through TaskCore, whose reply
 * arrives in onFinish_Task, which saves new posts and merges them in through bindDatas. The fields
 * jsonArray, postjson, action, listInfoModels and isRequestingData are shared by view setup, the
 * pull listener, refreshData and the reply callback. The inner adapter draws each post and handles
 * praise, step and share taps, recording votes locally and posting them to the server.
 */
package com.example.wondershare.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.activity.LoginActivity;
import com.example.wondershare.db.PostCollectFlagManager;
import com.example.wondershare.db.PostInfoManager;
import com.example.wondershare.model.CollectFlagModel;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.model.ViewHolderModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.BroadcastUtils;
import com.example.wondershare.utils.Const;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.PullListView;
import com.example.wondershare.view.SharePopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as its own TaskListener, so onFinish_Task receives the reply to every request this fragment
 * sends.
 */
public class CrossTalkFragment extends Fragment implements TaskListener {

	/**
	 * 加载时先加载本地存储的数据，再根据是否刷新或上拉获取更多情况去获取其它数据
	 */

	private RelativeLayout rlNetStatus;
	private PullListView pullListView;
	private SharedPreferences spOtherInfo;
	private MyAdapter adapter;
	/**
	 * Rows currently shown. It is null until the first bindDatas, so the code checks both null and
	 * empty before reading its first or last pid.
	 */
	private List<PostInfoModel> listInfoModels;// 请求服务端数据集合
	/**
	 * First page read from the database by getDataFromDB; onCreateView uses its size to choose
	 * between the cache and the network.
	 */
	List<PostInfoModel> modelList;// 本地存储数据集合
	/**
	 * Created by the adapter on its first getView and then reused for every row's avatar.
	 */
	ImageDownloader mDownloader;

	ConnectivityManager connectivityManager;
	private TaskListener taskListener = null;
	/**
	 * Pending request batch. getDataFromNet sends it only when it holds at least one query, then
	 * replaces it with a fresh array.
	 */
	private JSONArray jsonArray;
	/**
	 * First-page query with an empty pid, built in getDataFromDB and queued on first load, on
	 * retry, and by refreshData when nothing is shown.
	 */
	private JSONObject postjson;
	private Utils util;
	private Animation anim;
	private ImageView remind;
	/**
	 * 0 for a pull-down refresh, 1 for loading more; written into each query and passed to
	 * appendListData so the merge can depend on the direction.
	 */
	int action = 0;
	/**
	 * Page size sent as getcount in every query, both to the database and to the server.
	 */
	int countpage = 15;
	int ptype = 0;
	int flag = 0;
	/**
	 * Set when a server request goes out and cleared in bindDatas and onFinish_Task; onRefresh and
	 * refreshData return early while it is set, so a second request is not sent.
	 */
	private boolean isRequestingData = false;
	private SharePopupWindow shareWindow;
	private ImageView ivLoading;
	private AnimationDrawable animation;

	/**
	 * onCreate calls this, so util, adapter and spOtherInfo are ready before onCreateView reads
	 * them.
	 */
	public void initView() {
		// Network results of this fragment's requests are delivered to it.
		taskListener = this;
		util = Utils.getInstance();
		Util.downloadCount = 0;
		spOtherInfo = util.getSharedPreferences(getActivity());
		anim = AnimationUtils.loadAnimation(getActivity(), R.anim.plus_one_anim);
		adapter = new MyAdapter(getActivity());
		shareWindow = new SharePopupWindow(getActivity(), false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.crosstalk, container, false);
		ivLoading = (ImageView) mainView.findViewById(R.id.iv_loading);
		rlNetStatus = (RelativeLayout) mainView.findViewById(R.id.rl_net_status);
		pullListView = (PullListView) mainView.findViewById(R.id.crosstalk_listView);

		// The loading indicator's background is a frame animation, which getDataFromNet starts
		// while a request is pending.
		remind = (ImageView) mainView.findViewById(R.id.f_re);
		remind.setBackgroundResource(R.anim.loading_page);
		animation = (AnimationDrawable) remind.getBackground();
		setListener();

		// Builds jsonArray and postjson as well as modelList, so it must run before either branch
		// below uses them.
		getDataFromDB();
		if (modelList.size() == 0) {// 当前页无数据则从网络上获取,否则直接加载本地数据
			if (!util.isNetworkConnected(getActivity())) {
				rlNetStatus.setVisibility(View.VISIBLE);
				pullListView.setVisibility(View.GONE);
				remind.setVisibility(View.GONE);
				// Returns before the adapter is attached; the retry click on rlNetStatus attaches
				// it once the network is back.
				return mainView;
			} else {
				jsonArray.put(postjson);// 添加数据到网络请求容器中
			}
			getDataFromNet();
		} else {
			bindDatas(modelList);
		}
		pullListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		return mainView;
	}

	// 设置监听器
	private void setListener() {
		rlNetStatus.setOnClickListener(new View.OnClickListener() {// 网络异常时的重新试一下按钮

					@Override
					public void onClick(View v) {
						// Acts only when the network is back; otherwise the tap does nothing and
						// the error view stays.
						if (util.isNetworkConnected(getActivity())) {
							rlNetStatus.setVisibility(View.GONE);
							pullListView.setVisibility(View.VISIBLE);
							remind.setVisibility(View.VISIBLE);
							// jsonArray was emptied after the last send, so the first-page query
							// has to be queued again.
							jsonArray.put(postjson);
							getDataFromNet();
							setListener();
							pullListView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
					}
				});

		pullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 条目的点击响应事件

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					}
				});

		pullListView.setOnRefreshListener(new PullListView.OnRefreshListener() {// 上拉下拉监听器

					@Override
					public void onRefresh(boolean isRefresh) {
						// Ignores pulls while a server request is outstanding.
						if(isRequestingData)return;
						String pid = "";
						// With no rows and no network there is nothing to fall back to, so the
						// pull gesture is closed at once.
						if(listInfoModels==null||listInfoModels.size()==0){
							if (!util.isNetworkConnected(getActivity())) {
								pullListView.onRefreshComplete();
								return;
							}
						}
						// A refresh anchors on the newest shown post's pid and load-more on the
						// oldest; with no rows pid stays empty.
						if (isRefresh) {
							action = 0;
							if(listInfoModels != null && listInfoModels.size() != 0){
								pid = listInfoModels.get(0).getPid();
							}
						} else {// 上滑加载更多时，取出Listview中最后一个item相对应的id
							action = 1;
							if(listInfoModels != null && listInfoModels.size() != 0){
								pid = listInfoModels.get(listInfoModels.size() - 1).getPid();
							}
						}
						try {
							jsonArray = new JSONArray();
							// For a refresh whose top post has pid "p1", this builds
							// {"ino":5,"ptype":0,"ptid":"","action":0,"pid":"p1","getcount":15},
							// and the same object is first used to query the database.
							JSONObject json = new JSONObject();
							json.put("ino", 5);
							json.put("ptype", ptype);
							json.put("ptid", "");
							json.put("action", action);
							json.put("pid", pid);
							json.put("getcount", countpage);
							List<PostInfoModel> updateList = PostInfoManager.getInstance(getActivity())
									.getPostInfo(json);
							if (updateList.size() == 0) {// 若数据库中无数据则从网上获取,否则加载本地数据
								if (util.isNetworkConnected(getActivity())) {
									// The flag is cleared by onFinish_Task, which also closes the
									// pull gesture.
									isRequestingData = true;
									jsonArray.put(json);
									String str = jsonArray.toString();
									TaskCore.getInstance(getActivity()).sendTasks(
											taskListener,
											"json={\"data\":" + str + "}",
											spOtherInfo, "1", true);
								} else {
									pullListView.onRefreshComplete();
									Toast.makeText(getActivity(), MainFragment.net_disabled,
											Toast.LENGTH_SHORT).show();
								}
							} else {
								// Cached rows satisfy the pull without a request; bindDatas closes
								// the gesture.
								bindDatas(updateList);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	// 本地获取ListView数据
	private void getDataFromDB() {
		try {
			// Replaces jsonArray and postjson on every call, so any query queued before is
			// dropped.
			jsonArray = new JSONArray();
			postjson = new JSONObject();
			postjson.put("ino", 5);
			postjson.put("ptype", ptype);
			postjson.put("ptid", "");
			postjson.put("action", action);
			postjson.put("pid", "");
			postjson.put("getcount", countpage);
			modelList = PostInfoManager.getInstance(getActivity()).getPostInfo(postjson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getDataFromNet() {
		if (util.isNetworkConnected(getActivity())) {
			// Does nothing when offline or when nothing is queued, leaving isRequestingData
			// unchanged.
			if (jsonArray.length() > 0) {
				isRequestingData = true;
				String str = jsonArray.toString();
				TaskCore.getInstance(this.getActivity()).sendTasks(taskListener,
						"json={\"data\":" + str + "}", spOtherInfo,"1", true);
				// Sent; a retry or refresh puts its query into an empty array again.
				jsonArray = new JSONArray();
				// The list stays hidden behind the animation until onFinish_Task makes it visible
				// again.
				pullListView.setVisibility(View.GONE);
				animation.start();
				// Broadcasts with the flag now true, so listeners learn a request is in flight.
				BroadcastUtils.sendRefreshCompleteBroadcast(isRequestingData, getActivity());
			}
		}
	}

	private void bindDatas(List<PostInfoModel> list) {
		// Merges the new rows into the shown list according to action. The adapter then holds this
		// same list object, so count changes made in getView show up in listInfoModels too.
		listInfoModels = util.appendListData(listInfoModels,list, action);
		adapter.bindData(listInfoModels);
		pullListView.onRefreshComplete();
		// Clearing the flag here lets cache-served pulls finish without waiting for a server
		// reply.
		isRequestingData = false;
		adapter.notifyDataSetChanged();
		remind.setVisibility(View.GONE);
	}

	@Override
	public void onFinish_Task(BasicAnalytic task) {
		// getActivity() is null once the fragment is detached; the reply is then dropped before
		// any view or toast is touched.
		if (getActivity() == null) {
			return;
		}
		if (task.getC() == 200) {
			// Only replies whose task number is 5, the value sent as ino, are read; all replies
			// still reach the view reset below.
			if (task.getTaskNO() == 5) {
				List<PostInfoModel> refreshList = ((Analytic_Query) task).getList();
				// A 200 reply with no rows, like a 205 reply, means there are no more posts;
				// otherwise the rows are saved to the database before being shown.
				if (refreshList.size() <= 0) {
					Toast.makeText(getActivity(), MainFragment.no_more_data, Toast.LENGTH_SHORT).show();
				} else {
					PostInfoManager.getInstance(getActivity()).savePostInfo(refreshList);
					bindDatas(refreshList);
				}
			}
		} else if (task.getC() == 205) {
			if (task.getTaskNO() == 5) {
				Toast.makeText(getActivity(), MainFragment.no_more_data, Toast.LENGTH_SHORT).show();
			}
		}
		pullListView.setVisibility(View.VISIBLE);
		// After any reply an empty list shows the error view with the connection-error image;
		// otherwise the rows stay, and only codes other than 200 and 205 raise a toast.
		if(listInfoModels==null||listInfoModels.size()==0){
			((ImageView) (rlNetStatus.getChildAt(0))).setImageResource(R.drawable.net_connect_error);
			pullListView.setVisibility(View.GONE);
			rlNetStatus.setVisibility(View.VISIBLE);
		}else{
			if (task.getC() != 200 && task.getC() != 205)
			Toast.makeText(getActivity(), MainFragment.net_connect_error, Toast.LENGTH_SHORT).show();
		}
		remind.setVisibility(View.GONE);
		ivLoading.setVisibility(View.GONE);
		pullListView.onRefreshComplete();
		isRequestingData = false;
		// Broadcasts with the flag now false to report that the request has finished.
		BroadcastUtils.sendRefreshCompleteBroadcast(isRequestingData, getActivity());
	}

	/**
	 * Reads from whatever list bindData last handed it; until then its empty list keeps getCount
	 * at 0.
	 */
	class MyAdapter extends BaseAdapter {
		List<PostInfoModel> list = new ArrayList<PostInfoModel>();
		private Context context;

		public MyAdapter(Context c) {
			context = c;
		}

		public void bindData(List<PostInfoModel> listmodels) {
			list = listmodels;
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
			// Uses the position as the id, since rows carry no stable id here.
			return position;
		}

		@Override
		public View getView(final int Postion, View convertView, ViewGroup parent) {
			ViewHolderModel viewHolder;
			// Inflates and looks up child views only for a new row; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				viewHolder = new ViewHolderModel();
				convertView = LayoutInflater.from(context).inflate(R.layout.content_item, parent, false);
				viewHolder.ll_content_item = (LinearLayout) convertView.findViewById(R.id.ll_content_item);
				viewHolder.giv_head = (GifImageView) convertView.findViewById(R.id.giv_head);
				viewHolder.tv_nick = (TextView) convertView.findViewById(R.id.tv_nick);
				viewHolder.tv_details = (TextView) convertView.findViewById(R.id.tv_details);
				viewHolder.fl_pic = (FrameLayout) convertView.findViewById(R.id.fl_pic);
				viewHolder.giv_pic = (GifImageView) convertView.findViewById(R.id.giv_pic);
				viewHolder.iv_loading_circle = (ImageView) convertView.findViewById(R.id.iv_loading_circle);
				viewHolder.iv_gif_icon = (ImageView) convertView.findViewById(R.id.iv_gif_icon);

				viewHolder.ll_praise = (LinearLayout) convertView.findViewById(R.id.ll_praise);
				viewHolder.iv_praise_icon = (ImageView) convertView.findViewById(R.id.iv_praise_icon);
				viewHolder.tv_praise_plus_one = (TextView) convertView.findViewById(R.id.tv_praise_plus_one);
				viewHolder.tv_praise_count = (TextView) convertView.findViewById(R.id.tv_praise_count);

				viewHolder.ll_step = (LinearLayout) convertView.findViewById(R.id.ll_step);
				viewHolder.iv_step_icon = (ImageView) convertView.findViewById(R.id.iv_step_icon);
				viewHolder.tv_step_plus_one = (TextView) convertView.findViewById(R.id.tv_step_plus_one);
				viewHolder.tv_step_count = (TextView) convertView.findViewById(R.id.tv_step_count);

				viewHolder.ibtn_share = (ImageButton) convertView.findViewById(R.id.ibtn_share);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderModel) convertView.getTag();
			}
			// Set on every bind, as a recycled row may move to or from the top.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.ll_content_item
					.getLayoutParams();
			if (Postion == 0) {
				params.topMargin = MainFragment.body_margin;
			} else {
				params.topMargin = 0;
			}
			viewHolder.ll_content_item.setLayoutParams(params);
			if (mDownloader == null){
				mDownloader = new ImageDownloader();
			}
			
			// The default avatar is set first, so a recycled row does not keep showing the
			// previous post's picture.
			viewHolder.giv_head.setImageResource(R.drawable.head_default);
			
			// Tagging the avatar with its URL lets the download callback find the row by tag. If
			// the row was recycled for another post, its tag has changed and findViewWithTag
			// returns null, so a late image is not drawn on the wrong row. The tag is cleared once
			// the image is set.
			viewHolder.giv_head.setTag(list.get(Postion).getUpic());
			mDownloader.imageDownload(list.get(Postion).getUpic(), viewHolder.giv_head, null, "/WonderShare/userpic/",
					getActivity(), new OnImageDownload() {
						@Override
						public void onDownloadSucc(Bitmap img, String imageurl, String tag, ImageView iv, byte[] data) {
							GifImageView findView = (GifImageView) pullListView.findViewWithTag(tag);
							if (findView != null && img != null) {
								findView.setImageBitmap(img);
								findView.setTag("");
							}
						}

						@Override
						public void onLocalSucc(String localPath) {
							// A locally found image only clears the tag; this callback sets no
							// bitmap itself.
							viewHolder.giv_head.setTag("");
						}
					});
			viewHolder.tv_nick.setText(list.get(Postion).getUnickname());
			viewHolder.tv_details.setText(list.get(Postion).getPdetails());
			viewHolder.tv_details.setVisibility(View.VISIBLE);
			// Every row here shows text only, so the picture frame is hidden.
			viewHolder.fl_pic.setVisibility(View.GONE);
			viewHolder.tv_praise_count.setText("" + list.get(Postion).getPraisecount());
			viewHolder.tv_praise_count.setTextColor(Color.rgb(186, 186, 186));
			viewHolder.iv_praise_icon.setImageResource(R.drawable.ic_digg_normal);
			viewHolder.tv_step_count.setText("" + list.get(Postion).getStepcount());
			viewHolder.tv_step_count.setTextColor(Color.rgb(186, 186, 186));
			viewHolder.iv_step_icon.setImageResource(R.drawable.ic_bury_normal);
			// Flag 2 marks a post this user praised and 3 one they stepped on; any other value
			// leaves both icons in the grey normal state.
			int flag = PostCollectFlagManager.getInstance(getActivity()).getPostCollectFlag(Util.uid,
					list.get(Postion).getPid());
			switch (flag) {
			case 2:
				viewHolder.iv_praise_icon.setImageResource(R.drawable.ic_digg_pressed);
				viewHolder.tv_praise_count.setTextColor(Color.rgb(208, 107, 17));
				break;
			case 3:
				viewHolder.iv_step_icon.setImageResource(R.drawable.ic_bury_pressed);
				viewHolder.tv_step_count.setTextColor(Color.rgb(208, 107, 17));
				break;
			default:
				break;
			}
			viewHolder.ll_praise.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When both bind strings are empty, the tap opens LoginActivity instead of
					// voting.
					if (Util.sinaBind.equals("") && Util.tencentBind.equals("")) {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
					} else {
						// Re-read at tap time instead of using the flag from binding, since the
						// stored flag may have changed since the row was drawn.
						int flag = PostCollectFlagManager.getInstance(getActivity()).getPostCollectFlag(Util.uid,
								list.get(Postion).getPid());
						String str = "您已经踩过！";
						if (flag == 2) {
							str = "您已经顶过！";
						}
						// Any stored flag blocks a second vote of either kind: 2 shows the
						// already-praised message, and any other non-zero value shows the
						// already-stepped one.
						if (flag != 0)
							Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
						else {
							if (!util.isNetworkConnected(getActivity())) {
								Toast.makeText(getActivity(), MainFragment.net_disabled, Toast.LENGTH_SHORT).show();
								return;
							}
							CollectFlagModel model = new CollectFlagModel();
							model.setFlag(2);
							model.setPcid(list.get(Postion).getPid());
							model.setUid(Util.uid);
							// The flag and the new count are written locally before the server
							// call, and the model is incremented too, so rebinding the row keeps
							// the count. Example: praisecount 7 becomes 8 in the database, the
							// label and the model.
							PostCollectFlagManager.getInstance(getActivity()).savePostCollectFlag(model);
							PostInfoManager.getInstance(getActivity()).updatePostInfo_PraiseStep(
									list.get(Postion).getPid(), 2, list.get(Postion).getPraisecount() + 1);
							viewHolder.iv_praise_icon.setImageResource(R.drawable.ic_digg_pressed);
							String praiseCountstr = "" + (list.get(Postion).getPraisecount() + 1);
							viewHolder.tv_praise_count.setText(praiseCountstr);
							list.get(Postion).setPraisecount(list.get(Postion).getPraisecount() + 1);
							viewHolder.tv_praise_count.setTextColor(Color.rgb(208, 107, 17));
							viewHolder.tv_praise_plus_one.setText("+1");
							viewHolder.tv_praise_plus_one.startAnimation(anim);
							// After one second the "+1" label is overwritten with a tab, so the
							// text left by the animation disappears.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									viewHolder.tv_praise_plus_one.setText("\t");
								}
							}, 1000);
							try {
								// A JSONException while building the server request is only
								// logged; the local vote stays recorded.
								util.postCollectTask(list.get(Postion).getPid(), getActivity(), 2);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							MobclickAgent.onEvent(getActivity().getApplicationContext(), Const.YMEVENT_DING);
						}
					}
				}
			});
			// Mirrors the praise handler, using flag 3, stepcount and the step views.
			viewHolder.ll_step.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Util.sinaBind.equals("") && Util.tencentBind.equals("")) {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
					} else {
						int flag = PostCollectFlagManager.getInstance(getActivity()).getPostCollectFlag(Util.uid,
								list.get(Postion).getPid());
						String str = "您已经踩过！";
						if (flag == 2) {
							str = "您已经顶过！";
						}
						if (flag != 0)
							Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
						else {
							if (!util.isNetworkConnected(getActivity())) {
								Toast.makeText(getActivity(), MainFragment.net_disabled, Toast.LENGTH_SHORT).show();
								return;
							}
							CollectFlagModel model = new CollectFlagModel();
							model.setFlag(3);
							model.setPcid(list.get(Postion).getPid());
							model.setUid(Util.uid);
							PostCollectFlagManager.getInstance(getActivity()).savePostCollectFlag(model);
							PostInfoManager.getInstance(getActivity()).updatePostInfo_PraiseStep(
									list.get(Postion).getPid(), 3, list.get(Postion).getStepcount() + 1);
							viewHolder.iv_step_icon.setImageResource(R.drawable.ic_bury_pressed);
							String stepCountstr = "" + (list.get(Postion).getStepcount() + 1);
							viewHolder.tv_step_count.setText(stepCountstr);
							list.get(Postion).setStepcount(list.get(Postion).getStepcount() + 1);
							viewHolder.tv_step_count.setTextColor(Color.rgb(208, 107, 17));
							viewHolder.tv_step_plus_one.setText("+1");
							viewHolder.tv_step_plus_one.startAnimation(anim);
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									viewHolder.tv_step_plus_one.setText("\t");
								}
							}, 1000);
							try {
								util.postCollectTask(list.get(Postion).getPid(), getActivity(), 3);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							MobclickAgent.onEvent(getActivity().getApplicationContext(), Const.YMEVENT_CAI);
						}
					}
				}
			});
			viewHolder.ibtn_share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sharing needs a bound account and a connection; the popup receives the
					// tapped post and is shown over the activity's fl_content view.
					if (Util.sinaBind.equals("") && Util.tencentBind.equals("")) {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
					} else if(!Utils.getInstance().isNetworkConnected(getActivity())){
						Toast.makeText(getActivity(), MainFragment.net_disabled, Toast.LENGTH_SHORT).show();
					} else {
						shareWindow.setInfoModel(list.get(Postion));
						util.showPopupWindow(getActivity(), shareWindow, getActivity()
								.findViewById(R.id.fl_content));
					}
				}
			});
			return convertView;
		}

		/**
		 * Resets the praise and step booleans on every model in the adapter's list; the icons
		 * drawn in getView come from the stored flags, not from these booleans.
		 */
		public void setDefaulFlag() {
			for (int i = 0; i < list.size(); i++) {
				list.get(i).setIspraise(false);
				list.get(i).setIsstep(false);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Reports the pause to the analytics agent, paired with the onResume call below.
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(getActivity());
	}

	/**
	 * While a request is pending, this only re-broadcasts the busy state and returns.
	 */
	public void refreshData(){
		if(isRequestingData){
			BroadcastUtils.sendRefreshCompleteBroadcast(isRequestingData, getActivity());
			return;
		}
		String pid = "";
		// With rows shown, this works like a pull-down refresh anchored on the top post, trying
		// the database before the network.
		if(listInfoModels!=null && listInfoModels.size()!=0){
			rlNetStatus.setVisibility(View.GONE);
			pullListView.setVisibility(View.GONE);
			remind.setVisibility(View.VISIBLE);
			action = 0;
			if(listInfoModels != null && listInfoModels.size() != 0){
				pid = listInfoModels.get(0).getPid();
			}
			try {
				jsonArray = new JSONArray();
				JSONObject json = new JSONObject();
				json.put("ino", 5);
				json.put("ptype", ptype);
				json.put("ptid", "");
				json.put("action", action);
				json.put("pid", pid);
				json.put("getcount", countpage);
				List<PostInfoModel> updateList = PostInfoManager.getInstance(getActivity())
						.getPostInfo(json);
				if (updateList.size() == 0) {// 若数据库中无数据则从网上获取,否则加载本地数据
					if (util.isNetworkConnected(getActivity())) {
						isRequestingData = true;
						// Shows the loading image that onFinish_Task hides when the reply arrives.
						ivLoading.setVisibility(View.VISIBLE);
						jsonArray.put(json);
						String str = jsonArray.toString();
						TaskCore.getInstance(getActivity()).sendTasks(
								taskListener,
								"json={\"data\":" + str + "}",
								spOtherInfo, "1", true);
					} else {
						Toast.makeText(getActivity(), MainFragment.net_disabled,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					bindDatas(updateList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs right after the request is sent, so the list is visible again before the reply;
			// the broadcast below carries true while a request is pending.
			remind.setVisibility(View.GONE);
			pullListView.setVisibility(View.VISIBLE);
			pullListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			BroadcastUtils.sendRefreshCompleteBroadcast(isRequestingData, getActivity());
		}else{
			// With nothing shown, it either reports offline and broadcasts without sending, or
			// queues the first-page query through getDataFromNet.
			if (!util.isNetworkConnected(getActivity())) {
				Toast.makeText(getActivity(), MainFragment.net_disabled,
						Toast.LENGTH_SHORT).show();
				BroadcastUtils.sendRefreshCompleteBroadcast(isRequestingData, getActivity());
				return;
			}else{
				rlNetStatus.setVisibility(View.GONE);
				pullListView.setVisibility(View.VISIBLE);
				remind.setVisibility(View.VISIBLE);
				jsonArray.put(postjson);// 添加数据到网络请求容器中
				getDataFromNet();
			}
			pullListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
}
