package com.elvalio.itelmobiledialer.ims;

/**
 * Shows the balance text as the chat screen's title.
 */
final class TitleUpdateRunnable implements Runnable {
	TitleUpdateRunnable(SendMessageActivity activity, String balanceText) {
		this.activity = activity;
		this.balanceText = balanceText;
	}

	public final void run() {
		this.activity.setTitle(this.balanceText);
	}

	final SendMessageActivity activity;
	final String balanceText;
}
