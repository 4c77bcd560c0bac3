/*
 * Click handler that opens or closes the owning send-message activity's options panel through its
 * toggle method.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ActionClickListener implements View.OnClickListener {
	ActionClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
        this.activity.toggleOptionsPanel();
	}

    final SendMessageActivity activity;
}
