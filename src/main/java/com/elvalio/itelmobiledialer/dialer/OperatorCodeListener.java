/*
 * When dialog 3's button is pressed, this saves the typed operator code under "operatorcode" and
 * then reloads the account.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog 3: stores the operator code entered and registers again with it.
 */
final class OperatorCodeListener implements DialogInterface.OnClickListener {
	final ITelMobileDialerGUI gui;
	final EditText input;

	OperatorCodeListener(ITelMobileDialerGUI gui, EditText input) {
		this.gui = gui;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// commit finishes the write before reloadAccount is called.
		gui.preferences.edit().putString("operatorcode", input.getText().toString()).commit();
		gui.reloadAccount();
	}
}
