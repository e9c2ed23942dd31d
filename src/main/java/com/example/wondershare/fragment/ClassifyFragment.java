/*
 * Shows the post types from Util.getPostTypeModelList as a grid of tiles, each with a background,
 * a logo and a name, and opens ClassifyActivity for the tapped type. onCreate builds the adapter
 * and the Utils handle. onCreateView then inflates the grid, passes it to Utils.setGridview, binds
 * the list and attaches the adapter, so onCreate must run first. Page visits are reported to
 * MobclickAgent on resume and pause.
 */
package com.example.wondershare.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.activity.ClassifyActivity;
import com.example.wondershare.model.PostTypeModel;
import com.example.wondershare.utils.DensityUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ClassifyFragment extends Fragment {
	private Utils util;
	private GridView gridView;
	private GridViewAdapter adapter;

	/**
	 * Caches a tile's child views on the row through setTag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		private LinearLayout classifyItemLayout;
		private TextView Ptname;
		private ImageView imageView;
	}

	public class GridViewAdapter extends BaseAdapter {

		Context context;
		private List<PostTypeModel> list = new ArrayList<PostTypeModel>();
		/**
		 * Read once in the constructor, which calls getActivity, so the adapter must be built
		 * while the fragment is attached.
		 */
		private int screenHeight;

		public GridViewAdapter(Context context) {
			this.context = context;
			screenHeight = (int) Utils.getInstance().getPhoneHeight(
					getActivity());
		}

		/**
		 * Swaps the reference without notifying the grid, so callers must call
		 * notifyDataSetChanged. The list must not be null, because getCount calls size on it.
		 */
		public void bindData(List<PostTypeModel> list) {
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

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.classify_item_1, parent, false);
				holder.classifyItemLayout = (LinearLayout) convertView
						.findViewById(R.id.classify_item_layout);
				AbsListView.LayoutParams params = (AbsListView.LayoutParams) holder.classifyItemLayout
						.getLayoutParams();
				// Two rows share the screen height left after reserving 75 + 74 dp. If that
				// converts to 447 px on a 1920 px screen, each tile is (1920 - 447) / 2 = 736 px
				// tall. This runs only on inflation, because recycled rows keep their params.
				int top = DensityUtils.dip2px(getActivity(), 75 + 74);
				params.height = (screenHeight - top) / 2;
				holder.classifyItemLayout.setLayoutParams(params);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.classify_image);
				holder.Ptname = (TextView) convertView
						.findViewById(R.id.classify_image_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Content and the listener are set on every call, not only on inflation, because a
			// recycled row may now show a different position.
			holder.classifyItemLayout.setBackgroundResource(list.get(position)
					.getBgPicId());
			holder.imageView.setImageResource(list.get(position).getLogoId());
			holder.Ptname.setText(list.get(position).getPtname());

			holder.classifyItemLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							ClassifyActivity.class);
					// The listener captures this call's position, so the extras name the item
					// currently bound to the tile.
					intent.putExtra("ptid", list.get(position).getPtid());
					intent.putExtra("ptname", list.get(position).getPtname());
					startActivity(intent);
				}
			});

			return convertView;
		}

	}

	private void bindDatas(List<PostTypeModel> list) {
		adapter.bindData(list);
		adapter.notifyDataSetChanged();
	}

	public void initView() {
		Util.downloadCount = 0;
		adapter = new GridViewAdapter(getActivity());
		util = Utils.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.classify, container, false);
		gridView = (GridView) view.findViewById(R.id.gridView_classify);
		util.setGridview(getActivity(), gridView);
		bindDatas(Util.getPostTypeModelList());
		gridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity()); // 统计页面
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(getActivity()); // 统计页面
	}

}
