/*
 * Click handler that flips the activity's emoticon mode flag and shows or hides the emoticon grid
 * to match, keeping the grid's visibility in step with the flag on each click.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ToggleGridClickListener implements View.OnClickListener {
	ToggleGridClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
        if (activity.isEmoticonMode) {
            activity.isEmoticonMode = false;
            activity.emoticonGrid.setVisibility(View.GONE);
        } else {
            activity.isEmoticonMode = true;
            activity.emoticonGrid.setVisibility(View.VISIBLE);
        }
	}

    final SendMessageActivity activity;
}
