/*
 * Shows the instant-message history as a searchable list, with group creation and a selection mode
 * for deleting conversations. HistoryCursorLoader builds the cursor from ContactDatabase, and
 * onLoadFinished swaps it into HistoryAdapter. bindView fills each row, records the scroll
 * position and restarts the loader when the last row is bound. Fields such as searchText,
 * searchQuery, cursor, itemCount and the selection lists are package-visible because the loader
 * and the click listeners read and write them.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.util.AdapterScrollListener;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.itelmobiledialer.util.EmoticonUtil;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Serves as the callbacks for loader id 0 and as click listener for the take_action button.
 * onActivityCreated reads rootView and selectAllCheckBox, so onCreateView must have run first.
 */
public final class ImsHistoryFragment2 extends Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener {
	private ViewGroup rootView = null;
	EditText searchText;
	private ListView listView;
	/**
	 * Set to a HistoryAdapter in onActivityCreated and used by the loader callbacks and both
	 * selection-mode methods.
	 */
	android.support.v4.widget.CursorAdapter adapter;
	private Handler handler = null;
	private Bundle savedState = null;
	/**
	 * Written on every bindView together with firstVisibleTop; onLoadFinished restores both after
	 * a cursor with a new row count arrives.
	 */
	private int firstVisiblePosition = 0;
	private int loadRound = 1;
	private final int pageSize = 50;
	/**
	 * Row count of the cursor on screen, set in onLoadFinished. It is compared with
	 * lastItemCount to tell whether a reload brought new rows.
	 */
	int itemCount = 0;
	/**
	 * Row count of the last load that changed the count; a later load with the same count sets
	 * reachedEnd.
	 */
	private int lastItemCount = 0;
	private int firstVisibleTop = 0;
	/**
	 * While true, bindView no longer restarts the loader at the last row, until a load returns a
	 * different count.
	 */
	private boolean reachedEnd = false;
	/**
	 * Current filter text, or null for none; SearchTextWatcher compares against it to skip
	 * reloads, and the loader overwrites it from searchText.
	 */
	String searchQuery = null;
	private AdapterScrollListener scrollListener;
	private LinearLayout selectAllHeader;
	/**
	 * Numbers of selected one-to-one rows, and with selectedGroupIds the ids of selected group
	 * rows. bindView checks row boxes from them, and take_action joins them for deletion. Both are
	 * created in onCreateView.
	 */
	ArrayList<String> selectedNumbers = null;
	ArrayList<String> selectedGroupIds = null;
	private boolean loadedAll = false;
	/**
	 * Holds the cursor the list shows. SelectAllClickListener also reads rows from it
	 * directly, so its position is shared.
	 */
	Cursor cursor = null;
	CheckBox selectAllCheckBox;
	/**
	 * Both caches are filled lazily in bindView, keyed by number. A null lookup result is stored
	 * too, so a missing name or photo is looked up only once per adapter.
	 */
	HashMap<String, Bitmap> photoCache;
	private HashMap<String, String> nameCache;

	@Override
	public final void onResume() {
		super.onResume();
		// Any selection left from before is dropped each time the fragment resumes.
		exitSelectionMode();
		hideKeyboard();
	}

	private void hideKeyboard() {
		// Uses searchText's window token, so onCreateView must have run.
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}

	@Override
	public final void onPause() {
		super.onPause();
		hideKeyboard();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Undoes the receiver registration made in onCreate.
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_history_layout, null);
		searchText = (EditText) rootView.findViewById(R.id.searchText);
		searchText.addTextChangedListener(new SearchTextWatcher());
		((ImageButton) rootView.findViewById(R.id.create_group_button))
				.setOnClickListener(new CreateGroupClickListener(this));

		((Button) rootView.findViewById(R.id.take_action)).setOnClickListener(this);
		selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
		selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
		// The selection lists come into being here, so selection handling and row binding need the
		// view to be created first.
		selectedNumbers = new ArrayList<String>();
		selectedGroupIds = new ArrayList<String>();
		return rootView;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 must match the request code CreateGroupClickListener uses. Results other than OK and
		// CANCELED are ignored.
		if (requestCode == 1001) {
			if (resultCode == Activity.RESULT_OK) {
				// The picker's numbers and group name are forwarded to SendMessageActivity as an
				// array, with create_group set.
				ArrayList<String> list = data.getStringArrayListExtra("selectednumbers");
				String groupName = data.getStringExtra("groupname");
				Log.d("MobileDialer", "Selected numbers " + list);
				Intent intent = new Intent(getActivity(), SendMessageActivity.class);
				intent.putExtra("selectednumbers", list.toArray(new String[list.size()]));
				intent.putExtra("groupname", groupName);
				intent.putExtra("create_group", true);
				startActivity(intent);
			} else {
				if (resultCode == Activity.RESULT_CANCELED) {
					Toast.makeText(getActivity(), "Selection Canceled", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		// Loader id 0 is the only loader; every restartLoader call here reuses it, and
		// onCreateLoader ignores the id.
		getLoaderManager().initLoader(0, null, this);
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
				new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
	}

	@Override
	public final void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public final void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
		// Also kept in the cursor field, because enterSelectionMode and SelectAllClickListener
		// read it directly.
		cursor = data;
		itemCount = data == null ? 0 : data.getCount();
		adapter.swapCursor(cursor);
		// new rows arrived: keep the list where it was
		if (itemCount != lastItemCount) {
			// Example: a load returns 50 rows, then a reload returns 60. Since 60 differs from 50,
			// the saved first row and offset are restored and reachedEnd is cleared. A further
			// reload that again returns 60 sets reachedEnd.
			listView.setSelectionFromTop(firstVisiblePosition, firstVisibleTop);
			lastItemCount = itemCount;
			loadRound++;
			reachedEnd = false;
			return;
		} else {
			reachedEnd = true;
		}
	}

	/**
	 * Registered in onCreate for the message intent action and unregistered in onDestroy.
	 */
	private BroadcastReceiver messageReceiver = new HistoryMessageReceiver(this);

	/**
	 * Read by bindView to show or hide each row's checkbox.
	 */
	private boolean inSelectionMode = false;

	/**
	 * Toggles the mode: a second call while selecting leaves it. Entering does nothing when the
	 * list has no rows. The host activity's delete_ims_log view shows the delete icon while
	 * selecting.
	 */
	public final void enterSelectionMode() {
		if (!inSelectionMode) {
			if (cursor.getCount() == 0) {
				return;
			}
			inSelectionMode = true;
			selectAllHeader.setVisibility(LinearLayout.VISIBLE);
			// Select-all starts unchecked each time selection begins.
			selectAllCheckBox.setChecked(false);
			getActivity().findViewById(R.id.delete_ims_log)
					.setBackgroundResource(android.R.drawable.ic_delete);
			// Rebinding makes every visible row show its checkbox.
			adapter.notifyDataSetChanged();
		} else {
			exitSelectionMode();
		}
	}

	@Override
	public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader reads searchText and searchQuery from this fragment at load time, not at
		// creation.
		return new HistoryCursorLoader(this, getActivity());
	}

	/**
	 * Does nothing outside selection mode. Rebinding hides the checkboxes; selectedNumbers and
	 * selectedGroupIds are emptied, so a later selection starts with nothing chosen.
	 */
	public final void exitSelectionMode() {
		if (inSelectionMode) {
			inSelectionMode = false;
			selectedNumbers.clear();
			selectedGroupIds.clear();
			selectAllHeader.setVisibility(LinearLayout.GONE);
			getActivity().findViewById(R.id.delete_ims_log)
					.setBackgroundResource(android.R.drawable.ic_menu_delete);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds message log rows. It is created with no cursor and autoRequery off, and gets cursors
	 * only through swapCursor. Its constructor resets both lookup caches.
	 */
	final class HistoryAdapter extends android.support.v4.widget.CursorAdapter {
		/**
		 * Exposed so HistoryItemClickListener can reach the fragment's activity.
		 */
		final ImsHistoryFragment2 fragment = ImsHistoryFragment2.this;

		public HistoryAdapter() {
			super(ImsHistoryFragment2.this.getActivity(), null, false);
			nameCache = new HashMap<String, String>();
			photoCache = new HashMap<String, Bitmap>();
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = ImsHistoryFragment2.this.getActivity().getLayoutInflater();
			// The child views are looked up once into a HistoryViewHolder kept in the tag, so
			// bindView reuses them on recycled rows.
			View view = inflater.inflate(R.layout.ims_history_items, null);
			HistoryViewHolder holder = new HistoryViewHolder();
			holder.dateHeader = (TextView) view.findViewById(R.id.pcl_header);
			holder.selectBox = (CheckBox) view.findViewById(R.id.item_select);
			holder.nameView = (TextView) view.findViewById(R.id.pcl_name);
			holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
			holder.numberView = (TextView) view.findViewById(R.id.pcl_number);
			holder.timeView = (TextView) view.findViewById(R.id.pcl_time);
			holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
			holder.durationView = (TextView) view.findViewById(R.id.pcl_duration);
			holder.badgeView = (TextView) view.findViewById(R.id.notification);
			holder.contentLayout = (LinearLayout) view.findViewById(R.id.pcl_content);
			holder.headerLayout = (LinearLayout) view.findViewById(R.id.header);
			view.setTag(holder);
			return view;
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			HistoryViewHolder holder = (HistoryViewHolder) view.getTag();
			// The recycled view's listener belongs to its previous row, so it must not see this
			// row's checked state; the listener for this row is set at the end.
			holder.selectBox.setOnCheckedChangeListener(null);
			// Every bind records the first visible row and its pixel offset. onLoadFinished
			// restores them after the next cursor swap.
			firstVisiblePosition = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			firstVisibleTop = (v == null) ? 0 : v.getTop();

			if (inSelectionMode) {
				holder.selectBox.setVisibility(CheckBox.VISIBLE);
			} else {
				holder.selectBox.setVisibility(CheckBox.GONE);
				holder.selectBox.setChecked(false);
			}

			// the last row is being shown: reload unless the previous load brought nothing new
			int position = cursor.getPosition();
			if (position == itemCount - 1) {
				if (!reachedEnd) {
					ImsHistoryFragment2.this.getLoaderManager().restartLoader(0, null, ImsHistoryFragment2.this);
				}
			}
			String number = cursor.getString(cursor.getColumnIndex("number"));
			String body = cursor.getString(cursor.getColumnIndex("messagecontent"));
			int type = cursor.getInt(cursor.getColumnIndex("messagetype"));
			long timeMillis = cursor.getLong(cursor.getColumnIndex("date"));

			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
			// The date header needs the previous row's date, so the cursor steps back one row. The
			// current row's columns are read before that step.
			int pos = cursor.getPosition();
			DateFormat format = new SimpleDateFormat("dd, MMM yyyy");
			String currentDate = format.format(cursor.getLong(cursor.getColumnIndex("date")));
			String previousDate;
			// At position 0, moveToPosition(-1) returns false, so previousDate is empty and the
			// first row always gets a header.
			if (cursor.moveToPosition(pos - 1)) {
				previousDate = format.format(cursor.getLong(cursor.getColumnIndex("date")));
			} else {
				previousDate = "";
			}
			// Later reads in this method expect the current row, and the cursor is shared with
			// SelectAllClickListener, so the position is put back.
			cursor.moveToPosition(pos);
			// Rows on the same calendar day share one header on the first of them, since the
			// formatted day strings match.
			if (previousDate.equalsIgnoreCase("") || !currentDate.equalsIgnoreCase(previousDate)) {
				holder.headerLayout.setVisibility(LinearLayout.VISIBLE);
				DateFormat format2 = new SimpleDateFormat("dd, MMM yyyy");
				String strDate = format2.format(timeMillis);
				// Today's and yesterday's dates become localized labels; yesterday is now minus
				// 86,400,000 ms, formatted the same way.
				if (strDate.equals(format2.format(new Date()))) {
					strDate = ImsHistoryFragment2.this.getString(R.string.today);
				} else if (strDate.equals(format2.format(new Date(System.currentTimeMillis()
						- (1000 * 60 * 60 * 24))))) {
					strDate = ImsHistoryFragment2.this.getString(R.string.yesterday);
				}
				holder.dateHeader.setText(strDate);
			} else {
				holder.headerLayout.setVisibility(LinearLayout.GONE);
			}

			holder.number = number;
			holder.groupId = groupId;
			// A row is checked if its number or its group id is in the lists. The listener is
			// still detached here, so this does not change the lists.
			if (selectedNumbers.contains(number) || selectedGroupIds.contains(groupId)) {
				holder.selectBox.setChecked(true);
			} else {
				holder.selectBox.setChecked(false);
			}

			holder.timeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(
					new Date(timeMillis)));
			// Types 1 and 2 both use the incoming icon and 0 the outgoing one. Any other type
			// leaves the recycled view's previous icon.
			switch (type) {
			case 1:
				holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
				break;
			case 0:
				holder.typeIcon.setBackgroundResource(R.drawable.ims_outgoing);
				break;
			case 2:
				holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
				break;
			}

			String name = null;
			if (nameCache.containsKey(number) == false) {
				name = ContactUtil.getContactName(ImsHistoryFragment2.this.getActivity(), number);
				nameCache.put(number, name);
			} else {
				name = nameCache.get(number);
			}
			// Group rows show the stored group name and a member count, e.g. 3 members gives "3
			// Participants". Other rows show the contact name over the number, or the number over
			// the unknown label when no name is found.
			if (groupId != null) {
				holder.nameView.setText(ContactDatabase.getInstance(ImsHistoryFragment2.this.getActivity())
						.getGroupName(groupId));
				holder.numberView.setText(ContactDatabase.getInstance(ImsHistoryFragment2.this.getActivity())
						.getGroupMembers(groupId).length + " Participants");
			} else {
				if (name != null && !name.equals("")) {
					holder.nameView.setText(name);
					holder.numberView.setText(number);
				} else {
					holder.nameView.setText(number);
					holder.numberView.setText(ImsHistoryFragment2.this.getString(R.string.unknown));
				}
			}

			Bitmap bitmap = null;
			if (photoCache.containsKey(number) == false) {
				// Photos are scaled to 96 by 96 and cached per number, null results included.
				bitmap = ProfilePicUploader.loadScaledBitmapFromPath(context, number, 96, 96);
				photoCache.put(number, bitmap);
			} else {
				bitmap = photoCache.get(number);
			}
			// Group rows always use the group icon, even when a photo for the number is cached.
			if (groupId != null) {
				holder.contactImage.setImageResource(R.drawable.ic_action_group);
			} else if (bitmap != null) {
				holder.contactImage.setImageBitmap(bitmap);
			} else {
				holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
			}
			// The message body, with emoticons turned into spans, goes into durationView.
			holder.durationView.setText(EmoticonUtil.addEmoticonSpans(context, body));

			int unreadMessageCount = 0;
			// Unread counts are read from the database on every bind, per number or per group; a
			// count of zero hides the badge.
			if (groupId == null) {
				unreadMessageCount = ContactDatabase.getInstance(ImsHistoryFragment2.this.getActivity())
						.getUnreadCount(number);
			} else {
				unreadMessageCount = ContactDatabase.getInstance(ImsHistoryFragment2.this.getActivity())
						.getGroupUnreadCount(groupId);

			}
			if (unreadMessageCount > 0) {
				holder.badgeView.setVisibility(View.VISIBLE);
				holder.badgeView.setText(String.valueOf(unreadMessageCount));
			} else {
				holder.badgeView.setVisibility(View.GONE);
			}
			// Listeners are rebuilt on each bind so they carry this row's id, group id and number
			// rather than a recycled row's.
			holder.contentLayout.setOnClickListener(new HistoryItemClickListener(this, id,
					groupId, number));
			holder.selectBox.setOnCheckedChangeListener(new HistoryItemCheckedListener(this, groupId));

		}

		@Override
		public final boolean areAllItemsEnabled() {
			// Returning false makes the ListView ask isEnabled row by row.
			return false;
		}
	}

	/**
	 * Holds the child views of one row, stored in the view's tag; number and groupId record the
	 * row the view last showed.
	 */
	static final class HistoryViewHolder {

		TextView nameView;
		TextView numberView;
		ImageView typeIcon;
		TextView timeView;
		ImageView contactImage;
		TextView durationView;
		TextView badgeView;
		CheckBox selectBox;
		TextView dateHeader;
		LinearLayout contentLayout;
		LinearLayout headerLayout;
		String number;
		String groupId;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		handler = new Handler();
		listView = (ListView) rootView.findViewById(R.id.ims_history);

		adapter = new HistoryAdapter();
		// AdapterScrollListener wraps the adapter and becomes the list's scroll listener.
		scrollListener = new AdapterScrollListener(adapter);
		listView.setOnScrollListener(scrollListener);
		listView.setAdapter(adapter);
		// Wired here because its listener uses the adapter, which exists only from this point.
		selectAllCheckBox.setOnClickListener(new SelectAllClickListener(this));
	}

	private final class SearchTextWatcher implements TextWatcher {
		@Override
		public final void afterTextChanged(Editable editable) {
		}

		@Override
		public final void beforeTextChanged(CharSequence cs, int start, int count, int after) {
		}

		/**
		 * An empty box counts as null, and a reload starts only when that value differs from
		 * searchQuery. Typing "a" and then deleting it reloads twice; setting the same text again
		 * does nothing.
		 */
		@Override
		public final void onTextChanged(CharSequence cs, int start, int before, int count) {
			String query = searchText.getText().toString();
			if (TextUtils.isEmpty(query))
				query = null;
			if (searchQuery == null && query == null)
				return;
			if (searchQuery != null && searchQuery.equals(query))
				return;
			searchQuery = query;
			getLoaderManager().restartLoader(0, null, ImsHistoryFragment2.this);
		}
	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
		case R.id.take_action:
			// Each list is joined with commas, e.g. numbers 111 and 222 give "111,222"; an empty
			// list gives an empty string.
			String selectedNumberString = "";
			String selectedGroupIdString = "";
			for (int i = 0; i < selectedNumbers.size(); i++) {
				if (selectedNumberString.length() == 0) {
					selectedNumberString += selectedNumbers.get(i);
				} else {
					selectedNumberString += "," + selectedNumbers.get(i);
				}
			}

			for (int i = 0; i < selectedGroupIds.size(); i++) {
				if (selectedGroupIdString.length() == 0) {
					selectedGroupIdString += selectedGroupIds.get(i);
				} else {
					selectedGroupIdString += "," + selectedGroupIds.get(i);
				}
			}
			// With select-all checked, every one-to-one and group message is deleted, whatever the
			// lists hold. Otherwise only the joined numbers and group ids are passed.
			if (selectAllCheckBox.isChecked()) {
				ContactDatabase.getInstance(getActivity()).deleteAllMessages();
				ContactDatabase.getInstance(getActivity()).deleteAllGroupMessages();
			} else {
				ContactDatabase.getInstance(getActivity())
						.deleteMessages(selectedNumberString);
				ContactDatabase.getInstance(getActivity()).deleteGroupMessages(
						selectedGroupIdString);
			}
			((IMSFragmentActivity) getActivity()).refresh();
			// Runs after the activity refresh and empties the selection lists.
			exitSelectionMode();

			break;
		}

	}
}
