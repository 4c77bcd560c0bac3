/*
 * OK-button handler for the change-group-name dialog. It reaches the activity through the opener
 * and passes a non-null entered name to changeGroupName. The dialog is dismissed whether or not a
 * name was given.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class DialogPositiveListener implements View.OnClickListener {

	final DialogOpenListener dialogOpener;
	final SendMessageActivity.ChangeGroupNameDialog dialog;

	DialogPositiveListener(DialogOpenListener dialogOpener,
			SendMessageActivity.ChangeGroupNameDialog changeGroupNameDialog) {
		this.dialogOpener = dialogOpener;
		dialog = changeGroupNameDialog;
	}

	@Override
	public final void onClick(View view) {
		if (dialog.getGroupName() != null) {
			dialogOpener.activity.changeGroupName(
					dialog.getGroupName());
		}
		dialog.dismiss();
	}
}
