/*
 * Dialog that lists a group's members. Its arguments carry the numbers, the group name and the
 * group id. onCreate reads the arguments, queries the group flags and starts the loader.
 * onCreateView builds the adapter and the avatar image loader, and onLoadFinished and
 * onLoaderReset swap the adapter's cursor. Each row binds a name, a presence icon, a status note
 * and an avatar, and its call, add-contact and remove buttons hand off to listener classes that
 * all dismiss the dialog.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.asyncloading.ContactImageLoader;
import com.elvalio.itelmobiledialer.asyncloading.ImageCache.ThumbnailCacheConfig;
import com.elvalio.itelmobiledialer.util.EmoticonUtil;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

public final class GroupMembersFragment extends android.support.v4.app.DialogFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Static and shared across instances, so marks outlive a closed dialog; a number's mark is
     * removed the first time its row is bound.
     */
    private static HashSet<String> pendingImageReloads = new HashSet<>();
    /**
     * A mutable copy of the argument array; onCreateView reads only its size.
     */
    ArrayList<String> numbers;
    private Bitmap defaultPhoto;
    private String groupName;
    ContactImageLoader imageLoader;
    ContactDatabase database;
    String groupId;
    private MembersAdapter adapter;
    /**
     * True only when both the membership flag and the owner flag for groupId equal 1; when false,
     * every row hides its remove button.
     */
    private boolean canEditGroup;

    /**
     * These argument keys must match the ones read back in onCreate(Bundle).
     */
    public static GroupMembersFragment newInstance(String[] numbers, String groupname, String groupid) {
        GroupMembersFragment fragment = new GroupMembersFragment();

        Bundle args = new Bundle();
        // numbers must be non-null, because onCreate passes it to Arrays.asList, which throws on a
        // null array.
        args.putStringArray("numbersArray", numbers);
        args.putString("groupname", groupname);
        args.putString("groupid", groupid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The mark is consumed by the next bindView for that number in any open instance.
     */
    public static void markForImageReload(String number) {
        pendingImageReloads.add(number);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Rebinding the visible rows lets reload marks added while paused take effect.
        adapter.notifyDataSetChanged();
        // Undoes the setExitTasksEarly(true) set in onPause(), so image tasks run to completion again.
        imageLoader.setExitTasksEarly(false);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Clears any pause left by ListScrollListener, then tells running tasks to stop early and
        // flushes the cache.
        imageLoader.setPauseWork(false);
        imageLoader.setExitTasksEarly(true);
        imageLoader.flushCache();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pairs with initCache in onCreateView.
        imageLoader.closeCache();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ims_group_members_dialog_fragment, container, false);
        TextView groupNameTV = (TextView) rootView.findViewById(R.id.textViewGroupname);
        groupNameTV.setText(this.groupName);
        // A one-member list hides the group name.
        if (this.numbers.size() == 1) {
            groupNameTV.setVisibility(View.GONE);
        }
        ListView listViewContacts = (ListView) rootView.findViewById(R.id.listViewContacts);
        // The adapter starts with no cursor, and rows appear only after onLoadFinished swaps one
        // in.
        this.adapter = new MembersAdapter();
        listViewContacts.setAdapter(this.adapter);
        listViewContacts.setOnScrollListener(new ListScrollListener(this));
        // "propicthumbs" names the thumbnail cache that initCache sets up below.
        ThumbnailCacheConfig cacheConfig = new ThumbnailCacheConfig(getActivity(), "propicthumbs");
        this.imageLoader = new ContactImageLoader(getActivity());
        // defaultPhoto is decoded in onCreate(Bundle). If that hasn't run yet, the placeholder is null.
        this.imageLoader.setLoadingImage(this.defaultPhoto);
        this.imageLoader.initCache(getFragmentManager(), cacheConfig);
        return rootView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.database = ContactDatabase.getInstance(getActivity());
        // getArguments must hold numbersArray, as set by newInstance.
        this.numbers = new ArrayList<>(Arrays.asList(getArguments().getStringArray("numbersArray")));
        this.groupName = getArguments().getString("groupname");
        this.groupId = getArguments().getString("groupid");
        // Example: membership flag 1 with owner flag 0 gives false, so remove buttons stay hidden.
        canEditGroup = ContactDatabase.getInstance(getActivity()).getGroupMembershipFlag(groupId) == 1 && ContactDatabase.getInstance(getActivity()).getGroupOwnerFlag(groupId) == 1;
        this.defaultPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);
        // Loader id 0; onCreateLoader ignores the id and args and always builds a
        // GroupMembersCursorLoader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Passing null drops the adapter's reference to the cursor that is being reset.
        this.adapter.swapCursor(null);
    }

    @Override
    public final void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        // Relies on the adapter having been created in onCreateView before results arrive.
        this.adapter.swapCursor(data);
    }

    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new GroupMembersCursorLoader(this, getActivity());
    }

    /**
     * View lookups for one row, done once in newView and read back in bindView through the view
     * tag.
     */
    private static final class ViewHolder {
        ImageView avatarImage;
        TextView nameText;
        ImageView presenceIcon;
        TextView statusText;
        ImageButton callButton;
        ImageButton addButton;
        ImageButton removeButton;
    }

    /**
     * autoRequery is false, so the cursor changes only through swapCursor.
     */
    final class MembersAdapter extends android.support.v4.widget.CursorAdapter {
        // Outer fragment, used by the row button listeners.
        final GroupMembersFragment fragment = GroupMembersFragment.this;

        public MembersAdapter() {
            super(GroupMembersFragment.this.getActivity(), null, false);
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            View rootView = LayoutInflater.from(GroupMembersFragment.this.getActivity()).inflate(R.layout.ims_group_members_options_row, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.nameText = (TextView) rootView.findViewById(R.id.textViewContactName);
            holder.presenceIcon = (ImageView) rootView.findViewById(R.id.state);
            holder.statusText = (TextView) rootView.findViewById(R.id.textViewContactStatus);
            holder.avatarImage = (ImageView) rootView.findViewById(R.id.imageViewContactImage);
            holder.callButton = (ImageButton) rootView.findViewById(R.id.imageButtonCall);
            holder.addButton = (ImageButton) rootView.findViewById(R.id.imageButtonAddToContact);
            holder.removeButton = (ImageButton) rootView.findViewById(R.id.imageButtonRemove);
            rootView.setTag(holder);
            return rootView;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // Columns are looked up by name, so the loader's cursor must contain number, name,
            // presencestate and presencenote.
            String number = cursor.getString(cursor.getColumnIndex("number"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            int presencestate = cursor.getInt(cursor.getColumnIndex("presencestate"));
            String presencenote = cursor.getString(cursor.getColumnIndex("presencenote"));
            // With no usable name, the number is shown and the add-contact button appears; a name
            // equal to the number counts as having no name.
            if (name == null || name.equals("") || name.equals(number)) {
                holder.nameText.setText(number);
                holder.addButton.setVisibility(View.VISIBLE);
            } else {
                holder.nameText.setText(name);
                holder.addButton.setVisibility(View.GONE);
            }
            holder.statusText.setText(EmoticonUtil.addEmoticonSpans(context, presencenote));
            // Icon mapping: 1 shows online, 3 away and 2 busy, and any other value shows offline.
            if (presencestate == 1) {
                holder.presenceIcon.setImageResource(android.R.drawable.presence_online);
            } else if (presencestate == 3) {
                holder.presenceIcon.setImageResource(android.R.drawable.presence_away);
            } else if (presencestate == 2) {
                holder.presenceIcon.setImageResource(android.R.drawable.presence_busy);
            } else {
                holder.presenceIcon.setImageResource(android.R.drawable.presence_offline);
            }

            // A marked number is loaded with the third argument true, then unmarked, so only the
            // first bind after marking forces a reload.
            if (pendingImageReloads.contains(number)) {
                GroupMembersFragment.this.imageLoader.loadImage(number, holder.avatarImage, true);
                pendingImageReloads.remove(number);
            } else {
                GroupMembersFragment.this.imageLoader.loadImage(number, holder.avatarImage, false);
            }
            // A cursor holding one row hides the remove button; the canEditGroup check below can
            // hide it at any count.
            if (cursor.getCount() == 1) {
                holder.removeButton.setVisibility(View.GONE);

            } else {
                holder.removeButton.setVisibility(View.VISIBLE);

            }
            // New listeners are made on each bind because rows are recycled, and each captures the
            // number of the current row.
            holder.callButton.setOnClickListener(new CallMemberClickListener(this, number));
            holder.addButton.setOnClickListener(new AddContactClickListener(this, number));
            if (!GroupMembersFragment.this.canEditGroup) {
                holder.removeButton.setVisibility(View.GONE);
            }
            // The listener is attached even when the button is GONE, but a GONE view receives no
            // taps.
            holder.removeButton.setOnClickListener(new RemoveMemberClickListener(this, number));

        }
    }
}
