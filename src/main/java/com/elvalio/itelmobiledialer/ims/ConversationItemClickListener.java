/*
 * Opens a conversation from a history row. A tap launches SendMessageActivity with the row id and
 * either the group id plus its member numbers or the single phone number. It then marks that
 * conversation's messages read in the database and asks the hosting IMSFragmentActivity to
 * refresh.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.database.ContactDatabase;

final class ConversationItemClickListener implements View.OnClickListener {
    final ImsHistoryFragment.HistoryAdapter owner;
    final long rowId;
    final String groupId;
    final String phoneNumber;

    ConversationItemClickListener(ImsHistoryFragment.HistoryAdapter adapter, long row, String group, String number) {
        owner = adapter;
        rowId = row;
        groupId = group;
        phoneNumber = number;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(owner.fragment.getActivity(), SendMessageActivity.class);
        // setFlags replaces any flags already on the intent rather than adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("_id", rowId);
        // A non-null groupId makes this a group conversation, and in that case phoneNumber is not
        // passed.
        if (groupId != null) {
            intent.putExtra("groupid", groupId);
            intent.putExtra("selectednumbers", ContactDatabase.getInstance(owner.fragment.getActivity()).getGroupMembers(groupId));
        } else {
            intent.putExtra("number", phoneNumber);
        }
        owner.fragment.startActivity(intent);
        // Uses the same group-or-number choice as above, and runs after startActivity returns.
        if (groupId == null) {
            ContactDatabase.getInstance(owner.fragment.getActivity()).markMessagesRead(phoneNumber);
        } else {
            ContactDatabase.getInstance(owner.fragment.getActivity()).markGroupMessagesRead(groupId);
        }
        ((IMSFragmentActivity) owner.fragment.getActivity()).refresh();
    }
}
