/*
 * Click handler that sends a leavegroup request for the static current group id through the
 * activity, then closes the chat screen.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class LeaveGroupClickListener implements View.OnClickListener {
	LeaveGroupClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
        this.activity.sendDialerExtra("leavegroup", SendMessageActivity.groupId);
        this.activity.finish();
	}

    final SendMessageActivity activity;
}
