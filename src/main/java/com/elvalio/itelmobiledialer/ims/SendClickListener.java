/*
 * Click handler that sends the typed message by delegating to the activity's sendMessage method.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class SendClickListener implements View.OnClickListener {
	SendClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
        this.activity.sendMessage();
	}

    final SendMessageActivity activity;
}
