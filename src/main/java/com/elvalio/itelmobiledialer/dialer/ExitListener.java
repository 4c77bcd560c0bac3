package com.elvalio.itelmobiledialer.dialer;

/**
 * Dialog 12: exit the app instead of connecting.
 */
final class ExitListener extends ExitConfirmListener {
	ExitListener(ITelMobileDialerGUI gui) {
		super(gui);
	}
}
