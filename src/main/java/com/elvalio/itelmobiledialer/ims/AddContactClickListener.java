/*
 * Handles a tap on a group member's add-contact button. It builds an intent that opens the
 * platform screen for inserting or editing a contact, with the member's number filled in. It
 * starts that screen from the members dialog and then closes the dialog.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.os.Build;
import android.provider.Contacts;
import android.view.View;

final class AddContactClickListener implements View.OnClickListener {
    final GroupMembersFragment.MembersAdapter adapter;
    final String number;

    AddContactClickListener(GroupMembersFragment.MembersAdapter membersAdapter, String phone) {
        adapter = membersAdapter;
        number = phone;
    }

    @Override
    public final void onClick(View view) {
        String numberExtra;
        Intent addContactIntent;
        // ECLAIR_MR1 is API level 7, so API 8 and above take the INSERT_OR_EDIT branch, while
        // older devices insert through the legacy Contacts.People URI under a different extra key.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            addContactIntent = new Intent("android.intent.action.INSERT_OR_EDIT");
            addContactIntent.setType("vnd.android.cursor.item/contact");
            numberExtra = "phone";
        } else {
            addContactIntent = new Intent("android.intent.action.INSERT");
            addContactIntent.setData(Contacts.People.CONTENT_URI);
            numberExtra = "number";
        }
        // The extra key was chosen in the same branch as the intent, so the key and the intent
        // style always match.
        addContactIntent.putExtra(numberExtra, this.number);
        this.adapter.fragment.startActivity(addContactIntent);
        // The dialog is dismissed only after the launch, so it is gone when the user comes back.
        this.adapter.fragment.dismiss();
    }
}
