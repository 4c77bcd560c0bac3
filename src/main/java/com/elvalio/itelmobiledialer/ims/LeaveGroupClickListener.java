package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class LeaveGroupClickListener implements View.OnClickListener {
	LeaveGroupClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	/**
	 * Sends the leave command while the static groupId still names the open group, then closes the
	 * screen.
	 */
	public final void onClick(View view) {
        SendMessageActivity.sendGroupCommand(this.activity, "leavegroup", SendMessageActivity.groupId);
        this.activity.finish();
	}

    final SendMessageActivity activity;
}
