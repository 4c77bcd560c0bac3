/*
 * Cancel-button handler that DialogOpenListener attaches to a change-group-name dialog; clicking
 * it dismisses that dialog and leaves the group name as it was.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class DialogNegativeListener implements View.OnClickListener {

	final DialogOpenListener dialogOpener;
	final SendMessageActivity.ChangeGroupNameDialog dialog;

	DialogNegativeListener(
			DialogOpenListener dialogOpener,
			SendMessageActivity.ChangeGroupNameDialog changeGroupNameDialog) {
		this.dialogOpener = dialogOpener;
		dialog = changeGroupNameDialog;
	}

	@Override
	public final void onClick(View view) {
		dialog.dismiss();
	}
}
