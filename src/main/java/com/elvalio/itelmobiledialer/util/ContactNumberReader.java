/*
 * Lazily created singleton that looks up a contact's id and name, then queries the phone data
 * table for every number stored under that id.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone numbers of a contact picked from the phone's contacts.
 */
public class ContactNumberReader {
	private static ContactNumberReader instance;

	public static synchronized ContactNumberReader getInstance() {
		if (instance == null) {
			instance = new ContactNumberReader();
		}
		return instance;
	}

	// Entry 0 is the contact's name, the entries after it are its numbers
	public List<String> readNumbers(Context context, Uri contactUri) {
		List<String> numbers = new ArrayList<String>();
		ContentResolver resolver = context.getContentResolver();
		Cursor contact = resolver.query(contactUri, new String[] { Contacts._ID,
				Contacts.DISPLAY_NAME }, null, null, null);
		// A null cursor from the provider gives an empty list, and so does a missing contact row,
		// so callers must check the size before reading entry 0.
		if (contact == null) {
			return numbers;
		}
		if (contact.moveToFirst()) {
			numbers.add(contact.getString(1));
			// The id from column 0 is bound as a selection argument, so only numbers of this
			// contact are returned.
			Cursor phones = resolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
					Phone.CONTACT_ID + " = ?", new String[] { contact.getString(0) }, null);
			if (phones != null) {
				while (phones.moveToNext()) {
					numbers.add(phones.getString(0));
				}
				phones.close();
			}
		}
		contact.close();
		return numbers;
	}
}
