package com.elvalio.itelmobiledialer.topup;

import android.database.Cursor;
import android.util.SparseArray;
import android.widget.BaseAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists a cursor's rows with a header row before each day. The day comes from the time column
 * named by field (milliseconds), so the cursor must be sorted on it.
 */
public abstract class SectionedCursorAdapter extends BaseAdapter {
    protected Cursor cursor;
    /** For each list position, the number of header rows up to and including it. */
    protected ArrayList<Integer> sectionOffsets = new ArrayList<Integer>();
    /** The day text of each header position. */
    protected SparseArray<String> sectionHeaders = new SparseArray<String>();

    public SectionedCursorAdapter(Cursor cursor, String field) {
        this.cursor = cursor;
        int column = cursor.getColumnIndex(field);
        DateFormat format = DateFormat.getDateInstance();
        String lastHeader = null;
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String header = format.format(new Date(cursor.getLong(column)));
            if (!header.equals(lastHeader)) {
                sectionHeaders.put(sectionOffsets.size(), header);
                sectionOffsets.add(sectionHeaders.size());
                lastHeader = header;
            }
            sectionOffsets.add(sectionHeaders.size());
        }
    }

    @Override
    public int getCount() {
        return sectionOffsets.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeaders.get(position) == null ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
