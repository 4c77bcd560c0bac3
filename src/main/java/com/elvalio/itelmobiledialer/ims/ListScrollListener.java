/*
 * Scroll listener on the group members list that sets the fragment's image loader pause flag from
 * the list's scroll state. It needs the fragment's imageLoader to exist before the first state
 * change.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.AbsListView;

final class ListScrollListener implements AbsListView.OnScrollListener {
    final GroupMembersFragment fragment;

    ListScrollListener(GroupMembersFragment groupMembersFragment) {
        fragment = groupMembersFragment;
    }

    /**
     * Only changes of scroll state matter here, so per-frame position updates are ignored.
     */
    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image work pauses while the list moves and resumes
        // once it is idle.
        if (scrollState == SCROLL_STATE_FLING) {
            fragment.imageLoader.setPauseWork(true);
        } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            fragment.imageLoader.setPauseWork(true);
        } else {
            fragment.imageLoader.setPauseWork(false);
        }
    }
}
