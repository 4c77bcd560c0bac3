/*
 * Click handler that closes the options panel and opens people selection in members-only mode,
 * seeded with the current group members, for a result under request code 1002.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

final class GroupMembersClickListener implements View.OnClickListener {
	GroupMembersClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
        this.activity.toggleOptionsPanel();
        Intent intent = new Intent(this.activity, IMSPeopleSelectionActivity.class);
        intent.putExtra("showonlygroupmembers", true);
        intent.putExtra("existingnumbers", this.activity.groupMembers);
        this.activity.startActivityForResult(intent, 1002);
	}

    final SendMessageActivity activity;
}
