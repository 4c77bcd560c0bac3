package com.elvalio.itelmobiledialer.dialer;

import java.util.List;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Shows the operator's websites one after another, each for a few seconds.
 */
final class WebsitePickerTask implements Runnable {
	final ITelMobileDialerGUI gui;
	int next;

	WebsitePickerTask(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public void run() {
		List<String> websites = SIPProvider.getStunInfo().operatorWebsite;
		// With one website or none left there is nothing to rotate; showWebsites sets a single one.
		if (websites.size() > 1) {
			gui.websiteView.setText(websites.get(next % websites.size()));
			next = (next + 1) % websites.size();
			// Removing first keeps one rotation running however often showWebsites posts this.
			gui.handler.removeCallbacks(this);
			gui.handler.postDelayed(this, 5000);
		}
	}
}
