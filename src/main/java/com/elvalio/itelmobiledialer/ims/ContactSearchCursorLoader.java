/*
 * Background loader for the message history list. It reads the search text from the owning history
 * fragment and loads either the whole message log or a filtered search. It writes the cursor and
 * its row count into the fragment's fields and registers the cursor with the base class against
 * MESSAGE_LOG_URI.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;

final class ContactSearchCursorLoader extends CursorLoaderBase {
    final ImsHistoryFragment fragment;

    ContactSearchCursorLoader(ImsHistoryFragment historyFragment, Context context) {
        super(context);
        fragment = historyFragment;
    }

    @Override
    public final Cursor loadInBackground() {
        // Delegates to loadCursor, so both entry points update the fragment the same way.
        return loadCursor();
    }

    @Override
    public final Cursor loadCursor() {
        try {
            // When searchText is null, the query left over from the previous load is reused.
            if (fragment.searchText != null) {
                fragment.searchQuery = fragment.searchText.getText().toString();
            }
            // A null or empty query loads the unfiltered log; any other text, such as "ann", goes
            // to searchMessageLog.
            if (fragment.searchQuery == null || fragment.searchQuery.equals("")) {
                fragment.cursor = ContactDatabase.getInstance(fragment.getActivity()).getMessageLog();
            } else {
                fragment.cursor = ContactDatabase.getInstance(fragment.getActivity()).searchMessageLog(fragment.searchQuery);
            }
        } catch (SQLException sqle) {
            // On SQLException, fragment.cursor keeps its earlier value, so a failed load returns
            // the previous cursor.
            sqle.printStackTrace();
        }
        // count and the MESSAGE_LOG_URI registration change only when there is a cursor. A null result
        // leaves count unchanged.
        if (fragment.cursor != null) {
            fragment.count = fragment.cursor.getCount();
            registerObserver(fragment.cursor, ContactDatabase.MESSAGE_LOG_URI);
        }
        // Returns the fragment's field rather than a local variable, so callers and the fragment
        // share one cursor.
        return fragment.cursor;
    }
}
