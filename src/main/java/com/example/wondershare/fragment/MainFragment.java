/*
 * Hosts three tabs (hot pictures, crosstalk and classify) as buttons over child fragments in the
 * shouyeFragment container. setTabSelection greys every button and hides any visible child in one
 * transaction. It then highlights the chosen button and, in a second transaction, adds that tab's
 * fragment on first use or shows it afterwards. Each tab click also sends a title-change
 * broadcast. While the fragment is resumed, a receiver forwards refresh broadcasts to the picture
 * or crosstalk fragment, and onStart copies the app name, margin and message strings into fields.
 */
package com.example.wondershare.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.example.wondershare.R;
import com.example.wondershare.utils.BroadcastUtils;
import com.example.wondershare.utils.Const;
import com.umeng.analytics.MobclickAgent;

public class MainFragment extends Fragment implements View.OnClickListener {
	private MyRefreshReceiver refreshReceiver;

	private Button hotPicture;
	private Button crossTalk;
	private Button classify;

	private PictureFragment pictureFragment;// 热图
	private CrossTalkFragment crossTalkFragment;// 段子
	private ClassifyFragment classifyFragment;// 分类

	private String appName;// 程序名
	/**
	 * These static copies are filled in onStart, so they hold 0 or empty strings until this
	 * fragment has started once.
	 */
	public static int body_margin = 0;// 边距
	public static String net_disabled = "";// 网络不可用
	public static String no_more_data = "";// 没有数据
	public static String net_connect_error = "";// 网络连接失败

	// 清除选中
	private void clearSelection() {
		// All three tabs return to a transparent background, grey 142,142,142 text and a grey
		// icon, so setTabSelection only has to restyle the chosen tab.
		hotPicture.setBackgroundColor(Color.TRANSPARENT);
		crossTalk.setBackgroundColor(Color.TRANSPARENT);
		classify.setBackgroundColor(Color.TRANSPARENT);

		hotPicture.setTextColor(Color.rgb(142, 142, 142));
		crossTalk.setTextColor(Color.rgb(142, 142, 142));
		classify.setTextColor(Color.rgb(142, 142, 142));

		hotPicture.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.ic_hotpic_gray, 0, 0);
		crossTalk.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.ic_crosstalk_gray, 0, 0);
		classify.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.ic_classify_gray, 0, 0);
	}

	// 隐藏Fragment
	private void hideFragments() {
		// Only children that were already created and are visible get hidden, because null ones
		// have not been added yet. This transaction is committed on its own, before the one that
		// adds or shows the chosen tab.
		FragmentTransaction transaction = getChildFragmentManager()
				.beginTransaction();
		if (pictureFragment != null && pictureFragment.isVisible()) {
			transaction.hide(pictureFragment);
		}
		if (crossTalkFragment != null && crossTalkFragment.isVisible()) {
			transaction.hide(crossTalkFragment);
		}
		if (classifyFragment != null && classifyFragment.isVisible()) {
			transaction.hide(classifyFragment);
		}
		transaction.commitAllowingStateLoss();
	}

	private void setTabSelection(int index) {
		// 每次选中之前先清楚掉上次的选中状态
		clearSelection();
		// 隐藏已显示的Fragment
		hideFragments();
		FragmentTransaction transaction = getChildFragmentManager()
				.beginTransaction();
		// An index outside 0 to 2 leaves every tab grey and every child hidden, and commits an
		// empty transaction.
		switch (index) {
		case 0:
			// 当点击了热图tab时，改变控件的图片和文字颜色
			hotPicture.setBackgroundResource(R.drawable.bg_tab_red_select);
			hotPicture.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_hotpic_white, 0, 0);
			hotPicture.setTextColor(Color.WHITE);
			// Children are created lazily and kept afterwards, so switching tabs hides and shows
			// the same instances and keeps their state instead of rebuilding them.
			if (pictureFragment == null) {
				// 如果pictureFragment为空，则创建一个并添加到界面上
				pictureFragment = new PictureFragment();
				transaction.add(R.id.shouyeFragment, pictureFragment);
				System.out.println("-->>add: pictureFragment");
			} else {
				// 如果pictureFragment不为空，则直接将它显示出来
				transaction.show(pictureFragment);
				System.out.println("-->>show: pictureFragment");
			}
			break;
		case 1:
			// 当点击了段子tab时，改变控件的图片和文字颜色
			crossTalk.setBackgroundResource(R.drawable.bg_tab_red_select);
			crossTalk.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_crosstalk_white, 0, 0);
			crossTalk.setTextColor(Color.WHITE);
			if (crossTalkFragment == null) {
				// 如果crossTalkFragment为空，则创建一个并添加到界面上
				crossTalkFragment = new CrossTalkFragment();
				transaction.add(R.id.shouyeFragment, crossTalkFragment);
				System.out.println("-->>add: crossTalkFragment");
			} else {
				// 如果crossTalkFragment不为空，则直接将它显示出来
				transaction.show(crossTalkFragment);
				System.out.println("-->>show: crossTalkFragment");
			}
			break;
		case 2:
			// 当点击了分类tab时，改变控件的图片和文字颜色
			classify.setBackgroundResource(R.drawable.bg_tab_red_select);
			classify.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_classify_white, 0, 0);
			classify.setTextColor(Color.WHITE);
			if (classifyFragment == null) {
				// 如果classifyFragment为空，则创建一个并添加到界面上
				classifyFragment = new ClassifyFragment();
				transaction.add(R.id.shouyeFragment, classifyFragment);
				System.out.println("-->>add: classifyFragment");
			} else {
				// 如果classifyFragment不为空，则直接将它显示出来
				transaction.show(classifyFragment);
				System.out.println("-->>show: classifyFragment");
			}
			break;
		default:
			break;
		}
		// commitAllowingStateLoss lets the switch run even after the activity has saved its state.
		// The cost is that the change is lost if that saved state is restored.
		transaction.commitAllowingStateLoss();
	}

	public void initView(View view) {
		hotPicture = (Button) view.findViewById(R.id.hotPicture);
		crossTalk = (Button) view.findViewById(R.id.crossTalk);
		classify = (Button) view.findViewById(R.id.classify);
	}

	public boolean isPictureFragmentHidden() {
		// pictureFragment is non-null only after setTabSelection(0) has run, which onCreateView
		// does. Calling this before the view is created throws a NullPointerException.
		return pictureFragment.isHidden();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hotPicture:
			// 当点击了热图tab时，选中第1个tab
			setTabSelection(0);
			BroadcastUtils.sendChangeTitleBroadcast("热图", appName, getActivity());
			break;
		case R.id.crossTalk:
			// 当点击了段子tab时，选中第2个tab
			setTabSelection(1);
			BroadcastUtils.sendChangeTitleBroadcast("段子", appName, getActivity());
			break;
		case R.id.classify:
			// 当点击了分类tab时，选中第3个tab
			setTabSelection(2);
			BroadcastUtils.sendChangeTitleBroadcast("分类", appName, getActivity());
			break;
		default:
			break;
		}
		MobclickAgent.onResume(getActivity()); // 统计页面
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_fragment, container, false);
		initView(view);
		setListener();
		// Tab 0 is selected on every view creation, which also creates the pictureFragment that
		// isPictureFragmentHidden depends on.
		setTabSelection(0);// 首先显示热图界面
		return view;
	}

	@Override
	public void onPause() {
		// The null check covers a pause with no earlier resume. Each resume registers a fresh
		// receiver, and unregistering it here keeps registrations paired with pauses.
		if (refreshReceiver != null) {
			getActivity().unregisterReceiver(refreshReceiver);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// Refresh broadcasts are heard only between onResume and onPause, so one sent while paused
		// does not reach this fragment.
		refreshReceiver = new MyRefreshReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Const.ACTION_REFRESH_DATA);
		getActivity().registerReceiver(refreshReceiver, filter);
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		appName = getActivity().getResources().getString(R.string.app_name);
		body_margin = (int) getActivity().getResources().getDimension(
				R.dimen.body_margin);
		net_disabled = getActivity().getResources().getString(
				R.string.net_disabled);
		no_more_data = getActivity().getResources().getString(
				R.string.no_more_data);
		net_connect_error = getActivity().getResources().getString(
				R.string.net_connect_error);
	}

	// 点击监听
	public void setListener() {
		hotPicture.setOnClickListener(this);
		crossTalk.setOnClickListener(this);
		classify.setOnClickListener(this);
	}

	// 显示热图界面
	public void showPictureFragment() {
		// Does nothing when the picture tab is already showing, which avoids a redundant
		// transaction and title broadcast.
		if (isPictureFragmentHidden()) {
			// 选中第1个tab
			setTabSelection(0);
			BroadcastUtils.sendChangeTitleBroadcast("热图", appName, getActivity());
		}
	}

	/**
	 * 刷新数据广播
	 * 
	 */
	private class MyRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The fragmentId extra picks the target. Any other value, a missing extra, or a child
			// that has not been created yet is ignored.
			String fragmentId = intent.getStringExtra("fragmentId");
			if ("pictureFragment".equals(fragmentId) && pictureFragment != null) {
				pictureFragment.refreshData();
			} else if ("crossTalkFragment".equals(fragmentId)
					&& crossTalkFragment != null) {
				crossTalkFragment.refreshData();
			}
		}
	}

}
