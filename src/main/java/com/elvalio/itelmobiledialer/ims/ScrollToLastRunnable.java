/*
 * Scrolls the message list to index cursorPosition, which MessageCursorLoader sets to the number
 * of rows it loaded.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;

final class ScrollToLastRunnable
	implements Runnable
{

	final SendMessageActivity activity;

	ScrollToLastRunnable(SendMessageActivity sendMessageActivity)
	{
		activity = sendMessageActivity;
	}

	@Override
	public final void run()
	{
		Log.d("Going to position", "" + activity.cursorPosition);
		activity.messageList.setSelection(activity.cursorPosition);
	}
}
