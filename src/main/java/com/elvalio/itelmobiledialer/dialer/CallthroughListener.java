package com.elvalio.itelmobiledialer.dialer;

/**
 * Dialog 14: places the call with the call-through scheme (2).
 */
final class CallthroughListener extends VoipListener {
	CallthroughListener(ITelMobileDialerGUI gui) {
		super(gui, 2);
	}
}
