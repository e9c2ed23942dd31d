/*
 * Shows a pull-to-refresh list of posts, answering each request from the local post database when
 * it has rows and otherwise from the network through TaskCore, whose post results return to
 * onFinish_Task. The pull listener, refreshData and that callback share the action, anchor pid and
 * isRequestingData state, and bindDatas merges every batch into listInfoModels using the current
 * action. At view creation a version check and, when no local vote flags exist, a flag download
 * are sent with their own listener. The inner adapter binds rows: images matched back to views by
 * tag, GIF play toggling, and login-gated praise, step and share buttons.
 */
package com.example.wondershare.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.activity.ImageActivity;
import com.example.wondershare.activity.LoginActivity;
import com.example.wondershare.db.PostCollectFlagManager;
import com.example.wondershare.db.PostInfoManager;
import com.example.wondershare.model.CollectFlagModel;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.model.VersionModel;
import com.example.wondershare.model.ViewHolderModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.AppUtils;
import com.example.wondershare.utils.BroadcastUtils;
import com.example.wondershare.utils.Const;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.PullListView;
import com.example.wondershare.view.SharePopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class PictureFragment extends Fragment implements TaskListener {

	private PullListView pullListView;
	private MyAdapter adapter;
	/**
	 * listInfoModels is the accumulated list the adapter shows and the refresh anchors read;
	 * modelList holds only the first page read from the database when the view is created.
	 */
	private List<PostInfoModel> listInfoModels, modelList;
	private SharedPreferences spOtherInfo;
	/**
	 * Batch of query objects for the next TaskCore request; several methods replace it with a new
	 * array, while getOtherDataFromNet appends to whatever it already holds.
	 */
	private JSONArray jsonArray;
	/**
	 * Query for the first page, built in getDataFromDB and sent unchanged by getDataFromNet.
	 */
	private JSONObject postjson;
	private Utils util;
	private TaskListener taskListener = null;
	private Animation anim;
	private SharePopupWindow shareWindow;
	/**
	 * Created lazily on the first getView and shared by every row.
	 */
	private ImageDownloader mDownloader;
	private RelativeLayout rlNetStatus;
	/**
	 * remind carries the frame-by-frame loading animation; ivLoading is made visible only while
	 * refreshData waits on the network.
	 */
	private ImageView remind, ivLoading;
	private String url;
	private AnimationDrawable animation;
	/**
	 * Page size, sent as getcount in every post query.
	 */
	private int countpage = 15;
	/**
	 * 0 is paired with the first row's pid and 1 with the last row's pid; bindDatas hands it to
	 * appendListData, so it must still hold the value of the request whose rows are being merged.
	 */
	private int action = 0;
	/**
	 * Post type sent as ptype in every post query; the picture click handler declares a local
	 * variable of the same name.
	 */
	private int ptype = 1;
	/**
	 * Rows whose id parses to a number below this keep their details text hidden.
	 */
	private final int STARTID = 561;

	/**
	 * Guards against overlapping post queries. It is set just before sendTasks and cleared in
	 * onFinish_Task and bindDatas. Refresh requests that arrive while it is true are dropped.
	 */
	private boolean isRequestingData = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Handed to sendTasks so that post query results arrive in onFinish_Task.
		taskListener = this;
		Util.downloadCount = 0;
		util = Utils.getInstance();
		spOtherInfo = util.getSharedPreferences(getActivity());
		// One popup for the whole fragment; the share button fills it with the clicked post before
		// showing it.
		shareWindow = new SharePopupWindow(getActivity(), false);
		// 加载动画
		anim = AnimationUtils.loadAnimation(getActivity(), R.anim.plus_one_anim);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hotpicture, container, false);
		ivLoading = (ImageView) view.findViewById(R.id.iv_loading);
		rlNetStatus = (RelativeLayout) view.findViewById(R.id.rl_net_status);
		pullListView = (PullListView) view.findViewById(R.id.hotpicture_listView);
		remind = (ImageView) view.findViewById(R.id.f_re);
		// The loading frames are set as the background so that the AnimationDrawable can be read
		// back from getBackground and started by getDataFromNet.
		remind.setBackgroundResource(R.anim.loading_page);
		animation = (AnimationDrawable) remind.getBackground();
		postjson = new JSONObject();
		jsonArray = new JSONArray();
		// The adapter must exist before bindDatas can run below, since bindDatas hands it the
		// merged list.
		adapter = new MyAdapter(getActivity());
		// Must run before the size check, because it is what assigns modelList.
		getDataFromDB();
		setListener();
		// Three cases: no local rows and offline shows the retry panel; no local rows and online
		// fetches from the network; local rows are shown straight away.
		if (modelList.size() == 0) {
			if (!util.isNetworkConnected(getActivity())) {
				rlNetStatus.setVisibility(View.VISIBLE);
				pullListView.setVisibility(View.GONE);
				remind.setVisibility(View.GONE);
				// This early return skips getOtherDataFromNet and setAdapter; the retry panel's
				// click listener sets the adapter later.
				return view;
			} else {
				getDataFromNet();
			}
		} else {
			bindDatas(modelList);
		}
		// When getDataFromNet ran, jsonArray still holds postjson, so this batch carries the post
		// query too, besides the version and flag queries; when the database supplied rows,
		// jsonArray is still the empty array created above.
		getOtherDataFromNet();
		pullListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		return view;
	}

	private void setListener() {
		// The retry panel reacts only when a network is connected; offline taps do nothing.
		rlNetStatus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (util.isNetworkConnected(getActivity())) {
					rlNetStatus.setVisibility(View.GONE);
					pullListView.setVisibility(View.VISIBLE);
					remind.setVisibility(View.VISIBLE);
					getDataFromNet();
					pullListView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}
		});

		pullListView.setOnRefreshListener(new PullListView.OnRefreshListener() {

			@Override
			public void onRefresh(boolean changeAction) {
				if (isRequestingData) { // 正在请求新数据
					return;
				}
				String pid = "";
				// With nothing shown and no network there is neither an anchor nor a way to fetch,
				// so the gesture just ends.
				if ((listInfoModels == null || listInfoModels.size() == 0) && !util.isNetworkConnected(getActivity())) {
					pullListView.onRefreshComplete();
					return;
				}
				// Example: rows with pids A to O give pid A and action 0 for a pull at the top,
				// pid O and action 1 for a load past the bottom; an empty list sends an empty pid.
				if (changeAction) {
					action = 0;
					pid = (listInfoModels != null && listInfoModels.size() != 0) ? listInfoModels.get(0).getPid() : "";
				} else {
					action = 1;
					pid = (listInfoModels != null && listInfoModels.size() != 0) ? listInfoModels
							.get(listInfoModels.size() - 1).getPid() : "";
				}
				try {
					jsonArray = new JSONArray();
					JSONObject jpost = new JSONObject();
					jpost.put("ino", 5);
					jpost.put("ptype", ptype);
					jpost.put("ptid", "");
					jpost.put("action", action);
					jpost.put("pid", pid);
					jpost.put("getcount", countpage);

					// The local database is tried first; only an empty result goes to the network,
					// whose rows arrive later in onFinish_Task.
					List<PostInfoModel> postInfo = PostInfoManager.getInstance(getActivity()).getPostInfo(jpost);

					if (postInfo.size() == 0) {
						if (util.isNetworkConnected(getActivity())) {
							// Set before sending, so further gestures are dropped until
							// onFinish_Task clears it.
							isRequestingData = true;
							jsonArray.put(jpost);
							String json = jsonArray.toString();
							TaskCore.getInstance(getActivity()).sendTasks(taskListener, "json={\"data\":" + json + "}",
									spOtherInfo, "1", true);
						} else {
							pullListView.onRefreshComplete();
							Toast.makeText(getActivity(), MainFragment.net_disabled, Toast.LENGTH_SHORT).show();
						}
					} else {
						// A local hit is merged at once and never reaches onFinish_Task.
						bindDatas(postInfo);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onFinish_Task(BasicAnalytic analytic) {
		// Results can arrive after the fragment is detached; getActivity() is then null and the
		// toasts and manager calls below would have no context.
		if (getActivity() == null) {
			return;
		}
		// Only task 5, the post query, touches the list. Code 200 with rows saves them to the
		// database before merging, so a later local query for the same anchor finds them; an empty
		// 200 and code 205 both mean no more data.
		if (analytic.getTaskNO() == 5) {// 从网络查询出新数据
			if (analytic.getC() == 200) {
				@SuppressWarnings("unchecked")
				List<PostInfoModel> reqList = (ArrayList<PostInfoModel>) ((Analytic_Query) analytic).getList();
				if (reqList.size() <= 0) {// 网络请求的数据为空
					Toast.makeText(getActivity(), MainFragment.no_more_data, Toast.LENGTH_SHORT).show();
				} else {
					// 返回的数据不为空时，1.插入数据库；2.插入UI
					PostInfoManager.getInstance(getActivity()).savePostInfo(reqList);
					bindDatas(reqList);
				}
			} else if (analytic.getC() == 205) {
				Toast.makeText(getActivity(), MainFragment.no_more_data, Toast.LENGTH_SHORT).show();
			}
		}
		// Everything from here runs for every result, whatever its task number or code.
		pullListView.setVisibility(View.VISIBLE);
		// If the list is still empty after any result, the net-error panel replaces the list.
		if (listInfoModels == null || listInfoModels.size() == 0) {// 列表中没有数据，显示网络状态
			((ImageView) rlNetStatus.getChildAt(0)).setImageResource(R.drawable.net_connect_error);
			pullListView.setVisibility(View.GONE);
			rlNetStatus.setVisibility(View.VISIBLE);
		} else {
			// 其它错误，显示网络请求错误信息
			if (analytic.getC() != 200 && analytic.getC() != 205) {
				Toast.makeText(getActivity(), MainFragment.net_connect_error, Toast.LENGTH_SHORT).show();
			}
		}
		remind.setVisibility(View.GONE);
		ivLoading.setVisibility(View.GONE);
		pullListView.onRefreshComplete();
		// Cleared here as well as in bindDatas, so failed or empty results also re-enable
		// refreshing; the broadcast then carries false.
		isRequestingData = false;
		BroadcastUtils.sendRefreshCompleteBroadcast(isRequestingData, getActivity());// 发送广播通知Main停止刷新
	}

	/***
	 * 第一次进入界面查询本地数据库
	 */
	private void getDataFromDB() {
		try {
			// 从数据库获得结果
			postjson.put("ino", 5);
			postjson.put("ptype", ptype);
			postjson.put("ptid", "");
			// Uses whatever action holds; with its initial value 0 and an empty pid this asks for
			// the first page.
			postjson.put("action", action);
			postjson.put("pid", "");
			postjson.put("getcount", countpage);
			modelList = PostInfoManager.getInstance(getActivity()).getPostInfo(postjson);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/***
	 * 从网络访问数据
	 */
	private void getDataFromNet() {
		// A new batch each time, so a retry or refresh sends the post query once.
		jsonArray = new JSONArray();
		jsonArray.put(postjson);
		String json = jsonArray.toString();
		// The length check always passes here because postjson was just added; the request only
		// goes out when connected.
		if (util.isNetworkConnected(getActivity()) && jsonArray.length() > 0) {
			isRequestingData = true;
			// 设置标志位，表明请求新的数据
			TaskCore.getInstance(getActivity()).sendTasks(taskListener, "json={\"data\":" + json + "}", spOtherInfo,
					"1", true);
			// The list stays hidden while remind runs its frames, until onFinish_Task hides remind
			// and shows the list again.
			pullListView.setVisibility(View.GONE);
			animation.start();
			// 发送广播通知Main正在刷新
			BroadcastUtils.sendRefreshCompleteBroadcast(isRequestingData, getActivity());
		}

	}

	// 查询版本更新和顶踩记录
	private void getOtherDataFromNet() {
		try {
			JSONObject jVersion = new JSONObject();
			jVersion.put("ino", 1);
			jVersion.put("ctype", 1);
			// Appended to the current jsonArray rather than to a new one, so it can share a batch
			// with a post query left there by getDataFromNet.
			jsonArray.put(jVersion);
			// 本地没有顶踩记录时从网络获取
			int postCollectFlagCount = PostCollectFlagManager.getInstance(getActivity()).getPostCollectFlagCount();
			// Flags are fetched only when the local flag count is zero; otherwise the stored flags
			// are used when binding rows and handling vote clicks.
			if (postCollectFlagCount == 0) {
				JSONObject jPostCollectFlag = new JSONObject();
				jPostCollectFlag.put("ino", 13);
				jPostCollectFlag.put("imei", util.getPhoneIMEI(getActivity()));
				jPostCollectFlag.put("uid", Util.uid);
				jsonArray.put(jPostCollectFlag);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String json = jsonArray.toString();
		if (util.isNetworkConnected(getActivity()) && jsonArray.length() > 0) {
			// This separate listener never reaches the fragment's onFinish_Task and leaves
			// isRequestingData alone; it acts only on task numbers 1 and 13 with code 200.
			TaskCore.getInstance(getActivity()).sendTasks(new TaskListener() {

				@Override
				public void onFinish_Task(BasicAnalytic analytic) {
					// As in onFinish_Task: nothing runs once the fragment is detached.
					if (getActivity() == null) {
						return;
					}
					if (analytic.getC() == 200) {
						if (analytic.getTaskNO() == 1) {// 判断升级
							VersionModel versionModel = (VersionModel) ((Analytic_Query) analytic).getObj();
							String ver = versionModel.getVer();
							String minVer = versionModel.getMinVer();
							String url = versionModel.getUrl();
							String vcontent = versionModel.getVcontent();
							AppUtils.updateApk(ver, minVer, vcontent, getActivity(), url);
						}

						if (analytic.getTaskNO() == 13) {// 保存顶踩记录
							// Stored so that getView and the vote buttons can read each post's
							// flag locally.
							ArrayList<CollectFlagModel> list = ((Analytic_Query) analytic).getList();
							PostCollectFlagManager.getInstance(getActivity()).savePostCollectFlag(list);
						}
					}
				}
			}, "json={\"data\":" + json + "}", spOtherInfo, "1", true);
		}

	}

	/***
	 * 将新的日志插入到数据源
	 * 
	 * @param reqList
	 *            新查询到的数据
	 */
	private void bindDatas(List<PostInfoModel> reqList) {
		// appendListData receives the current action, so the caller must have set action for this
		// request; the adapter then shares the merged list by reference.
		listInfoModels = util.appendListData(listInfoModels, reqList, action);
		adapter.bindData(listInfoModels);
		pullListView.onRefreshComplete();
		// Clearing the flag here covers database hits, which never pass through onFinish_Task.
		isRequestingData = false;
		adapter.notifyDataSetChanged();
		remind.setVisibility(View.GONE);
	}

	/**
	 * Renders the rows of listInfoModels. Click handlers capture the row position and look the
	 * post up in list at click time.
	 */
	class MyAdapter extends BaseAdapter {

		private Context context;
		/**
		 * Starts empty, so getCount returns 0 before the first bindData.
		 */
		private List<PostInfoModel> list = new ArrayList<PostInfoModel>();

		public MyAdapter(Context context) {
			this.context = context;
		}

		private void bindData(List<PostInfoModel> listData) {
			list = listData;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public PostInfoModel getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; rows have no stable ids.
			return position;
		}

		@Override
		public View getView(final int Postion, View convertView, ViewGroup parent) {
			final ViewHolderModel viewHolder;
			// A new row is inflated once and its views are cached in a ViewHolderModel stored as
			// the tag; recycled rows reuse that holder.
			if (convertView == null) {
				viewHolder = new ViewHolderModel();// viewholder在声明的是时候要声明为final的情况下才能在onclick
													// 里用viewholder.xxx.xxx调用属性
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
			// 第一条数据的顶部边距为MainFragment.body_margin,其他的为0
			ViewGroup.LayoutParams layoutParams_item = viewHolder.ll_content_item.getLayoutParams();
			// Only the first row gets the top margin MainFragment.body_margin; every other row is
			// reset to 0, because recycled views keep old params.
			if (Postion == 0) {
				((LinearLayout.LayoutParams) layoutParams_item).topMargin = MainFragment.body_margin;

			} else {
				((LinearLayout.LayoutParams) layoutParams_item).topMargin = 0;
			}
			viewHolder.ll_content_item.setLayoutParams(layoutParams_item);

			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			// 加载头像
			viewHolder.giv_head.setImageResource(R.drawable.head_default);
			viewHolder.giv_head.setTag(list.get(Postion).getUpic());
			mDownloader.imageDownload(list.get(Postion).getUpic(), viewHolder.giv_head, viewHolder.iv_loading_circle,
					"/WonderShare/userpic/", getActivity(), new OnImageDownload() {

						@Override
						public void onLocalSucc(String path) {
						}

						@Override
						public void onDownloadSucc(Bitmap bitmap, String path, String url, ImageView picture,
								byte[] gifByte) {
							GifImageView giv_head_seek = (GifImageView) pullListView.findViewWithTag(url);
							if (giv_head_seek != null && bitmap != null) {
								giv_head_seek.setImageBitmap(bitmap);
								giv_head_seek.setTag("");
							}
						}
					});
			viewHolder.tv_nick.setText(list.get(Postion).getUnickname());
			String pdateils = list.get(Postion).getPdetails();
			// The id must be an integer string. Anything else throws NumberFormatException here.
			int number = Integer.parseInt(list.get(Postion).getId());
			// Example: id "600" with non-empty details shows the text; id "560" hides it even when
			// details are present.
			if (pdateils == null || pdateils.equals("") || number < STARTID) {
				viewHolder.tv_details.setVisibility(View.GONE);
			} else {
				viewHolder.tv_details.setText(pdateils);
				viewHolder.tv_details.setVisibility(View.VISIBLE);
			}

			// 加载fl_pic
			viewHolder.fl_pic.setVisibility(View.GONE);
			String pic = list.get(Postion).getPic();
			if (pic != null && !pic.equals("null") && !pic.equals("")) {
				viewHolder.fl_pic.setVisibility(View.VISIBLE);
				// The gray placeholder, hidden loading circle and hidden GIF icon clear whatever a
				// recycled row showed before the new download starts.
				viewHolder.giv_pic.setImageResource(R.drawable.bg_default_gray);
				viewHolder.giv_pic.setTag(pic);// 以图片地址为标记，下载完成后据此找到对应的控件
				viewHolder.iv_loading_circle.setVisibility(View.GONE);
				viewHolder.iv_gif_icon.setVisibility(View.GONE);

				mDownloader.imageDownload(list.get(Postion).getPic(), viewHolder.giv_pic, viewHolder.iv_loading_circle,
						"/WonderShare/postpic/", getActivity(), new OnImageDownload() {

							@Override
							public void onLocalSucc(String path) {
								if (getItem(Postion).getPictype().equals("gif"))
									viewHolder.iv_gif_icon.setVisibility(View.VISIBLE);
							}

							@Override
							public void onDownloadSucc(Bitmap bitmap, String path, String url, ImageView picture,
									byte[] gifByte) {
								// An empty path counts as a failed download: the ImageView the
								// downloader passes back is shown and the picture stops taking
								// clicks.
								if (!path.equals("")) {// 只有path里有东西，才去设置图片，进入if里面
									if (getItem(Postion).getPictype().equals("gif")
											&& list.get(Postion).getPic() != null) {
										GifImageView giv_pic_seek = (GifImageView) pullListView.findViewWithTag(url);
										if (giv_pic_seek != null) {
											try {
												if (gifByte != null) {
													// Decoded from the downloaded bytes when given,
													// otherwise from the file at path; stopping and
													// seeking to 1 ms leaves a still frame with the play
													// icon over it until the user taps.
													giv_pic_seek.setImageDrawable(new GifDrawable(gifByte));
												} else {
													giv_pic_seek.setImageDrawable(new GifDrawable(path));
												}
												((GifDrawable) giv_pic_seek.getDrawable()).stop();
												((GifDrawable) giv_pic_seek.getDrawable()).seekTo(1);
												giv_pic_seek.setTag("");
												picture.setVisibility(View.GONE);
												viewHolder.iv_gif_icon.setVisibility(View.VISIBLE);
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									} else {
										GifImageView giv_pic_seek = (GifImageView) pullListView.findViewWithTag(url);
										if (giv_pic_seek != null && bitmap != null) {
											giv_pic_seek.setImageBitmap(bitmap);
											giv_pic_seek.setTag("");
											picture.setVisibility(View.GONE);
										}
									}
									viewHolder.giv_pic.setEnabled(true);
								} else {
									picture.setVisibility(View.VISIBLE);
									viewHolder.giv_pic.setEnabled(false);
								}
							}
						});
				// 根据图片宽高设置控件尺寸
				util.setWidgetHeight(list.get(Postion).getPicwidth(), list.get(Postion).getPicheight(),
						viewHolder.giv_pic, getActivity());

				// Pic-->ImageActivity
				viewHolder.giv_pic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Taps toggle GIF playback only once a GifDrawable is set; while the
						// placeholder shows, the tap does nothing. Stopping resets to the still
						// frame at 1 ms and shows the play icon again.
						if (list.get(Postion).getPictype().equals("gif")) {
							if (viewHolder.giv_pic.getDrawable() instanceof GifDrawable) {
								if (((GifDrawable) viewHolder.giv_pic.getDrawable()).isRunning()) {
									((GifDrawable) viewHolder.giv_pic.getDrawable()).reset();
									((GifDrawable) viewHolder.giv_pic.getDrawable()).stop();
									((GifDrawable) viewHolder.giv_pic.getDrawable()).seekTo(1);
									viewHolder.iv_gif_icon.setVisibility(View.VISIBLE);// 显示启动图标
								} else {
									((GifDrawable) viewHolder.giv_pic.getDrawable()).start();
									viewHolder.iv_gif_icon.setVisibility(View.INVISIBLE);// 隐藏启动图标
								}
							}
						} else {
							// This local ptype shadows the field. Values 2 and 3 open getPurl()
							// in the browser, each with its own analytics event. Other values of 2
							// or above do nothing. Values below 2 open ImageActivity.
							int ptype = list.get(Postion).getPtype();
							if (ptype >= 2) {
								if (ptype == 2) {
									MobclickAgent.onEvent(getActivity().getApplicationContext(), Const.YMEVENT_APP_IN_FLOW_CLICK);
									Utils.getInstance().loadWebFromBrowser(list.get(Postion).getPurl(),
											getActivity());
								}
								if (ptype == 3) {
									MobclickAgent.onEvent(getActivity().getApplicationContext(),
											Const.YMEVENT_PROMOTION_IN_FLOW_CLICK);
									Utils.getInstance().loadWebFromBrowser(list.get(Postion).getPurl(),
											getActivity());
								}
							} else {
								// ImageActivity receives a Bundle under the "url" extra that holds
								// path, high and wide.
								Intent intent = new Intent(context, ImageActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("path", list.get(Postion).getPic());
								bundle.putInt("high", list.get(Postion).getPicheight());
								bundle.putInt("wide", list.get(Postion).getPicwidth());
								intent.putExtra("url", bundle);
								startActivity(intent);
							}
						}
					}
				});
			}

			// praise and step
			viewHolder.tv_praise_count.setText(list.get(Postion).getPraisecount() + "");
			viewHolder.tv_praise_count.setTextColor(Color.rgb(186, 186, 186));
			viewHolder.iv_praise_icon.setImageResource(R.drawable.ic_digg_normal);

			viewHolder.tv_step_count.setText(list.get(Postion).getStepcount() + "");
			viewHolder.tv_step_count.setTextColor(Color.rgb(186, 186, 186));
			viewHolder.iv_step_icon.setImageResource(R.drawable.ic_bury_normal);

			int postCollectFlag = PostCollectFlagManager.getInstance(getActivity()).getPostCollectFlag(Util.uid,
					list.get(Postion).getPid());
			if (postCollectFlag == 2) {
				viewHolder.iv_praise_icon.setImageResource(R.drawable.ic_digg_pressed);
				viewHolder.tv_praise_count.setTextColor(Color.rgb(208, 107, 17));
			} else if (postCollectFlag == 3) {
				viewHolder.iv_step_icon.setImageResource(R.drawable.ic_bury_pressed);
				viewHolder.tv_step_count.setTextColor(Color.rgb(208, 107, 17));
			}
			// 顶

			viewHolder.ll_praise.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Util.sinaBind.equals("") && Util.tencentBind.equals("")) {
						Intent i = new Intent(getActivity(), LoginActivity.class);
						startActivity(i);
					} else {
						int postCollectFlag = PostCollectFlagManager.getInstance(getActivity()).getPostCollectFlag(
								Util.uid, list.get(Postion).getPid());
						String toastStr = "您已经踩过！";
						if (postCollectFlag == 2) {
							toastStr = "您已经顶过！";
						}
						if (postCollectFlag != 0) {
							Toast.makeText(getActivity(), toastStr, Toast.LENGTH_SHORT).show();
						} else {
							if (!util.isNetworkConnected(getActivity())) {
								Toast.makeText(getActivity(), MainFragment.net_disabled, Toast.LENGTH_SHORT).show();
							} else {
								// The vote is stored locally first (flag 2, count plus one in the
								// post table), then shown, then sent with postCollectTask.
								// Example: praisecount 7 becomes 8 in the database, the label and
								// the model, so a later rebind also shows 8.
								CollectFlagModel collectFlagModel = new CollectFlagModel();
								collectFlagModel.setFlag(2);
								collectFlagModel.setPcid(list.get(Postion).getPid());
								collectFlagModel.setUid(Util.uid);
								PostCollectFlagManager.getInstance(getActivity()).savePostCollectFlag(collectFlagModel);
								PostInfoManager.getInstance(getActivity()).updatePostInfo_PraiseStep(
										list.get(Postion).getPid(), 2, list.get(Postion).getPraisecount() + 1);
								viewHolder.iv_praise_icon.setImageResource(R.drawable.ic_digg_pressed);
								int r = list.get(Postion).getPraisecount() + 1;
								viewHolder.tv_praise_count.setText(r + "");
								list.get(Postion).setPraisecount(r);
								viewHolder.tv_praise_count.setTextColor(Color.rgb(208, 107, 17));
								viewHolder.tv_praise_plus_one.setText("+1");
								viewHolder.tv_praise_plus_one.startAnimation(anim);
								// After 1000 ms the +1 label is overwritten with a tab, so it
								// disappears once the animation has played.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										viewHolder.tv_praise_plus_one.setText("\t");
									}
								}, 1000);
								try {
									util.postCollectTask(list.get(Postion).getPid(), getActivity(), 2);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								MobclickAgent.onEvent(getActivity().getApplicationContext(), Const.YMEVENT_DING);
							}
						}
					}
				}
			});

			// 踩
			viewHolder.ll_step.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Util.sinaBind.equals("") && Util.tencentBind.equals("")) {
						Intent i = new Intent(getActivity(), LoginActivity.class);
						startActivity(i);
					} else {
						int postCollectFlag = PostCollectFlagManager.getInstance(getActivity()).getPostCollectFlag(
								Util.uid, list.get(Postion).getPid());
						String toastStr = "您已经踩过！";
						if (postCollectFlag == 2) {
							toastStr = "您已经顶过！";
						}
						if (postCollectFlag != 0) {
							Toast.makeText(getActivity(), toastStr, Toast.LENGTH_SHORT).show();
						} else {
							if (!util.isNetworkConnected(getActivity())) {
								Toast.makeText(getActivity(), MainFragment.net_disabled, Toast.LENGTH_SHORT).show();
							} else {
								CollectFlagModel collectFlagModel = new CollectFlagModel();
								collectFlagModel.setFlag(3);
								collectFlagModel.setPcid(list.get(Postion).getPid());
								collectFlagModel.setUid(Util.uid);
								PostCollectFlagManager.getInstance(getActivity()).savePostCollectFlag(collectFlagModel);
								PostInfoManager.getInstance(getActivity()).updatePostInfo_PraiseStep(
										list.get(Postion).getPid(), 3, list.get(Postion).getStepcount() + 1);
								viewHolder.iv_step_icon.setImageResource(R.drawable.ic_bury_pressed);
								int s = list.get(Postion).getStepcount() + 1;
								viewHolder.tv_step_count.setText(s + "");
								list.get(Postion).setStepcount(s);
								viewHolder.tv_step_count.setTextColor(Color.rgb(208, 107, 17));
								viewHolder.tv_step_plus_one.setText("+1");
								viewHolder.tv_step_plus_one.startAnimation(anim);
								new Handler().postDelayed(new Runnable() {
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
				}
			});

			// 分享

			viewHolder.ibtn_share.setOnClickListener(new View.OnClickListener() {
				// Requires a binding and a network; the popup is filled with the post at this
				// position and shown anchored to the activity's fl_content view.
				@Override
				public void onClick(View v) {
					if (Util.sinaBind.equals("") && Util.tencentBind.equals("")) {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
					} else {
						if (!Utils.getInstance().isNetworkConnected(getActivity())) {
							Toast.makeText(getActivity(), MainFragment.net_disabled, Toast.LENGTH_SHORT).show();
						} else {
							shareWindow.setInfoModel(list.get(Postion));
							util.showPopupWindow(getActivity(), shareWindow,
									getActivity().findViewById(R.id.fl_content));
						}
					}
				}
			});

			return convertView;
		}
	}

	@Override
	public void onPause() {
		// Paired with onResume so MobclickAgent can track this page's visible time.
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(getActivity());
	}

	/**
	 * <li/>功能 :这个方法是给mainfragment里调用的刷新数据的方法
	 */
	public void refreshData() {
		String pid = "";
		// During a pending request it only broadcasts the current true state and returns.
		if (isRequestingData) {
			BroadcastUtils.sendRefreshCompleteBroadcast(isRequestingData, getActivity());
			return;
		} else if (listInfoModels == null || listInfoModels.size() == 0) {
			if (!util.isNetworkConnected(getActivity())) {
				Toast.makeText(getActivity(), MainFragment.net_disabled, Toast.LENGTH_SHORT).show();
				BroadcastUtils.sendRefreshCompleteBroadcast(isRequestingData, getActivity());
				return;
			} else {
				rlNetStatus.setVisibility(View.GONE);
				pullListView.setVisibility(View.VISIBLE);
				remind.setVisibility(View.VISIBLE);
				getDataFromNet();
				pullListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		} else {
			// Otherwise it asks for posts above the top row with action 0, locally first, making
			// ivLoading visible only when the network is used.
			pullListView.setVisibility(View.GONE);
			remind.setVisibility(View.VISIBLE);
			animation.start();
			action = 0;
			pid = (listInfoModels != null && listInfoModels.size() != 0) ? listInfoModels.get(0).getPid() : "";
			try {
				jsonArray = new JSONArray();
				JSONObject jpost = new JSONObject();
				jpost.put("ino", 5);
				jpost.put("ptype", ptype);
				jpost.put("ptid", "");
				jpost.put("action", action);
				jpost.put("pid", pid);
				jpost.put("getcount", countpage);

				List<PostInfoModel> postInfo = PostInfoManager.getInstance(getActivity()).getPostInfo(jpost);

				if (postInfo.size() == 0) {
					if (util.isNetworkConnected(getActivity())) {
						isRequestingData = true;
						ivLoading.setVisibility(View.VISIBLE);
						jsonArray.put(jpost);
						String json = jsonArray.toString();
						TaskCore.getInstance(getActivity()).sendTasks(taskListener, "json={\"data\":" + json + "}",
								spOtherInfo, "1", true);
					} else {
						Toast.makeText(getActivity(), MainFragment.net_disabled, Toast.LENGTH_SHORT).show();
					}
				} else {
					bindDatas(postInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Whichever branch ran, the frame animation is stopped and the list shown again; the
			// broadcast reports true only while a network request is pending, whose result then
			// arrives in onFinish_Task.
			animation.stop();
			// 发送广播通知Main刷新状态
			BroadcastUtils.sendRefreshCompleteBroadcast(isRequestingData, getActivity());
			remind.setVisibility(View.GONE);
			pullListView.setVisibility(View.VISIBLE);

			// The adapter is set again before notifying, as in the retry panel click.
			pullListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

		}
	}
}
