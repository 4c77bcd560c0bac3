package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Dialog 4: sets the number chosen from the picked contact's numbers, digits only.
 */
final class NumberChoiceListener implements DialogInterface.OnClickListener {
	final ITelMobileDialerGUI gui;

	NumberChoiceListener(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		gui.setNumber(gui.foundNumbers.get(which).replaceAll("\\D", ""));
	}
}
