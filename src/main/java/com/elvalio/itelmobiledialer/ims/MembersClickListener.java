package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class MembersClickListener implements View.OnClickListener {
	MembersClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
        // The options panel closes before the dialog opens. A one-to-one chat
        // shows a single-entry list holding the current number.
        this.activity.optionsLayout.setVisibility(View.GONE);
        if (SendMessageActivity.isGroupChat) {
            this.activity.showMembersDialog(this.activity.groupMembers);
        } else {
            this.activity.showMembersDialog(new String[]{SendMessageActivity.currentNumber});
        }
	}

    final SendMessageActivity activity;
}
