/*
 * Loads the contacts cursor for the people picker in the background. The query is chosen from the
 * activity's shared fields, and the cursor is watched for changes on the contacts URI.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.database.ContactDatabase;

final class PeopleCursorLoader extends CursorLoaderBase {
	final IMSPeopleSelectionActivity activity;
	
	PeopleCursorLoader(IMSPeopleSelectionActivity peopleSelectionActivity, Context context) {
		super(context);
		activity = peopleSelectionActivity;
	}

	@Override
	public final Cursor loadInBackground() {
		return loadCursor();
	}

	@Override
	public final Cursor loadCursor() {
		Cursor cursor = null;
		try {
			// Group mode comes first and passes pendingNumber even when it is null. Otherwise a
			// non-null pendingNumber is a search term, and null means all contacts.
			if (activity.isGroupChat) {
				cursor = activity.contactStore.queryGroupContacts(activity.pendingNumber);
			} else if (activity.pendingNumber != null) {
				cursor = activity.contactStore.searchContacts(activity.pendingNumber);
			} else {
				cursor = activity.contactStore.queryAllContacts();
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			// Counting runs the query here, in the background load.
			cursor.getCount();
			registerObserver(cursor, ContactDatabase.CONTACTS_URI);
		}
		return cursor;
	}
}
