package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Dialog 14: places the call with the VoIP scheme (1), or with the scheme a subclass gives.
 */
class VoipListener implements DialogInterface.OnClickListener {
	final ITelMobileDialerGUI gui;
	final int scheme;

	VoipListener(ITelMobileDialerGUI gui) {
		this(gui, 1);
	}

	VoipListener(ITelMobileDialerGUI gui, int scheme) {
		this.gui = gui;
		this.scheme = scheme;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		gui.placeCall(gui.getNumber(), scheme);
	}
}
