package com.elvalio.itelmobiledialer.dialer;

/**
 * Dialog 3 cancelled: without an operator code the dialer cannot register, so it exits.
 */
final class OperatorCodeCancelListener extends ExitConfirmListener {
	OperatorCodeCancelListener(ITelMobileDialerGUI gui) {
		super(gui);
	}
}
