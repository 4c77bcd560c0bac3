/*
 * Only afterTextChanged acts, so each edit sends the whole current text, not just the changed
 * part, as a "getrate" request on the local broadcast the dialer GUI uses; the other two callbacks
 * do nothing.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Asks DialerService for the rate of each number entered; an empty field clears the rate shown.
 */
final class NumberTextWatcher implements TextWatcher {
	final ITelMobileDialerGUI gui;

	NumberTextWatcher(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// An empty field sends no request, so the rate and duration are cleared here rather than
		// left showing the last number's values.
		if (s.length() == 0) {
			gui.rateView.setText("");
			gui.durationView.setText("");
		} else {
			Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			intent.putExtra("getrate", s.toString());
			LocalBroadcastManager.getInstance(gui).sendBroadcast(intent);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
