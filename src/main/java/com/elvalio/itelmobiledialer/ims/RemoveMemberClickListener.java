/*
 * Handles a tap on a member's remove button by broadcasting, inside the app, a request that
 * carries the group id and the number, then closing the dialog.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

final class RemoveMemberClickListener implements View.OnClickListener {
    final GroupMembersFragment.MembersAdapter adapter;
    final String number;

    RemoveMemberClickListener(GroupMembersFragment.MembersAdapter membersAdapter, String phone) {
        adapter = membersAdapter;
        number = phone;
    }

    @Override
    public final void onClick(View view) {
        Intent removeMemberIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // A two-element array: index 0 is the group id and index 1 is the number.
        removeMemberIntent.putExtra("removegroupmember", new String[]{this.adapter.fragment.groupId, this.number});
        android.support.v4.content.LocalBroadcastManager.getInstance(this.adapter.fragment.getActivity()).sendBroadcast(removeMemberIntent);
        // The list is not updated here; the dialog simply closes.
        this.adapter.fragment.dismiss();
    }
}
