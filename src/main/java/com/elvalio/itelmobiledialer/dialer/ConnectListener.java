package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Dialog 12: opens the phone's network settings; the dialpad reloads the account when it comes back.
 */
final class ConnectListener implements DialogInterface.OnClickListener {
	final ITelMobileDialerGUI gui;

	ConnectListener(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		gui.reregisterPending = true;
		gui.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
}
