package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Dialog 7: yes, exit the app. The other dialogs' exit buttons and cancels extend it.
 */
class ExitConfirmListener implements DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener {
	final ITelMobileDialerGUI gui;

	ExitConfirmListener(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		gui.exitDialer();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		gui.exitDialer();
	}
}
