/*
 * Broadcast receiver owned by the send-message screen that updates its views and the shared group
 * state from intent extras. A status_changed value takes precedence and sets the presence icon.
 * Otherwise the first matching key among balance, registration, group creation, name, members,
 * info, leave, join and image updates is handled. Group-scoped keys act only when their value
 * equals the static SendMessageActivity.groupId, so broadcasts for other groups change nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

final class GroupBroadcastReceiver extends BroadcastReceiver {
	GroupBroadcastReceiver(SendMessageActivity activity) {
		super();
		this.activity = activity;
	}

    public final void onReceive(Context ctx, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // -1 is the default when the key is absent. Any present value returns here, and values
            // outside 1 to 4 change nothing.
            int changedStatus = extras.getInt("status_changed", -1);
            if (changedStatus != -1) {
                switch (changedStatus) {
                    case 1:
                        this.activity.statusIcon.setImageResource(android.R.drawable.presence_online);
                        return;
                    case 2:
                        this.activity.statusIcon.setImageResource(android.R.drawable.presence_busy);
                        return;
                    case 3:
                        this.activity.statusIcon.setImageResource(android.R.drawable.presence_away);
                        return;
                    case 4:
                        this.activity.statusIcon.setImageResource(android.R.drawable.presence_offline);
                        return;
                    default:
                        return;
                }
            }
            // Keys are checked in this order and only the first one found is handled.
            if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                this.activity.updateTitle(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                this.activity.setActiveState(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.group_created")) {
                // Only a group chat still waiting for its id takes the created id, then unlocks
                // the message box with its normal hint.
                if (SendMessageActivity.isGroupChat && SendMessageActivity.groupId == null) {
                    SendMessageActivity.groupId = extras.getString("com.elvalio.itelmobiledialer.message.group_created");
                    this.activity.messageInput.setEnabled(true);
                    this.activity.messageInput.setHint("Enter your text");
                }
            } else if (extras.containsKey("update_group_name")) {
                if (extras.getString("update_group_name").equals(SendMessageActivity.groupId)) {
                    // The name is re-read from the contact database before it is shown.
                    this.activity.groupName = this.activity.contactDatabase.getGroupName(SendMessageActivity.groupId);
                    this.activity.nameView.setText(this.activity.groupName);
                }
            } else if (extras.containsKey("update_group_members")) {
                if (extras.getString("update_group_members").equals(SendMessageActivity.groupId)) {
                    // Members are reloaded from the database before the participant display is
                    // refreshed.
                    this.activity.groupMembers = this.activity.contactDatabase.getGroupMembers(SendMessageActivity.groupId);
                    this.activity.refreshParticipants();
                }
            } else if (extras.containsKey("update_group_info")) {
                if (extras.getString("update_group_info").equals(SendMessageActivity.groupId)) {
                    // Refreshes both the member list and the displayed name for the current group.
                    this.activity.groupMembers = this.activity.contactDatabase.getGroupMembers(SendMessageActivity.groupId);
                    this.activity.refreshParticipants();
                    this.activity.groupName = this.activity.contactDatabase.getGroupName(SendMessageActivity.groupId);
                    this.activity.nameView.setText(this.activity.groupName);
                }
            } else if (extras.containsKey("group_left")) {
                if (extras.getString("group_left").equals(SendMessageActivity.groupId)) {
                    // Closes the chat with a toast when the current group reports being left.
                    this.activity.finish();
                    Toast.makeText(this.activity, "you have been kicked", Toast.LENGTH_SHORT).show();
                }
            } else if (extras.containsKey("group_joined")) {
                if (extras.getString("group_joined").equals(SendMessageActivity.groupId)) {
                    // Rejoining the current group calls showMessageSending on the activity.
                    this.activity.showMessageSending();
                }
            } else if (extras.containsKey("image_updated")) {
                String imageId = extras.getString("image_updated");
                // The updated image id is queued in pendingImageRefresh, and the message list
                // rebinds so its rows can react to it.
                this.activity.pendingImageRefresh.add(imageId);
                this.activity.messageAdapter.notifyDataSetChanged();
            }
        }
    }

	final SendMessageActivity activity;
}
