package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * The scroll listener of the history lists. Their rows are bound straight from the cursor, with no
 * background work to pause while the list moves, so scrolling needs no action here.
 */
public final class AdapterScrollListener implements AbsListView.OnScrollListener {
	final BaseAdapter adapter;

	public AdapterScrollListener(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
