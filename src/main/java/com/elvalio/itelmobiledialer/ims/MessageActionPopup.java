/*
 * Shows three buttons in a focusable popup with a white background that closes on outside touches.
 * Each click acts on the message data left in SendMessageActivity's static fields and then closes
 * the popup. Delete removes the matching rows and notifies both message URIs so that open lists
 * reload.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

/**
 * The actions on a long-pressed message, which the long-click listeners left in
 * SendMessageActivity's static fields: copy its text, forward it to a contact picked after the
 * popup closes, or delete it.
 */
public final class MessageActionPopup extends PopupWindow implements View.OnClickListener {
	final SendMessageActivity activity;

	public MessageActionPopup(SendMessageActivity activity) {
		super(activity.getLayoutInflater().inflate(R.layout.ims_message_popup, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.activity = activity;
		// setOutsideTouchable only dismisses on outside touches when a background drawable is set.
		setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		setOutsideTouchable(true);
		getContentView().findViewById(R.id.popup_copy).setOnClickListener(this);
		getContentView().findViewById(R.id.popup_forward).setOnClickListener(this);
		getContentView().findViewById(R.id.popup_delete).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.popup_copy) {
			ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText("message", SendMessageActivity.composeText));
		} else if (id == R.id.popup_forward) {
			// onDismiss opens the contact picker; the picked chat opens with composeText as draft
			SendMessageActivity.pickContactOnDismiss = true;
		} else if (id == R.id.popup_delete) {
			// Rows are matched on the date column as a string, so pendingTimestamp must equal the
			// stored value exactly; every row with that number or group and that date is deleted.
			String date = String.valueOf(SendMessageActivity.pendingTimestamp);
			// A non-null pendingNumber means a one-to-one chat, matched on the number with no
			// group id; otherwise the message belongs to the group in groupId.
			if (SendMessageActivity.pendingNumber != null) {
				activity.contactDatabase.getWritableDatabase().delete("messages", "groupid IS NULL AND number = ? AND date = ?",
						new String[] { SendMessageActivity.pendingNumber, date });
			} else {
				activity.contactDatabase.getWritableDatabase().delete("messages", "groupid = ? AND date = ?",
						new String[] { SendMessageActivity.groupId, date });
			}
			// Both the chat's message URI and the message log URI are notified, so the open
			// conversation and the history list both pick up the deletion.
			activity.getContentResolver().notifyChange(ContactDatabase.MESSAGE_URI, null);
			activity.getContentResolver().notifyChange(ContactDatabase.MESSAGE_LOG_URI, null);
		}
		// Every button ends by closing the popup, whichever action ran.
		dismiss();
	}
}
