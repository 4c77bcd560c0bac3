/*
 * Runs profile picture upload and download against a local Stub server that stores files in a
 * temporary directory and knows the users alice and bob. Each test gets a fresh server, activity
 * and ProfilePicUploader. Results are read from the latest toast or from a local broadcast,
 * polling the main looper with short sleeps until they show.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.elvalio.itelmobiledialer.filetransfer.Stub;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfilePicUploaderTest {
	private Stub server;
	private File serverDir;
	private String url;
	private Activity activity;
	private ProfilePicUploader uploader;

	@Before
	public void setUp() throws Exception {
		serverDir = Files.createTempDirectory("pics").toFile();
		server = new Stub("PictureServerStub", serverDir.getPath(), "alice:secret", "bob:pw");
		url = "http://127.0.0.1:" + server.port + "/";
		activity = Robolectric.setupActivity(Activity.class);
		uploader = new ProfilePicUploader(activity);
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Writes a 400x300 JPEG to the cache and uploads it as alice. Returns the first toast text, or
	 * null if none appears within 500 polls of 20 ms (about 10 seconds).
	 */
	private String upload(String password) throws Exception {
		File picture = new File(activity.getCacheDir(), "pick.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Cleared so a toast from an earlier upload is not mistaken for this one.
		ShadowToast.reset();
		uploader.uploadImage(url, null, "alice", password, picture.getPath());
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void uploadStoresPictureAndHashThenAnotherUserDownloadsIt() throws Exception {
		assertEquals("Upload successful", upload("secret"));
		byte[] stored = Files.readAllBytes(new File(serverDir, "alice.jpg").toPath());
		// The user's own picture (null name) is expected to be saved locally with the same bytes
		// the server stored.
		assertArrayEquals(stored, Files.readAllBytes(ProfilePicUploader.getImageFile(activity, null).toPath()));
		String hash = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("mypichash", null);
		assertNotNull(hash);
		// the same picture again: the server knows its hash, so it is sent without the file
		new File(serverDir, "alice.jpg").delete();
		assertEquals("Upload successful", upload("secret"));
		assertFalse(new File(serverDir, "alice.jpg").exists());
		// The server copy is put back so bob's download below has something to fetch.
		Files.write(new File(serverDir, "alice.jpg").toPath(), stored);

		List<String> updated = new ArrayList<>();
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updated.add(intent.getStringExtra("image_updated"));
			}
		}, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
		File target = ProfilePicUploader.getImageFile(activity, "alice");
		target.delete();
		uploader.downloadImage(target, url, "bob", "pw", "alice");
		// Waits, as upload does, until the update broadcast arrives, for at most about 10 seconds.
		for (int i = 0; i < 500 && updated.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(List.of("alice"), updated);
		assertArrayEquals(stored, Files.readAllBytes(target.toPath()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureThatDoesNotDecodeFailsTheUpload() throws Exception {
		File picture = new File(activity.getCacheDir(), "pick.jpg");
		Files.write(picture.toPath(), "no picture".getBytes());
		uploader.uploadImage(url, null, "alice", "secret", picture.getPath());
		// Read right after the call with no looper idling, so the failure toast must already have
		// been shown.
		assertEquals("Uploading failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		// No file may appear on the server for an upload with a rejected password.
		assertEquals("Failed, Invalid password", upload("wrong"));
		assertFalse(new File(serverDir, "alice.jpg").exists());
	}
}
