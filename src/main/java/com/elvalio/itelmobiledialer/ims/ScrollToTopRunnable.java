/*
 * Runnable that logs and then moves the activity's message list selection to its first row,
 * position 0.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;

final class ScrollToTopRunnable implements Runnable {
	ScrollToTopRunnable(SendMessageActivity activity) {
		this.activity = activity;
	}
	
	public final void run() {
		Log.d("Going to position", "0");
		activity.messageList.setSelection(0);
	}
	
	final SendMessageActivity activity;
}
