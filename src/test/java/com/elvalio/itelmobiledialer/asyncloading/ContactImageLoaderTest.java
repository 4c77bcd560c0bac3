package com.elvalio.itelmobiledialer.asyncloading;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import com.elvalio.itelmobiledialer.ims.GroupMembersFragment;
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
			Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
		}
		return file;
	}

	private ContactImageLoader loader(FragmentActivity owner) {
		ContactImageLoader loader = new ContactImageLoader(owner, (byte) 0);
		loader.initCache(owner.getSupportFragmentManager(), new ImageCache.ThumbnailCacheConfig(owner, "thumbs"));
		return loader;
	}

	/** Whether view shows a loaded picture (faded in, or straight from the memory cache) within waitMillis. */
	private static boolean shown(ImageView view, int waitMillis) throws InterruptedException {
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

	@Test
	public void membersDialogShowsDownloadedPictureFromTheCacheTheSecondTime() throws Exception {
		File file = picture("5550");
		assertTrue(shown(showMembers("5550"), 5000));
		((GroupMembersFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
		file.delete();
		assertTrue(shown(showMembers("5550"), 100));
	}

	@Test
	public void diskCacheOutlivesTheFragmentManagerUntilCleared() throws Exception {
		File file = picture("5551");
		ImageView view = new ImageView(activity);
		loader(activity).loadImage("5551", view, false);
		assertTrue(shown(view, 5000));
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
		assertFalse(shown(view, 500));
		loader.setPauseWork(false);
		assertTrue(shown(view, 5000));

		loader.setExitTasksEarly(true);
		view = new ImageView(activity);
		loader.loadImage("5552", view, true);
		assertFalse(shown(view, 1000));
	}
}
