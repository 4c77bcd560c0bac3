package com.elvalio.itelmobiledialer.dialer;

/**
 * Shows the rate of the entered number and the talk time the balance allows.
 */
final class WebsitePostTask implements Runnable {
	final ITelMobileDialerGUI gui;
	final String rate, duration;

	WebsitePostTask(ITelMobileDialerGUI gui, String rate, String duration) {
		this.gui = gui;
		this.rate = rate;
		this.duration = duration;
	}

	@Override
	public void run() {
		gui.rateView.setText(rate);
		gui.durationView.setText(duration);
	}
}
