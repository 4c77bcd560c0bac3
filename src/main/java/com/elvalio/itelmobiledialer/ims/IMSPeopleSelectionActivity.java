/*
 * Loads contacts through PeopleCursorLoader, filters them in onLoadFinished against the normalized
 * numbers passed in, and lists them with checkboxes; the adapter's selected list collects the
 * picks and is returned on Done. Typing in the search box stores the text in pendingNumber and
 * restarts the loader. Thumbnails come from a ContactImageLoader with a thumbnail cache, and a
 * static set of numbers with changed pictures forces a fresh load the next time each one is bound.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.asyncloading.ContactImageLoader;
import com.elvalio.itelmobiledialer.asyncloading.ImageCache;
import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Picks people from the contacts. Extras: "showgroupname" shows a group name field,
 * "existingnumbers" are left out of the list, or with "showonlygroupmembers" are the only ones
 * listed. Returns "selectednumbers" (ArrayList) and "groupname".
 */
public class IMSPeopleSelectionActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, TextWatcher {
	/** Numbers whose picture changed; their cached thumbnail is dropped at their next bind. */
	private static final HashSet<String> updatedImages = new HashSet<String>();
	PeopleAdapter adapter;
	View selectionBar;
	/**
	 * True when only group members are listed; onLoadFinished keeps a row only when its presence
	 * in existingNumbers equals this flag.
	 */
	boolean isGroupChat;
	/**
	 * The search text, or null when the box is empty; it is set before each loader restart.
	 */
	String pendingNumber;
	ContactDatabase contactStore;
	ContactImageLoader fetcher;
	private EditText groupName;
	/**
	 * Held in normalized form, so onLoadFinished compares both sides in the same form.
	 */
	private final HashSet<String> existingNumbers = new HashSet<String>();

	/**
	 * Static, so a change recorded while no picker is open still applies to that number's next
	 * bind in any later instance.
	 */
	public static void onImageUpdated(String number) {
		updatedImages.add(number);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_people_selection);
		contactStore = ContactDatabase.getInstance(this);
		isGroupChat = getIntent().getBooleanExtra("showonlygroupmembers", false);
		String[] existing = getIntent().getStringArrayExtra("existingnumbers");
		// A missing extra counts as an empty list: then every contact is listed, or none when only
		// group members are wanted.
		for (String number : existing == null ? new String[0] : existing) {
			existingNumbers.add(contactStore.normalizeNumber(number));
		}
		groupName = (EditText) findViewById(R.id.people_group_name);
		groupName.setVisibility(getIntent().getBooleanExtra("showgroupname", false) ? View.VISIBLE : View.GONE);
		((EditText) findViewById(R.id.people_search)).addTextChangedListener(this);
		selectionBar = findViewById(R.id.people_selection_bar);
		findViewById(R.id.people_done).setOnClickListener(this);
		findViewById(R.id.people_cancel).setOnClickListener(this);
		fetcher = new ContactImageLoader(this);
		fetcher.setLoadingImage(BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image));
		fetcher.initCache(getSupportFragmentManager(), new ImageCache.ThumbnailCacheConfig(this, "propicthumbs"));
		adapter = new PeopleAdapter();
		ListView list = (ListView) findViewById(R.id.people_list);
		list.setAdapter(adapter);
		list.setOnScrollListener(new PeopleScrollListener(this));
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.people_done) {
			Intent result = new Intent();
			result.putStringArrayListExtra("selectednumbers", adapter.selected);
			result.putExtra("groupname", groupName.getText().toString());
			setResult(RESULT_OK, result);
		} else {
			// Cancel, or any other view using this listener, ends with RESULT_CANCELED and no
			// data.
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		// Empty text is stored as null, not "". Each keystroke restarts loader 0, which replaces
		// any load still running.
		pendingNumber = text.length() == 0 ? null : text.toString();
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable text) {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new PeopleCursorLoader(this, this);
	}

	/** Shows the loaded contacts without the existing numbers, or only them for a group's members. */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Copies the rows to keep into a new MatrixCursor with the same columns, reading every
		// value as a string.
		MatrixCursor rows = new MatrixCursor(data.getColumnNames());
		// Rewinds first, because the cursor may already have been moved; from position -1 the
		// first moveToNext lands on row 0.
		data.moveToPosition(-1);
		while (data.moveToNext()) {
			String number = contactStore.normalizeNumber(data.getString(data.getColumnIndex("number")));
			// Example: with existingNumbers {A} and isGroupChat false, A gives true != false and
			// is dropped while B is kept; with isGroupChat true only A is kept.
			if (existingNumbers.contains(number) == isGroupChat) {
				Object[] row = new Object[data.getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = data.getString(i);
				}
				rows.addRow(row);
			}
		}
		adapter.swapCursor(rows);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears the list once the loader's data is released, so no row still reads from it.
		adapter.swapCursor(null);
	}

	final class PeopleAdapter extends CursorAdapter {
		final IMSPeopleSelectionActivity activity = IMSPeopleSelectionActivity.this;
		/**
		 * Numbers checked so far; bindView reads this list to restore each checkbox when a row
		 * view is reused for another contact.
		 */
		final ArrayList<String> selected = new ArrayList<String>();

		PeopleAdapter() {
			super(IMSPeopleSelectionActivity.this, null, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return getLayoutInflater().inflate(R.layout.ims_people_selection_row, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String number = cursor.getString(cursor.getColumnIndex("number"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			// A missing or empty name is looked up in the phone's contacts; if that also gives
			// null, the number itself is shown.
			if (name == null || name.length() == 0) {
				name = ContactUtil.getContactName(context, number);
			}
			((TextView) view.findViewById(R.id.people_name)).setText(name == null ? number : name);
			((TextView) view.findViewById(R.id.people_number)).setText(number);
			// remove clears the mark and returns true only on the first bind after a recorded
			// change, so the fresh load happens just once.
			fetcher.loadImage(number, (ImageView) view.findViewById(R.id.people_image), updatedImages.remove(number));
			CheckBox check = (CheckBox) view.findViewById(R.id.people_check);
			// The old listener is detached before setChecked, because otherwise restoring a
			// recycled row's state would be recorded under the number that row showed before.
			check.setOnCheckedChangeListener(null);
			check.setChecked(selected.contains(number));
			check.setOnCheckedChangeListener(new PeopleCheckedListener(this, number));
		}
	}
}
