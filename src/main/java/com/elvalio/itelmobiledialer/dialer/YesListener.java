package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Dialog 13: opens the account screen of the app's account type to enter the credentials
 * (request 1); the dialpad reloads the account when it comes back.
 */
final class YesListener implements DialogInterface.OnClickListener {
	final ITelMobileDialerGUI gui;

	YesListener(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent account = new Intent(Settings.ACTION_ADD_ACCOUNT);
		account.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { gui.getPackageName() });
		gui.reregisterPending = true;
		gui.startActivityForResult(account, 1);
	}
}
