/*
 * Opens the conversation for one history row and marks its messages read. A group row passes its
 * group id and member numbers to SendMessageActivity, and a one-to-one row passes its number.
 * After the activity starts, the same number or group is marked read in ContactDatabase, and the
 * hosting IMSFragmentActivity is asked to refresh.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.database.ContactDatabase;

final class HistoryItemClickListener implements android.view.View.OnClickListener {
	final ImsHistoryFragment2.HistoryAdapter adapter;
	final long messageId;
	final String groupId;
	final String number;
	
	HistoryItemClickListener(ImsHistoryFragment2.HistoryAdapter historyAdapter, long messageId, String groupId, String number) {
		adapter = historyAdapter;
		this.messageId = messageId;
		this.groupId = groupId;
		this.number = number;
	}

	@Override
	public final void onClick(View view) {
		Intent intent = new Intent(adapter.fragment.getActivity(), SendMessageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.putExtra("_id", messageId);
		// A non-null groupId means a group chat, whose member numbers are read from the database
		// at click time.
		if (groupId != null) {
			intent.putExtra("groupid", groupId);
			String selectedNumbers[] = ContactDatabase
					.getInstance(adapter.fragment.getActivity()).getGroupMembers(
							groupId);
			intent.putExtra("selectednumbers", selectedNumbers);
		} else {
			intent.putExtra("number", number);
		}
		adapter.fragment.startActivity(intent);
		if (groupId == null) {
			ContactDatabase.getInstance(adapter.fragment.getActivity()).markMessagesRead(number);
		} else {
			ContactDatabase.getInstance(adapter.fragment.getActivity()).markGroupMessagesRead(groupId);
		}
		((IMSFragmentActivity) adapter.fragment.getActivity()).refresh();
	}
}
