/*
 * Shows the money-transfer history through a loader and a date-sectioned adapter, and triggers
 * status checks for pending transactions. onCreate starts the loader. onCreateLoader returns a
 * TransactionCursorLoader. onLoadFinished wraps each new cursor in a HistoryAdapter. A check may
 * start in onCreate or from the reload button. StatusCheckReceiver, registered only between
 * onResume and onPause, applies the results and resets sendInProgress.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.topup.SectionedCursorAdapter;
import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Lists money transfers grouped by date and starts status checks for pending transactions. Every
 * use of getActivity() here is cast to MoneyTransferActivity, so any other type throws ClassCastException.
 */
public final class TransferLogFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set to true here and in ReloadClickListener when a check starts, and set back to false by
     * StatusCheckReceiver when the results arrive.
     */
    public static boolean sendInProgress = false;
    private Button newTransferButton;
    private Button reloadButton;
    ListView historyList;
    /**
     * One receiver per fragment instance, so the same object can be registered in onResume and
     * unregistered in onPause.
     */
    private BroadcastReceiver statusReceiver = new StatusCheckReceiver(this);

    @Override
    public final void onResume() {
        // onResume registers the receiver and onPause unregisters it, so the two must stay paired.
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        AppForeground.onActivityResumed();
        IntentFilter filter = new IntentFilter();
        // Must match the action StatusCheckReceiver tests for, or the broadcast is ignored.
        filter.addAction("check_status_action");
        getActivity().registerReceiver(this.statusReceiver, filter);
        super.onResume();
    }

    @Override
    public final void onPause() {
        getActivity().unregisterReceiver(this.statusReceiver);
        super.onPause();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.money_transfer_log, container, false);
        historyList = (ListView) view.findViewById(R.id.money_transfer_history);
        newTransferButton = (Button)view.findViewById(R.id.new_money_transfer);
        newTransferButton.setOnClickListener(new NewTransferClickListener(this));

        reloadButton = (Button)view.findViewById(R.id.reload_pending_transaction);
        reloadButton.setOnClickListener(new ReloadClickListener(this));

        return view;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loader id 0, with this fragment as the callbacks; the LoaderManager then calls
        // onCreateLoader and later onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        // The check only runs when transferNumber is empty; "".equals also handles a null
        // transferNumber without throwing.
        if("".equals(((MoneyTransferActivity) getActivity()).transferNumber)) {
            String[] transactionIDs = ContactDatabase.getInstance(getActivity()).getPendingTransactionIds();
            // Same guard as ReloadClickListener: it needs at least one pending id and no check
            // already running.
            if (transactionIDs.length > 0 && !MoneyTransferActivity.statusCheckInProgress) {
                sendInProgress = true;
                ((MoneyTransferActivity) getActivity()).checkTransactionStatus(transactionIDs);
            }
        }
    }


    @Override
    public final void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Drops the adapter so the list no longer holds the cursor the loader is releasing.
        historyList.setAdapter(null);
    }

    @Override
    public final void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // A new adapter is built for every load, grouped on the "date" column.
        HistoryAdapter adapter = new HistoryAdapter(cursor, "date");
        historyList.setAdapter(adapter);
    }

    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new TransactionCursorLoader(this, getActivity());
    }

    /**
     * Caches row views. viewType records which layout the holder was built for, so a recycled view
     * of the other type can be detected.
     */
    static final class ViewHolder {
        ImageView contactImage;
        TextView amountView;
        ImageView typeIcon;
        int viewType;
        TextView nameView;
        TextView numberView;
        TextView timeView;
        long transactionId;
    }

    /**
     * Mixes cursor rows (type 0) with section headers (any other type) in one list.
     */
    final class HistoryAdapter extends SectionedCursorAdapter {

        public HistoryAdapter(Cursor cursor, String groupField) {
            super(cursor, groupField);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            // With an empty cursor the recycled view is returned as is, and it can be null.
            if(cursor.getCount() <= 0) {
                return convertView;
            }

            if(type == 0) {
                ViewHolder holder;

                if(convertView == null) {
                    convertView = TransferLogFragment.this.getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_items, null);
                    holder = new ViewHolder();
                    holder.viewType = type;
                    holder.nameView = (TextView) convertView.findViewById(R.id.pcl_name);
                    holder.typeIcon = (ImageView) convertView.findViewById(R.id.pcl_type);
                    holder.numberView = (TextView) convertView.findViewById(R.id.pcl_number);
                    holder.timeView = (TextView) convertView.findViewById(R.id.pcl_time);
                    holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
                    holder.amountView = (TextView) convertView.findViewById(R.id.pcl_duration);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();

                    // The holder is rebuilt for a recycled view whose holder was made for a
                    // different type.
                    if(holder.viewType != type) {
                        holder.viewType = type;
                        holder.nameView = (TextView) convertView.findViewById(R.id.pcl_name);
                        holder.typeIcon = (ImageView) convertView.findViewById(R.id.pcl_type);
                        holder.numberView = (TextView) convertView.findViewById(R.id.pcl_number);
                        holder.timeView = (TextView) convertView.findViewById(R.id.pcl_time);
                        holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
                        holder.amountView = (TextView) convertView.findViewById(R.id.pcl_duration);
                    }
                }

                // list positions include section headers; shift back to the cursor row
                cursor.moveToPosition(position - sectionOffsets.get(position));

                String phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
                String amount = cursor.getString(cursor.getColumnIndex("amount"));
                int  status = cursor.getInt(cursor.getColumnIndex("status"));
                long dateLong = cursor.getLong(cursor.getColumnIndex("date"));

                String contactName = ContactUtil.getContactName(TransferLogFragment.this.getActivity(), phoneNumber);
                // If no contact matches, the number is shown as the name and the second line shows
                // the unknown label.
                if(contactName == null || contactName.equals("")) {
                    contactName = phoneNumber;
                    holder.nameView.setText(contactName);
                    holder.numberView.setText(R.string.unknown);
                } else {
                    holder.nameView.setText(contactName);
                    holder.numberView.setText(phoneNumber);
                }

                // Only the time is shown, in the device locale. The day
                // is left to the section header, which is grouped on the same "date" column.
                String timeString = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(dateLong));
                holder.timeView.setText(timeString);
                // Status 1 shows the success icon, 0 the failure icon, and any other value the
                // pending icon.
                if(status == 1) {
                    holder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_success);
                } else if(status == 0) {
                    holder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_failure);
                } else {
                    holder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_pending);
                }

                Uri uri = ContactUtil.getContactPhotoUri(TransferLogFragment.this.getActivity(), phoneNumber);
                // Falls back to the placeholder picture when the number has no contact photo.
                if (uri == null) {
                    holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                } else {
                    holder.contactImage.setImageURI(uri);
                }
                // Shows the amount, e.g. "Amount: 25".
                holder.amountView.setText(TransferLogFragment.this.getString(R.string.amount) + ": " + amount);

                // Stored on the holder so the row's transaction can be identified from the view.
                holder.transactionId = cursor.getLong(cursor.getColumnIndex("transactionid"));
            } else {
                ViewHolder holder;

                if(convertView == null) {
                    convertView = TransferLogFragment.this.getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_header, null);
                    holder = new ViewHolder();
                    holder.viewType = type;
                    holder.timeView = (TextView) convertView.findViewById(R.id.pcl_header);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();

                    if(holder.viewType != type) {
                        holder.viewType = type;
                        holder.timeView = (TextView) convertView.findViewById(R.id.pcl_header);
                    }
                }
                // sectionHeaders is keyed by list position, so a header's text is looked up with
                // the same position.
                String dateString = this.sectionHeaders.get(position);
                holder.timeView.setText(dateString);

            }
            return convertView;
        }
    }
}
