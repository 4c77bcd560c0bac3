/*
 * Loads the message history cursor for the history fragment in the background. It picks a search
 * query or the full log from state it shares with the fragment. The search box text overwrites the
 * fragment's searchQuery before each load, and the returned cursor is watched for changes on the
 * message log URI.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.database.ContactDatabase;

final class HistoryCursorLoader extends CursorLoaderBase {
	final ImsHistoryFragment2 fragment;
	
	HistoryCursorLoader(ImsHistoryFragment2 historyFragment, Context context) {
		super(context);
		fragment = historyFragment;
	}

	@Override
	public final Cursor loadInBackground() {
		return loadCursor();
	}

	@Override
	public final Cursor loadCursor() {
		Cursor cursor = null;
		try {
			if (fragment.searchText != null) {
				fragment.searchQuery = fragment.searchText.getText().toString();
			}
			// An empty or null query falls through to the full message log.
			if (fragment.searchQuery != null && !fragment.searchQuery.equals("")) {
				cursor = ContactDatabase.getInstance(fragment.getActivity())
						.searchMessageLog(
								fragment.searchQuery);
			} else {
				cursor = ContactDatabase.getInstance(fragment.getActivity()).getMessageLog();

			}
		} catch (SQLException e) {
			// A failed query is only printed; null is returned, and onLoadFinished counts that as
			// zero rows.
			e.printStackTrace();
		}
		if (cursor != null) {
			cursor.getCount(); // runs the query here, off the main thread
			registerObserver(cursor, ContactDatabase.MESSAGE_LOG_URI);
		}
		return cursor;
	}
}
