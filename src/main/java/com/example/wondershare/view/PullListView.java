/*
 * Adds a pull-down header and a load-more footer to a ListView and drives both from one busy flag.
 * Touch handling tracks the finger from the top of the list and opens the header by half the
 * finger's travel. Releasing once the header is fully open starts a refresh. Scrolling to the end
 * or tapping the footer starts loading more. Either path sets busy and calls the listener once,
 * and onRefreshComplete must be called afterwards or neither path fires again.
 */
package com.example.wondershare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.wondershare.R;

/**
 * A list that the user pulls down to refresh (a header) and that loads more at its end (a
 * footer): reaching the end by scrolling, or tapping the footer. onRefresh fires once, true for a
 * refresh and false for more, and no more until onRefreshComplete.
 */
public class PullListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh(boolean isRefresh);
	}

	/** Finger travel per pixel that the header opens. */
	private static final float PULL_RATIO = 2f;

	private View header, footer;
	private TextView tvTips, tvFooter;
	private int headerHeight;
	/**
	 * Holds -1 while no pull is being tracked.
	 */
	private float startY = -1;
	private boolean releaseToRefresh;
	private boolean busy;
	private int scrollState = SCROLL_STATE_IDLE;
	private OnRefreshListener listener;

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(true, true);
	}

	public PullListView(Context context, boolean loadMore, boolean pullRefresh) {
		super(context);
		init(loadMore, pullRefresh);
	}

	private void init(boolean loadMore, boolean pullRefresh) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		if (pullRefresh) {
			header = inflater.inflate(R.layout.listview_header, this, false);
			tvTips = (TextView) header.findViewById(R.id.head_tipsTextView);
			header.measure(0, 0);
			headerHeight = header.getMeasuredHeight();
			// A negative top padding equal to the header's height hides it above the first row.
			header.setPadding(0, -headerHeight, 0, 0);
			addHeaderView(header, null, false);
		}
		if (loadMore) {
			footer = inflater.inflate(R.layout.listview_footer, this, false);
			tvFooter = (TextView) footer.findViewById(R.id.footer_text);
			footer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadMore();
				}
			});
			addFooterView(footer, null, false);
		}
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/** Closes the header and the footer after the listener's data has arrived. */
	public void onRefreshComplete() {
		busy = false;
		if (header != null) {
			header.setPadding(0, -headerHeight, 0, 0);
			tvTips.setText("下拉刷新");
		}
		if (footer != null) {
			tvFooter.setText("加载更多");
			footer.findViewById(R.id.footer_loading).setVisibility(View.GONE);
		}
	}

	private void loadMore() {
		if (busy || listener == null) {
			return;
		}
		busy = true;
		tvFooter.setText("正在加载...");
		footer.findViewById(R.id.footer_loading).setVisibility(View.VISIBLE);
		listener.onRefresh(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While busy or without a listener, pulls are ignored and the list scrolls normally.
		if (header != null && !busy && listener != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (startY < 0 && getFirstVisiblePosition() == 0) {
					startY = ev.getY();
				}
				// For example, headerHeight 60 and a 150-pixel drag give pulled 75, a top padding
				// of 15, and release-to-refresh because 75 is at least 60.
				int pulled = startY < 0 ? 0 : (int) ((ev.getY() - startY) / PULL_RATIO);
				if (pulled > 0) {
					header.setPadding(0, pulled - headerHeight, 0, 0);
					releaseToRefresh = pulled >= headerHeight;
					tvTips.setText(releaseToRefresh ? "松开刷新" : "下拉刷新");
					// Keeps the list at its top while the header opens and the event is consumed.
					setSelection(0);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				if (releaseToRefresh) {
					releaseToRefresh = false;
					busy = true;
					header.setPadding(0, 0, 0, 0);
					tvTips.setText("正在刷新...");
					listener.onRefresh(true);
					return true;
				}
				// Released short of full height: the header snaps shut and the event falls through
				// to the list.
				header.setPadding(0, -headerHeight, 0, 0);
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		scrollState = state;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// An idle state skips calls made by layout alone, so only a scroll that the user started
		// can load more. The counts include the header and footer.
		if (footer != null && scrollState != SCROLL_STATE_IDLE
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadMore();
		}
	}
}
