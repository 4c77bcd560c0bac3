/*
 * Robolectric tests of ContactImageLoader. Pictures are either written where ProfilePicUploader's
 * download places them or served by a fake contacts provider, and shown polls an ImageView until a
 * picture appears. The tests cover the members dialog and the picker, cache hits after the source
 * is deleted, and pausing and early exit.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.ims.GroupMembersFragment;
import com.elvalio.itelmobiledialer.ims.IMSPeopleSelectionActivity;
import com.elvalio.itelmobiledialer.ims.SendMessageActivityTest;
import com.elvalio.itelmobiledialer.ims.ProfilePicUploader;
import com.elvalio.itelmobiledialer.testing.SupportLoaders;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactImageLoaderTest {
	private final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

	/** Writes the picture of number where ProfilePicUploader's download puts it. */
	private File picture(String number) throws Exception {
		File file = ProfilePicUploader.getImageFile(activity, number);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank 50×50 PNG is enough, since the tests only check that some picture gets
			// shown.
			Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
		}
		return file;
	}

	private ContactImageLoader loader(FragmentActivity owner) {
		ContactImageLoader loader = new ContactImageLoader(owner);
		// Every loader uses the same cache name, and the disk cache test relies on that across
		// activities.
		loader.initCache(owner.getSupportFragmentManager(), new ImageCache.ThumbnailCacheConfig(owner, "thumbs"));
		return loader;
	}

	/** Whether view shows a loaded picture (faded in, or straight from the memory cache) within waitMillis. */
	private static boolean shown(ImageView view, int waitMillis) throws InterruptedException {
		// Polls every 20 ms, idling the main looper first so posted work runs; 5000 gives 250
		// checks and 100 only 5. The exact-class check counts a plain BitmapDrawable but not its
		// subclasses.
		for (int i = 0; i < waitMillis / 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Drawable d = view.getDrawable();
			if (d instanceof TransitionDrawable || (d != null && d.getClass() == BitmapDrawable.class)) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	private ImageView showMembers(String number) {
		GroupMembersFragment dialog = GroupMembersFragment.newInstance(new String[] {number}, "Trip", "g1");
		dialog.show(activity.getSupportFragmentManager(), "dialog");
		SupportLoaders.awaitIdle();
		return (ImageView) dialog.getDialog().findViewById(R.id.imageViewContactImage);
	}

	/** The phone's contacts: 5553 has a photo that the provider serves as a file stream. */
	public static class PhotoContacts extends SendMessageActivityTest.FakeContacts {
		/**
		 * Static because Robolectric builds the provider from its class, so the test sets the file
		 * before registering the provider.
		 */
		static File photo;

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// Only number 5553 matches. Its single column holds the photo URI when PHOTO_URI is
			// asked for and the name Carol otherwise, and every other number gets an empty cursor.
			if (uri.getLastPathSegment().equals("5553")) {
				c.addRow(new Object[] { projection[0].equals(PhoneLookup.PHOTO_URI) ? "content://com.android.contacts/photo/1" : "Carol" });
			}
			return c;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// The same file is served for every URI.
			return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	@Test
	public void contactPhotoFromTheProviderShowsInTheMembersDialogAndThePicker() throws Exception {
		PhotoContacts.photo = picture("contact");
		Robolectric.setupContentProvider(PhotoContacts.class, "com.android.contacts");
		// No file was written for 5553, so its picture must come from the provider; setting its
		// presence next is what the picker's first row relies on.
		assertTrue(shown(showMembers("5553"), 5000));
		ContactDatabase.getInstance(activity).setPresence("5553", 1, "");
		IMSPeopleSelectionActivity picker = Robolectric.setupActivity(IMSPeopleSelectionActivity.class);
		com.elvalio.itelmobiledialer.ims.HistoryScreenTest.idle(picker.getWindow().getDecorView());
		android.widget.ListView people = (android.widget.ListView) picker.findViewById(R.id.people_list);
		assertTrue(shown((ImageView) people.getChildAt(0).findViewById(R.id.people_image), 5000));
	}

	@Test
	public void membersDialogShowsDownloadedPictureFromTheCacheTheSecondTime() throws Exception {
		File file = picture("5550");
		assertTrue(shown(showMembers("5550"), 5000));
		((GroupMembersFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
		// With the file gone, the second show can only come from the cache, and 100 ms allows just
		// five checks.
		file.delete();
		assertTrue(shown(showMembers("5550"), 100));
	}

	@Test
	public void diskCacheOutlivesTheFragmentManagerUntilCleared() throws Exception {
		File file = picture("5551");
		ImageView view = new ImageView(activity);
		loader(activity).loadImage("5551", view, false);
		assertTrue(shown(view, 5000));
		// Deleting the file leaves the disk cache as the only source for the loader built on the
		// second activity.
		file.delete();

		FragmentActivity other = Robolectric.setupActivity(FragmentActivity.class);
		ContactImageLoader otherLoader = loader(other);
		view = new ImageView(other);
		otherLoader.loadImage("5551", view, false);
		assertTrue(shown(view, 5000));
		view = new ImageView(other);
		otherLoader.loadImage("5551", view, true); // the entry is dropped; the source is gone
		assertFalse(shown(view, 1000));
	}

	@Test
	public void pausedWorkWaitsAndExitEarlyDiscards() throws Exception {
		picture("5552");
		ContactImageLoader loader = loader(activity);
		ImageView view = new ImageView(activity);
		loader.setPauseWork(true);
		loader.loadImage("5552", view, false);
		// While work is paused nothing appears within 500 ms; unpausing lets the queued load
		// finish.
		assertFalse(shown(view, 500));
		loader.setPauseWork(false);
		assertTrue(shown(view, 5000));

		loader.setExitTasksEarly(true);
		view = new ImageView(activity);
		// After setExitTasksEarly(true), even a new request for the same number must show nothing
		// within a second.
		loader.loadImage("5552", view, true);
		assertFalse(shown(view, 1000));
	}
}
