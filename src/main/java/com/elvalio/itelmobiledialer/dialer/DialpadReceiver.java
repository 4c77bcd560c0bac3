/*
 * Turns one broadcast into calls on the dialpad activity. Each extra is checked on its own, so one
 * intent can carry several updates at once. They are applied in a fixed order, with the dialog
 * first and the websites list last.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands what DialerService sends to the dialpad to its setters.
 */
final class DialpadReceiver extends BroadcastReceiver {
	final ITelMobileDialerGUI gui;

	DialpadReceiver(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("dialog")) {
			gui.showDialog(intent.getIntExtra("dialog", 0));
		}
		if (intent.hasExtra("balance")) {
			gui.setBalance(intent.getStringExtra("balance"));
		}
		if (intent.hasExtra("registered")) {
			gui.setRegistered(intent.getBooleanExtra("registered", false));
		}
		if (intent.hasExtra("registrationtext")) {
			gui.setRegistrationText(intent.getStringExtra("registrationtext"));
		}
		if (intent.hasExtra("statustext")) {
			gui.setStatusText(intent.getStringExtra("statustext"));
		}
		if (intent.hasExtra("operatortext")) {
			gui.setOperatorText(intent.getStringExtra("operatortext"));
		}
		if (intent.hasExtra("callenabled")) {
			gui.setCallEnabled(intent.getBooleanExtra("callenabled", true));
		}
		if (intent.hasExtra("rate")) {
			gui.showRate(intent.getStringExtra("rate"));
		}
		// Unlike the extras above, which act whenever their key is present, websites acts only
		// when its value is true; the key sent with false does nothing.
		if (intent.getBooleanExtra("websites", false)) {
			gui.showWebsites();
		}
	}
}
