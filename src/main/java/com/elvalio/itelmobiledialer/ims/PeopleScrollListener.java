package com.elvalio.itelmobiledialer.ims;

import android.util.Log;
import android.widget.AbsListView;

final class PeopleScrollListener implements android.widget.AbsListView.OnScrollListener {
	final IMSPeopleSelectionActivity activity;
	
	PeopleScrollListener(IMSPeopleSelectionActivity peopleSelectionActivity) {
		activity = peopleSelectionActivity;
	}

	@Override
	public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public final void onScrollStateChanged(AbsListView absListView, int scrollState) {
		// A fling and a touch scroll both pause the fetcher. Only idle, meaning any
		// other state, resumes it, so nothing is fetched while the list moves.
		if (scrollState == SCROLL_STATE_FLING) {
			Log.d("JDoe", "fetcher paused");
			activity.fetcher.setPauseWork(true);
		} else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			activity.fetcher.setPauseWork(true);
		} else {
			Log.d("JDoe", "fetcher resumed");
			activity.fetcher.setPauseWork(false);
		}
	}
}
