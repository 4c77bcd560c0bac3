/*
 * Each public lookup goes through readFirst, which reads the first row of a single-column query
 * and closes the cursor even if reading throws. Number lookups use the PhoneLookup filter URI.
 * Photos are fetched by resolving the photo URI first and then decoding the stream it opens.
 * getOwnPhotoUri reads the device owner's profile instead.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads names and pictures of numbers from the phone's contacts. Each method returns null when
 * nothing is found.
 */
public final class ContactUtil {

	private static String readFirst(Context context, Uri uri, String column) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	private static String lookup(Context context, String number, String column) {
		// Uri.encode keeps characters such as '+', spaces or '#' from being read as URI syntax
		// once the number becomes a path segment.
		return readFirst(context, Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), column);
	}

	public static String getContactName(Context context, String number) {
		return lookup(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
	}

	public static Uri getContactPhotoUri(Context context, String number) {
		String photoUri = lookup(context, number, ContactsContract.PhoneLookup.PHOTO_URI);
		return photoUri == null ? null : Uri.parse(photoUri);
	}

	public static Bitmap getContactPhoto(Context context, String number) {
		Uri photoUri = getContactPhotoUri(context, number);
		if (photoUri == null) {
			return null;
		}
		try {
			InputStream in = context.getContentResolver().openInputStream(photoUri);
			try {
				// The stream is closed in finally whether or not decoding succeeds; an IOException
				// on open or close returns null.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static Bitmap getContactBitmap(Context context, String number) {
		return getContactPhoto(context, number);
	}

	/** The picture of the phone owner's own profile. */
	public static Uri getOwnPhotoUri(Context context) {
		String photoUri = readFirst(context, ContactsContract.Profile.CONTENT_URI, ContactsContract.Profile.PHOTO_URI);
		return photoUri == null ? null : Uri.parse(photoUri);
	}
}
