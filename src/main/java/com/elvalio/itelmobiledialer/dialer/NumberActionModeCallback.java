package com.elvalio.itelmobiledialer.dialer;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Selection in the number field keeps the standard menu, whose select all lets the next key
 * replace the whole number.
 */
final class NumberActionModeCallback implements ActionMode.Callback {
	final ITelMobileDialerGUI gui;

	NumberActionModeCallback(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}
}
