/*
 * Editor action handler that sends the message for any action id or key event; returning false
 * leaves the default handling of the action in place.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.KeyEvent;
import android.widget.TextView;

final class SendEditorActionListener implements TextView.OnEditorActionListener {
	SendEditorActionListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	public final boolean onEditorAction(TextView view, int actionId, KeyEvent evt) {
		activity.sendMessage();
		return false;
	}

    final SendMessageActivity activity;
}
