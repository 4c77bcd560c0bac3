/*
 * Tap handler on the history screen that opens IMSPeopleSelectionActivity with showgroupname set
 * and waits for a result in the fragment.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

final class OpenPeopleSelectionClickListener implements View.OnClickListener {
    final ImsHistoryFragment fragment;

    OpenPeopleSelectionClickListener(ImsHistoryFragment historyFragment) {
        fragment = historyFragment;
    }

    @Override
    public final void onClick(View view) {
        Intent openPeopleSelectionIntent = new Intent(this.fragment.getActivity(), IMSPeopleSelectionActivity.class);
        openPeopleSelectionIntent.putExtra("showgroupname", true);
        // The fragment's result handler must check for request code 1001 to pick up the reply.
        this.fragment.startActivityForResult(openPeopleSelectionIntent, 1001);
    }
}
