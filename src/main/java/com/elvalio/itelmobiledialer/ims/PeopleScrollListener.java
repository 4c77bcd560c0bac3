package com.elvalio.itelmobiledialer.ims;

import android.util.Log;
import android.widget.AbsListView;

// Referenced classes of package com.elvalio.itelmobiledialer.ims:
//            IMSPeopleSelectionActivity

final class PeopleScrollListener implements android.widget.AbsListView.OnScrollListener {
	final IMSPeopleSelectionActivity activity;
	
	PeopleScrollListener(IMSPeopleSelectionActivity imspeopleselectionactivity) {
		activity = imspeopleselectionactivity;
	}

	@Override
	public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public final void onScrollStateChanged(AbsListView absListView, int scrollState) {
		// 2 is a fling and 1 a touch scroll, and both pause the fetcher. Only idle, meaning any
		// other state, resumes it, so nothing is fetched while the list moves.
		if (scrollState == 2) {
			Log.d("JDoe", "fetcher paused");
			activity.fetcher.setPauseWork(true);
		} else if (scrollState == 1) {
			activity.fetcher.setPauseWork(true);
		} else {
			Log.d("JDoe", "fetcher resumed");
			activity.fetcher.setPauseWork(false);
		}
	}
}
