/*
 * Handles a tap on a member's call button by sending an in-app local broadcast that carries the
 * number under "startcall", and then closing the members dialog.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

final class CallMemberClickListener implements View.OnClickListener {
    final GroupMembersFragment.MembersAdapter adapter;
    final String number;

    CallMemberClickListener(GroupMembersFragment.MembersAdapter membersAdapter, String phone) {
        adapter = membersAdapter;
        number = phone;
    }

    @Override
    public final void onClick(View view) {
        Intent startCallIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        startCallIntent.putExtra("startcall", this.number);
        // LocalBroadcastManager reaches only receivers registered inside this process for the same
        // action string.
        android.support.v4.content.LocalBroadcastManager.getInstance(this.adapter.fragment.getActivity()).sendBroadcast(startCallIntent);
        this.adapter.fragment.dismiss();
    }
}
