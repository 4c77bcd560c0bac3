package com.elvalio.itelmobiledialer.dialer;

/**
 * Dialog 13: no credentials to enter, so the app exits.
 */
final class NoListener extends ExitConfirmListener {
	NoListener(ITelMobileDialerGUI gui) {
		super(gui);
	}
}
