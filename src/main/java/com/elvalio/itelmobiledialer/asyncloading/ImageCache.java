package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The pictures ImageWorker loaded: a memory cache, kept across fragment instances in a retained
 * fragment, and a disk cache, one PNG file per key in the configured directory.
 */
public final class ImageCache {
	private static final String TAG = "ImageCache";
	private final ThumbnailCacheConfig config;
	private LruCache<String, BitmapDrawable> memoryCache;
	private boolean diskOpen = true;

	public static final class ThumbnailCacheConfig {
		public File diskCacheDir;
		public int memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8); // in KB

		public ThumbnailCacheConfig(Context context, String dirName) {
			diskCacheDir = new File(context.getCacheDir(), dirName);
		}
	}

	private ImageCache(ThumbnailCacheConfig config) {
		this.config = config;
		memoryCache = new LruCache<String, BitmapDrawable>(config.memCacheSize) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				Bitmap bitmap = value.getBitmap();
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024 + 1;
			}
		};
	}

	/** Returns the cache kept in fragmentManager, creating it the first time. */
	public static ImageCache findOrCreateCache(FragmentManager fragmentManager, ThumbnailCacheConfig config) {
		RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = new RetainFragment();
			fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
		}
		if (fragment.cache == null) {
			fragment.cache = new ImageCache(config);
		}
		return fragment.cache;
	}

	private File getDiskFile(String key) {
		return new File(config.diskCacheDir, key);
	}

	public final BitmapDrawable getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	public final synchronized Bitmap getBitmapFromDiskCache(String key) {
		File file = getDiskFile(key);
		if (!diskOpen || !file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public final synchronized void addBitmapToCache(String key, BitmapDrawable drawable) {
		memoryCache.put(key, drawable);
		if (diskOpen) {
			writeToDisk(key, drawable.getBitmap());
		}
	}

	private void writeToDisk(String key, Bitmap bitmap) {
		File file = getDiskFile(key);
		if (file.exists()) {
			return;
		}
		config.diskCacheDir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final synchronized void removeFromCache(String key) {
		memoryCache.remove(key);
		getDiskFile(key).delete();
	}

	/** Opens the disk cache and writes to it the pictures of the memory cache it lacks. */
	public final synchronized void flush() {
		diskOpen = true;
		for (Map.Entry<String, BitmapDrawable> entry : memoryCache.snapshot().entrySet()) {
			writeToDisk(entry.getKey(), entry.getValue().getBitmap());
		}
	}

	public final synchronized void clearCache() {
		memoryCache.evictAll();
		File[] files = config.diskCacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/** Flushes and closes the disk cache; the memory cache stays. */
	public final synchronized void close() {
		flush();
		diskOpen = false;
	}

	public final synchronized void release() {
		close();
		memoryCache.evictAll();
	}

	/** Keeps the cache across the fragments and activities of one FragmentManager. */
	public static final class RetainFragment extends Fragment {
		ImageCache cache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
