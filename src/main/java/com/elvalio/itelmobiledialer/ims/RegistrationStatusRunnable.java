/*
 * Runnable that sets the given drawable resource as the background of the activity's registration
 * status image, so the change can be posted to run later.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageView;

import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

final class RegistrationStatusRunnable implements Runnable {
	RegistrationStatusRunnable(SendMessageActivity activity, int imageResource) {
		this.activity = activity;
		this.imageResource = imageResource;
	}

	public final void run() {
		((ImageView) this.activity.findViewById(R.id.registration_status)).setBackgroundResource(this.imageResource);
	}

	final SendMessageActivity activity;
	final int imageResource;
}
