/*
 * Background loader for the message list. In a group chat with a known group id it queries group
 * messages; otherwise it queries messages for the current number. The row limit is 50 per
 * requested page.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.database.ContactDatabase;

final class MessageCursorLoader
	extends CursorLoaderBase
{

	final SendMessageActivity activity;

	MessageCursorLoader(SendMessageActivity sendMessageActivity, Context context)
	{
		super(context);
		activity = sendMessageActivity;
	}

	@Override
	public final Cursor loadInBackground()
	{
		return loadCursor();
	}

	@Override
	public final Cursor loadCursor()
	{
		Cursor cursor = null;
		try
		{
			if (activity.isGroupChat && activity.groupId != null)
			{
				// The limit grows with requestedLoadCount, so a count of 3 asks for 150 rows.
				cursor = activity.contactDatabase.getGroupMessages(activity.groupId, activity.requestedLoadCount * 50);
			} else
			{
				cursor = activity.contactDatabase.getMessages(activity.currentNumber, activity.requestedLoadCount * 50);
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		// After a SQLException the cursor stays null: nothing is registered and the loader
		// delivers null. Otherwise the row count goes to cursorPosition, which
		// ScrollToLastRunnable later selects.
		if (cursor != null)
		{
			activity.cursorPosition = cursor.getCount();
			registerObserver(cursor, ContactDatabase.MESSAGE_URI);
		}
		return cursor;
	}
}
