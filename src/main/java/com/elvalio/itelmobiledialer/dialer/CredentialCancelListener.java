package com.elvalio.itelmobiledialer.dialer;

/**
 * Dialog 13 cancelled: as with no, the app exits.
 */
final class CredentialCancelListener extends ExitConfirmListener {
	CredentialCancelListener(ITelMobileDialerGUI gui) {
		super(gui);
	}
}
