/*
 * Click handler that closes the options panel and opens the people selection screen for a result
 * under request code 1001, passing the numbers already in the conversation as existing numbers.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

final class AddPeopleClickListener implements View.OnClickListener {
	AddPeopleClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
        String[] numberList;
        this.activity.toggleOptionsPanel();
        Intent intent = new Intent(this.activity, IMSPeopleSelectionActivity.class);
        // A one-to-one chat passes only the current number and also asks the picker to show a
        // group name entry.
        if (SendMessageActivity.isGroupChat) {
            numberList = this.activity.groupMembers;
        } else {
            intent.putExtra("showgroupname", true);
            numberList = new String[]{SendMessageActivity.currentNumber};
        }
        intent.putExtra("existingnumbers", numberList);
        this.activity.startActivityForResult(intent, 1001);
	}

    final SendMessageActivity activity;
}
