/*
 * Builds the members dialog's rows on the loader's background thread from fragment.numbers, which
 * must be filled before loading starts. Each row joins the contact name with the presence state
 * and note that the contact database holds for that number.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.util.ContactUtil;

/**
 * One row per member of the members dialog: number, the name from the phone's contacts and the
 * presence stored for the number. Reloads when presence changes.
 */
final class GroupMembersCursorLoader extends CursorLoaderBase {
	final GroupMembersFragment fragment;

	GroupMembersCursorLoader(GroupMembersFragment groupMembersFragment, Context context) {
		super(context);
		fragment = groupMembersFragment;
	}

	@Override
	public final Cursor loadInBackground() {
		return loadCursor();
	}

	@Override
	public final Cursor loadCursor() {
		// _id is the list position i, so a number listed twice still gets two distinct ids.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "number", "name", "presencestate", "presencenote" });
		for (int i = 0; i < fragment.numbers.size(); i++) {
			String number = fragment.numbers.get(i);
			cursor.addRow(new Object[] { i, number, ContactUtil.getContactName(getContext(), number),
					fragment.database.getPresenceStatus(number), presenceNote(number) });
		}
		// The cursor is registered for change notices on the contacts URI, which is how presence
		// updates reach this list.
		registerObserver(cursor, ContactDatabase.CONTACTS_URI);
		return cursor;
	}

	private String presenceNote(String number) {
		Cursor c = fragment.database.getReadableDatabase().query("contacts", new String[] { "presencenote" },
				"number = ? AND presencenote IS NOT NULL", new String[] { number }, null, null, null);
		try {
			// A number with no row, or with only null notes, gets an empty note. With several rows
			// the first one returned is used, and finally closes the cursor even if reading fails.
			return c.moveToFirst() ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}
}
