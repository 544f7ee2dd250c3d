package com.eagletsoft.mobi.common.adapter;

import android.widget.AbsListView;

/**
 * Tells when the user has scrolled a list to its first or its last row (to load more there).
 */
public abstract class ListScrollingMonitor implements AbsListView.OnScrollListener {

	private int scrollState = SCROLL_STATE_IDLE;

	protected abstract void reachTop();

	protected abstract void reachBottom();

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollState == SCROLL_STATE_IDLE || visibleItemCount == 0) {
			return;
		}
		if (firstVisibleItem == 0 && view.getChildAt(0).getTop() >= view.getPaddingTop()) {
			reachTop();
		}
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			reachBottom();
		}
	}
}
