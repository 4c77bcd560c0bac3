/*
 * Shows the message history list, fed by a cursor loader that grows page by page as the user
 * scrolls to the last loaded row. The search box, scroll-triggered paging and onCreate all drive
 * the same loader id 0. onLoadFinished swaps each new cursor into HistoryAdapter and restores the
 * scroll position saved during binding. In selection mode, rows show checkboxes and a select-all
 * header, and the take-action button deletes all logs or the selected ids, then asks the host
 * IMSFragmentActivity to refresh. The create-group button leads to people selection, whose result
 * opens SendMessageActivity to create a group.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.itelmobiledialer.util.EmoticonUtil;
import com.elvalio.itelmobiledialer.util.AdapterScrollListener;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class ImsHistoryFragment extends Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private ListView listView;
    private ViewGroup rootView;
    private Handler handler;
    private Bundle savedState;
    /**
     * Scroll position captured on every bindView and reapplied by onLoadFinished, together with
     * topOffset (the pixel top of the first visible child), so a reload that adds rows keeps the
     * view where it was.
     */
    private int firstVisiblePosition;
    private int topOffset;
    private AdapterScrollListener scrollListener;
    /**
     * Starts at 1 and grows by one each time a load returns a different row count; pageSize is
     * fixed at 50 by the constructor.
     */
    private int page;
    private final int pageSize;
    CheckBox selectAllCheckBox;
    android.support.v4.widget.CursorAdapter adapter;
    /**
     * Set when a load returns the same row count as the previous one; while true, binding the last
     * row no longer restarts the loader, which ends paging.
     */
    private boolean endOfList;
    private boolean pendingLoad;

    EditText searchText;
    /**
     * Current filter text, or null when the box is empty; SearchTextWatcher compares against it so
     * unchanged text does not restart the loader.
     */
    String searchQuery;

    /**
     * Row count compared with previousCount in onLoadFinished and used by bindView to spot the
     * last row; this class itself only sets it to 0.
     */
    int count;
    private int previousCount;

    private boolean selectionMode;
    /**
     * Group ids whose rows show as checked; recreated empty by each onCreateView and read by
     * bindView and the take-action handler.
     */
    ArrayList<String> selectedIds;

    /**
     * Read by toggleSelectionMode to refuse selection mode on an empty list; this class itself
     * only initialises it to null.
     */
    Cursor cursor;

    private LinearLayout selectAllHeader;

    public ImsHistoryFragment() {
        super();
        this.rootView = null;
        this.handler = null;
        this.savedState = null;
        this.firstVisiblePosition = 0;
        this.page = 1;
        this.pageSize = 50;
        this.count = 0;
        this.previousCount = 0;
        this.topOffset = 0;
        this.endOfList = false;
        this.selectedIds = null;
        this.pendingLoad = false;
        this.cursor = null;
        this.selectionMode = false;
    }

    /**
     * Uses searchText, so it works only after onCreateView has run; it hides the soft keyboard
     * attached to the search box's window.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.searchText.getWindowToken(), 0);
    }

    public final void onResume() {
        super.onResume();

        // Each resume drops any selection mode left from before and hides the keyboard.
        this.exitSelectionMode();
        this.hideKeyboard();
    }

    public final void onPause() {
        super.onPause();
        this.hideKeyboard();
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = (ViewGroup) inflater.inflate(R.layout.ims_history_layout, null);
        this.searchText = (EditText) this.rootView.findViewById(R.id.searchText);
        // Search edits restart the loader through the watcher, the create-group button opens
        // people selection, and the take-action button routes to this fragment's onClick.
        this.searchText.addTextChangedListener(new SearchTextWatcher());
        ImageButton createGroupButton = (ImageButton) this.rootView.findViewById(R.id.create_group_button);
        createGroupButton.setOnClickListener(new OpenPeopleSelectionClickListener(this));
        Button takeActionButton = (Button) this.rootView.findViewById(R.id.take_action);
        takeActionButton.setOnClickListener(this);
        this.selectAllHeader = (LinearLayout) this.rootView.findViewById(R.id.select_all_header);
        this.selectAllCheckBox = (CheckBox) this.rootView.findViewById(R.id.edit_option_select_all);
        this.selectedIds = new ArrayList<>();
        return this.rootView;
    }

    /**
     * Only request 1001 is handled. Result codes other than OK and CANCELED are ignored.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns an ArrayList, which is converted to a String array for
                // SendMessageActivity; that activity is started with create_group set to true and
                // the chosen group name.
                ArrayList<String> selectedNumbers = data.getStringArrayListExtra("selectednumbers");
                String groupName = data.getStringExtra("groupname");
                Log.d("MobileDialer", "Selected numbers " + selectedNumbers);
                Intent createGroupIntent = new Intent(getActivity(), SendMessageActivity.class);
                createGroupIntent.putExtra("selectednumbers", selectedNumbers.toArray(new String[selectedNumbers.size()]));
                createGroupIntent.putExtra("groupname", groupName);
                createGroupIntent.putExtra("create_group", true);
                this.startActivity(createGroupIntent);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), "Selection Canceled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedState = savedInstanceState;
        // Search edits and paging later restart this same id 0, so they all reuse one loader.
        getLoaderManager().initLoader(0, null, this);
    }

    public final void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader's data becomes invalid, so no rows are read
        // from it.
        adapter.swapCursor(null);
    }

    public final void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // A changed count means the load grew, so the saved position is reapplied, page advances
        // and paging stays open. Example: previousCount 0 and count 50 restore the position and
        // give previousCount 50 and page 2. A later load still at 50 sets endOfList, and paging
        // stops.
        if (this.count != this.previousCount) {
            this.listView.setSelectionFromTop(this.firstVisiblePosition, this.topOffset);
            this.previousCount = this.count;
            ++this.page;
            this.endOfList = false;
        } else {
            this.endOfList = true;
        }
    }

    public final void toggleSelectionMode() {
        if (!this.selectionMode) {
            // Selection mode is not entered when the list has no rows.
            if (this.cursor.getCount() == 0) {
                return;
            }

            selectionMode = true;
            this.selectAllHeader.setVisibility(View.VISIBLE);
            // The select-all box starts unchecked each time and the delete button shows the delete
            // icon. notifyDataSetChanged rebinds the rows so their checkboxes appear.
            this.selectAllCheckBox.setChecked(false);
            this.getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_delete);
            adapter.notifyDataSetChanged();
        } else {
            this.exitSelectionMode();
        }
    }

    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; every request builds the same loader type around this
        // fragment.
        return new ContactSearchCursorLoader(this, getActivity());
    }

    public final void exitSelectionMode() {
        // Does nothing outside selection mode, so onResume and toggleSelectionMode can call it
        // without checking. Otherwise it hides the header, restores the menu delete icon and
        // rebinds the rows to hide their checkboxes.
        if (selectionMode) {
            selectionMode = false;
            this.selectAllHeader.setVisibility(View.GONE);
            this.getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
            adapter.notifyDataSetChanged();
        }
    }

    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.handler = new Handler();
        this.listView = (ListView) this.rootView.findViewById(R.id.ims_history);
        // The adapter starts with no cursor, and rows appear once onLoadFinished swaps one in; the
        // scroll listener is built around the same adapter.
        this.adapter = new HistoryAdapter();
        this.scrollListener = new AdapterScrollListener(this.adapter);
        this.listView.setOnScrollListener(this.scrollListener);
        this.listView.setAdapter(this.adapter);
    }

    public final void onClick(View view) {
        ContactDatabase db;
        switch (view.getId()) {
            case R.id.take_action:
                String selectedIdString = "";
                // Joins the selected ids with commas, e.g. ["7", "9"] becomes "7,9"; an empty list
                // gives an empty string.
                for (int i = 0; i < this.selectedIds.size(); i++) {
                    if (selectedIdString.length() == 0) {
                        selectedIdString += this.selectedIds.get(i);
                    } else {
                        selectedIdString += "," + this.selectedIds.get(i);
                    }
                }

                // With select all checked, every message log is deleted and the joined ids go
                // unused.
                if (this.selectAllCheckBox.isChecked()) {
                    db = ContactDatabase.getInstance(this.getActivity());
                    db.deleteAllMessageLogs();
                } else {
                    db = ContactDatabase.getInstance(this.getActivity());
                    db.deleteMessageLogs(selectedIdString);
                }

                ((IMSFragmentActivity) this.getActivity()).refresh();
                // Selection mode ends only after the host activity has been refreshed.
                this.exitSelectionMode();
                break;
            default:
                break;
        }
    }

    private final class SearchTextWatcher implements TextWatcher {

        public final void afterTextChanged(Editable s) {
        }

        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text is treated as null, so a cleared box and an unset query compare the same.
            String newQueryString = ImsHistoryFragment.this.searchText.getText().toString();
            if (TextUtils.isEmpty(newQueryString)) {
                newQueryString = null;
            }

            // The loader restarts only when the query changes: null to "ab" restarts, "ab" to "ab"
            // does not, and "ab" to empty sets null and restarts; null to null does nothing.
            if (ImsHistoryFragment.this.searchQuery != null || newQueryString != null) {
                if (ImsHistoryFragment.this.searchQuery == null || !ImsHistoryFragment.this.searchQuery.equals(newQueryString)) {
                    ImsHistoryFragment.this.searchQuery = newQueryString;
                    ImsHistoryFragment.this.getLoaderManager().restartLoader(0, null, ImsHistoryFragment.this);
                }
            }
        }
    }

    /**
     * Cursor adapter for the history rows; contact names and photos are cached by number for the
     * adapter's lifetime, null results included, so each number is looked up once.
     */
    final class HistoryAdapter extends android.support.v4.widget.CursorAdapter {
        final ImsHistoryFragment fragment = ImsHistoryFragment.this;

        private HashMap<String, String> nameCache;
		private HashMap<String, Bitmap> bitmapCache;

        public HistoryAdapter() {
            // Starts with no cursor and auto-requery off, so data arrives only through swapCursor.
            super(ImsHistoryFragment.this.getActivity(), null, false);
            this.nameCache = new HashMap<>();
            this.bitmapCache = new HashMap<>();
        }

        public final View newView(Context context, Cursor cursor, ViewGroup container) {
            // Inflates a row and stores its child views in a HistoryViewHolder tag so bindView can
            // skip the lookups.
            View convertView = ImsHistoryFragment.this.getActivity().getLayoutInflater().inflate(R.layout.ims_history_items, null);
            ImsHistoryFragment.HistoryViewHolder holder = new ImsHistoryFragment.HistoryViewHolder();
            holder.headerText = (TextView) convertView.findViewById(R.id.pcl_header);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_select);
            holder.nameText = (TextView) convertView.findViewById(R.id.pcl_name);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.pcl_type);
            holder.numberText = (TextView) convertView.findViewById(R.id.pcl_number);
            holder.timeText = (TextView) convertView.findViewById(R.id.pcl_time);
            holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
            holder.durationText = (TextView) convertView.findViewById(R.id.pcl_duration);
            holder.notificationBadge = (TextView) convertView.findViewById(R.id.notification);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.pcl_content);
            holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
            return convertView;
        }

        public final void bindView(View view_holder, Context context, Cursor cursor) {
            HistoryViewHolder hv = (HistoryViewHolder) view_holder.getTag();
            // Every bind records the list's first visible position and the top of its first child
            // (0 when the list has no children) for onLoadFinished to restore.
            ImsHistoryFragment.this.firstVisiblePosition = ImsHistoryFragment.this.listView.getFirstVisiblePosition();
            View v = ImsHistoryFragment.this.listView.getChildAt(0);
            ImsHistoryFragment.this.topOffset = v == null ? 0 : v.getTop();

            // Checkboxes show only in selection mode, and outside it they are also unchecked.
            if (ImsHistoryFragment.this.selectionMode) {
                hv.checkBox.setVisibility(View.VISIBLE);
            } else {
                hv.checkBox.setVisibility(View.GONE);
                hv.checkBox.setChecked(false);
            }

            // reaching the last loaded row triggers loading of the next page
            if ((cursor.getPosition() == ImsHistoryFragment.this.count - 1) && (ImsHistoryFragment.this.endOfList == false)) {
                ImsHistoryFragment.this.getLoaderManager().restartLoader(0, null, ImsHistoryFragment.this);
            }

            String number = cursor.getString(cursor.getColumnIndex("number"));
            String message = cursor.getString(cursor.getColumnIndex("messagecontent"));
            int type = cursor.getInt(cursor.getColumnIndex("messagetype"));
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            long dbId = cursor.getLong(cursor.getColumnIndex("_id"));
            String groupId = cursor.getString(cursor.getColumnIndex("groupid"));

                String previous_date = "";
                String current_date = "";
                // Reads the previous row's day, then moves the cursor back to the current row
                // because all later reads use it. At position 0 the move to -1 fails,
                // previous_date stays empty, and a header is shown.
                int current_position = cursor.getPosition();

                SimpleDateFormat date_formatter = new SimpleDateFormat("dd, MMM yyyy");

                current_date = date_formatter.format(cursor.getLong(cursor.getColumnIndex("date")));
                if (cursor.moveToPosition(current_position - 1)) {
                    previous_date = date_formatter.format(cursor.getLong(cursor.getColumnIndex("date")));
                }
                cursor.moveToPosition(current_position);
                // A day header shows on the first row and wherever the day differs from the row
                // above. Today's and yesterday's dates are replaced by localized words, with
                // yesterday taken as now minus 86,400,000 ms.
                if (previous_date.equalsIgnoreCase("")
                        || !current_date.equalsIgnoreCase(previous_date)) {

                    hv.headerLayout.setVisibility(View.VISIBLE);
                    date_formatter = new SimpleDateFormat("dd, MMM yyyy");
                    String formatted_date = date_formatter.format(date);
                    String current_formatted_date = date_formatter
                            .format(new Date());

                    String yesterday_formatted_date = date_formatter
                            .format(new Date(System.currentTimeMillis() - 24*60*60*1000));
                    if (formatted_date.equals(current_formatted_date)) {
                        formatted_date = ImsHistoryFragment.this.getString(R.string.today);
                    } else if (formatted_date
                            .equals(yesterday_formatted_date)) {
                        formatted_date = ImsHistoryFragment.this.getString(R.string.yesterday);
                    }
                    hv.headerText.setText(formatted_date);
                } else {
                    hv.headerLayout.setVisibility(View.GONE);
                }

                hv.groupId = groupId;

                // Overrides the checkbox state set above with whether this row's group id is in
                // selectedIds.
                if (selectedIds.contains(groupId)) {
                    hv.checkBox.setChecked(true);
                } else {
                    hv.checkBox.setChecked(false);
                }

            hv.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(
                    new Date(date)));

            // Types 1 and 2 get the incoming icon and 0 the outgoing one; other values leave the
            // background as it was.
            switch (type) {
                default: {
                    break;
                }
                case 1: {
                    hv.typeIcon
                            .setBackgroundResource(R.drawable.ims_incoming);
                    break;
                }
                case 0: {
                    hv.typeIcon
                            .setBackgroundResource(R.drawable.ims_outgoing);
                    break;
                }
                case 2: {
                    hv.typeIcon
                            .setBackgroundResource(R.drawable.ims_incoming);
                    break;
                }
            }

            String name = null;
            // Uses containsKey rather than a null get, so a number with no contact name is cached
            // as null and not looked up again.
            if (nameCache.containsKey(number) == false) {
                name = ContactUtil.getContactName(ImsHistoryFragment.this.getActivity(), number);
                nameCache.put(number, name);
            } else {
                name = nameCache.get(number);
            }

            // Group rows show the group name and member count, e.g. "3 Participants". Numbers with
            // no contact name show the number with the unknown label, and the rest show name and
            // number.
            if (groupId != null) {
                hv.nameText.setText(ContactDatabase.getInstance(ImsHistoryFragment.this.getActivity()).getGroupName(groupId));
                hv.numberText.setText(ContactDatabase.getInstance(ImsHistoryFragment.this.getActivity()).getGroupMembers(groupId).length + " Participants");
            } else if (name == null || name.equals("")) {
                hv.nameText.setText(number);
                hv.numberText.setText(ImsHistoryFragment.this.getString(R.string.unknown));
            } else {
                hv.nameText.setText(name);
                hv.numberText.setText(number);
            }

            Bitmap photo = null;
            if (bitmapCache.containsKey(number) == false) {
                photo = ContactUtil.getContactPhoto(ImsHistoryFragment.this.getActivity(), number);
                bitmapCache.put(number, photo);
            } else {
                photo = bitmapCache.get(number);
            }

            // Group rows always use the group icon; other rows show the cached photo, or the
            // placeholder when there is none.
            if (groupId != null) {
                hv.contactImage.setImageResource(R.drawable.ic_action_group);
            } else {
                if (photo == null) {
                    hv.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                } else {
                    hv.contactImage.setImageBitmap(photo);
                }
            }

            // The durationText view holds the message text with emoticon spans added.
            hv.durationText.setText(EmoticonUtil.addEmoticonSpans(context, message));

            int unreadCount;
            // The unread count comes from the number for single chats and from the group id for
            // group rows; the badge shows only when it is above zero.
            if (groupId == null) {
                unreadCount = ContactDatabase.getInstance(ImsHistoryFragment.this.getActivity()).getUnreadCount(number);
            } else {
                unreadCount = ContactDatabase.getInstance(ImsHistoryFragment.this.getActivity()).getGroupUnreadCount(groupId);
            }

            if (unreadCount > 0) {
                hv.notificationBadge.setVisibility(View.VISIBLE);
                hv.notificationBadge.setText(String.valueOf(unreadCount));
            } else {
                hv.notificationBadge.setVisibility(View.GONE);
            }

            // New listeners are built on each bind so clicks carry this row's id, group id and
            // number.
            hv.contentLayout.setOnClickListener(new ConversationItemClickListener(this, dbId, groupId, number));
            hv.checkBox.setOnCheckedChangeListener(new ItemCheckedChangeListener(this));
        }

        /**
         * Returning false makes the list check isEnabled for each position instead of assuming
         * every row is enabled.
         */
        public final boolean areAllItemsEnabled() {
            return false;
        }
    }

    /**
     * Child views of one history row, plus the group id of the row it was last bound to.
     */
    static final class HistoryViewHolder {
        TextView nameText;
        TextView numberText;
        TextView timeText;
        TextView durationText;
        TextView headerText;
        LinearLayout contentLayout;
        LinearLayout headerLayout;
        ImageView typeIcon;
        ImageView contactImage;
        TextView notificationBadge;
        CheckBox checkBox;
        String groupId;
    }
}
