package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class DialogNegativeListener implements View.OnClickListener {

	final DialogOpenListener dialogOpener;
	final SendMessageActivity.ChangeGroupNameDialog dialog;

	DialogNegativeListener(
			DialogOpenListener data,
			SendMessageActivity.ChangeGroupNameDialog changeGroupNameDialog) {
		dialogOpener = data;
		dialog = changeGroupNameDialog;
	}

	@Override
	public final void onClick(View view) {
		dialog.dismiss();
	}
}
