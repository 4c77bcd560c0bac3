package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Dialog 14 cancelled: no call is placed and the number stays in the field.
 */
final class RoutingCancelListener implements DialogInterface.OnCancelListener {
	final ITelMobileDialerGUI gui;

	RoutingCancelListener(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}
}
