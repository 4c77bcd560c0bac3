/*
 * Loader that queries the money-transfer table for the log list and watches the table's URI so the
 * list can refresh.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.database.ContactDatabase;

final class TransactionCursorLoader extends CursorLoaderBase {
    final TransferLogFragment fragment;

    TransactionCursorLoader(TransferLogFragment logFragment, Context context) {
        super(context);
        this.fragment = logFragment;
    }

    @Override
    public final Cursor loadInBackground() {
        // loadInBackground delegates to loadCursor, so both return the same fresh query.
        return loadCursor();
    }

    @Override
    public final Cursor loadCursor() {
        Cursor cursor = null;
        try {
            // An SQLException is printed and the loader returns null instead of throwing.
            cursor = ContactDatabase.getInstance(fragment.getActivity()).getMoneyTransferCursor();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            // fill the cursor window while still on the loader thread
            cursor.getCount();
            // Hands the cursor and ContactDatabase.moneyTransferUri to
            // CursorLoaderBase.registerObserver, which ties this cursor to changes on that URI.
            registerObserver(cursor, ContactDatabase.moneyTransferUri);
        }
        return cursor;
    }
}
