/*
 * Scrolls the message list to the index held in the activity's visibleCount field, read at the
 * moment the runnable runs.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;

final class ScrollToSavedPositionRunnable
	implements Runnable
{

	final SendMessageActivity activity;

	ScrollToSavedPositionRunnable(SendMessageActivity sendMessageActivity)
	{
		activity = sendMessageActivity;
	}

	@Override
	public final void run()
	{
		Log.d("Going to position", activity.visibleCount + "");
		activity.messageList.setSelection(activity.visibleCount);
	}
}
