/*
 * Opens the change-group-name dialog. Each click builds a new dialog, attaches OK and cancel
 * handlers bound to it, and shows it with the activity's fragment manager under the tag dialog. It
 * then toggles the options panel.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class DialogOpenListener implements View.OnClickListener {

	final SendMessageActivity activity;

	DialogOpenListener(SendMessageActivity sendMessageActivity) {
		activity = sendMessageActivity;
	}

	@Override
	public final void onClick(View view) {
		SendMessageActivity.ChangeGroupNameDialog dialog = new SendMessageActivity.ChangeGroupNameDialog();
		dialog.setOkListener(new DialogPositiveListener(this, dialog));
		dialog.setCancelListener(new DialogNegativeListener(this, dialog));
		dialog.show(activity.getSupportFragmentManager(), "dialog");
		activity.toggleOptionsPanel();
	}
}
