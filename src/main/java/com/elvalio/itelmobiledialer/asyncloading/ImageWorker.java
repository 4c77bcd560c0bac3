package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import java.lang.ref.WeakReference;

public abstract class ImageWorker {
	private ImageCache cache;
	private ImageCache.ThumbnailCacheConfig cacheParams;
	private Bitmap loadingBitmap;
	protected int fadeDuration = 200;
	private boolean useAlternate = false;
	private boolean fadeEnabled = true;
	private boolean exitTasksEarly = false;
	protected boolean pauseWork = false;
	private final Object pauseLock = new Object();
	protected Resources resources;
	private Drawable alternateDrawable;

	// Constructor
	protected ImageWorker(Context context) {
		resources = context.getResources();
	}

	/**
	 * Use alternate
	 */
	public final void setUseAlternate() {
		useAlternate = true;
	}

	/**
	 * Set placeholder bitmap that shows when the the background thread is running.
	 * 
	 * @param bitmap
	 */
	public final void setLoadingImage(Bitmap bitmap) {
		loadingBitmap = bitmap;
	}

	/**
	 * Initializes the work. Instantiate and add image cache.
	 * 
	 * @param cacheParams
	 *            Caching object
	 */
	public final void initCache(FragmentManager fragmentManager, ImageCache.ThumbnailCacheConfig cacheParams) {
		this.cacheParams = cacheParams;
		cache = ImageCache.findOrCreateCache(fragmentManager, this.cacheParams);
		new CommandTask().execute(new Object[] { 1 });
	}

	/**
	 * Load an image specified by imageKey. If the image is found in the memory cache, it is set immediately,
	 * otherwise an AsyncTask is created to load the image in the background
	 * 
	 * @param key
	 *            image source or id
	 * @param imageView
	 *            image view
	 * @param clearCache
	 *            flags to determine whether the cached entry for this key is removed first
	 */
	public final void loadImage(Object key, ImageView imageView, boolean clearCache) {
		if (clearCache && cache != null) {
			cache.removeFromCache(String.valueOf(key));
		}
		if (key != null) {
			BitmapDrawable value = null;

			if (cache != null) {
				value = cache.getBitmapFromMemCache(String.valueOf(key));
			}
			if (value != null) {
				// Bitmap found in memory cache
				imageView.setImageDrawable(value);
			} else {
				boolean cancelPotentialWork = true;
				final LoadTask loadTask = getLoadTask(imageView);
				if (loadTask != null) {
					final Object bitmapData = loadTask.data;
					if (bitmapData != null && bitmapData.equals(key)) {
						cancelPotentialWork = false;
					} else {
						loadTask.cancel(true);
					}
				}

				if (cancelPotentialWork) {
					final LoadTask task = new LoadTask(imageView);
					imageView.setImageDrawable(new AsyncDrawable(resources, loadingBitmap, task));

					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, key);
				}
			}
		}
	}

	protected abstract Bitmap processBitmap(Object data);

	/**
	 * Returns the Loading Task associated with the given ImageView.
	 * 
	 * @param imageView
	 * @return
	 */
	private static LoadTask getLoadTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable downloadedDrawable = (AsyncDrawable) drawable;
				return downloadedDrawable.getTask();
			}
		}
		return null;
	}

	/**
	 * @param exitTasksEarly
	 *            When exitTasksEarly is set to true, the background tasks stop loading and their results are
	 *            discarded.
	 */
	public final void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	public final void loadAlternateDrawable() {
		alternateDrawable = resources.getDrawable(R.drawable.phonebook_contact_image_back);
	}

	/**
	 * Sets the pause worker status.
	 * 
	 * @param pauseWork
	 *            True if the work needs to be paused, false otherwise.
	 */
	public final void setPauseWork(boolean pauseWork) {
		synchronized (pauseLock) {
			this.pauseWork = pauseWork;
			if (!this.pauseWork) {
				pauseLock.notifyAll();
			}
		}
	}

	/**
	 * Enable background fade-in effect when data is loaded.
	 */
	public final void setFadeEnabled() {
		fadeEnabled = true;
	}

	/**
	 * Sets the fade duration to 400 ms.
	 */
	public final void setFadeDuration() {
		fadeDuration = 400;
	}

	/**
	 * Returns the cache
	 * 
	 * @return the cache object
	 */
	protected final ImageCache getCache() {
		return cache;
	}

	public final void flushCache() {
		if (cache != null) {
			cache.flush();
		}
	}

	protected final void clearCache() {
		if (cache != null) {
			cache.clearCache();
		}
	}

	public final void closeCache() {
		if (cache != null) {
			cache.close();
		}
	}

	protected final void releaseCache() {
		if (cache != null) {
			cache.release();
			cache = null;
		}
	}

	public final void closeCacheAsync() {
		new CommandTask().execute(new Object[] { 2 });
	}

	public final void releaseCacheAsync() {
		new CommandTask().execute(new Object[] { 3 });
	}

	/**
	 * The actual AsyncTask that will load the images in background
	 * 
	 */
	private final class LoadTask extends AsyncTask {
		private Object data;
		private final WeakReference<ImageView> imageViewReference;

		/**
		 * Constructor for LoadImageTask
		 * 
		 * @param imageView
		 */
		public LoadTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			return loadDrawable(params);
		}

		/**
		 * Actual process loading to load the images
		 * 
		 * @param params
		 *            the image source or id as first element
		 */
		private BitmapDrawable loadDrawable(Object... params) {
			Bitmap bitmap = null;
			BitmapDrawable drawable = null;
			data = params[0];
			final String dataString = String.valueOf(data);
			// Wait here if work is paused and the task is not cancelled
			synchronized (pauseLock) {
				while (pauseWork && !isCancelled()) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			// If the image cache is available and this task has not been cancelled by another
			// thread and the ImageView that was originally bound to this task is still bound back
			// to this task and our "exit early" flag is not set then try and fetch the bitmap from
			// the cache
			if (cache != null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
				bitmap = cache.getBitmapFromDiskCache(dataString);
			}

			// If the bitmap was not found in the cache then we must process the image
			if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
				bitmap = processBitmap(params[0]);
			}

			// If the bitmap was processed then add the processed bitmap to the cache for future
			// use.
			if (bitmap != null) {
				if (VersionUtils.hasHoneycomb()) {
					drawable = new BitmapDrawable(resources, bitmap);
				} else {
					drawable = new RecyclingBitmapDrawable(resources, bitmap);
				}

				if (cache != null) {
					cache.addBitmapToCache(dataString, drawable);
				}
			}
			return drawable;
		}

		@Override
		protected final void onPostExecute(Object value) {
			BitmapDrawable drawable = (BitmapDrawable) value;
			if (isCancelled() || exitTasksEarly) {
				drawable = null;
			}
			// Attach the bitmap to an ImageView
			final ImageView imageView = getAttachedImageView();
			if (drawable != null && imageView != null) {
				if (fadeEnabled) {
					// Transition drawable with a transparent drawable and the final drawable
					final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
							new ColorDrawable(Color.TRANSPARENT), drawable });
					// Set background to loading bitmap

					Drawable background;
					Log.d("ImageWorker", " use alternate ? " + useAlternate + " alternate null ? "
							+ alternateDrawable);
					if (useAlternate && alternateDrawable != null) {
						Log.d("ImageWorker", "alternate used as background");
						background = alternateDrawable;
					} else {
						Log.d("ImageWorker", "placeholder used as background");
						background = new BitmapDrawable(resources, loadingBitmap);
					}

					imageView.setBackgroundDrawable(background);
					imageView.setImageDrawable(td);
					td.startTransition(fadeDuration);
				} else {
					imageView.setImageDrawable(drawable);
				}
			}
		}

		@Override
		protected final void onCancelled(Object value) {
			super.onCancelled(value);
			synchronized (pauseLock) {
				pauseLock.notifyAll();
			}
		}

		/**
		 * Returns the ImageView associated with this task as long as the ImageView's task still points to this task as
		 * well. Returns null otherwise.
		 * 
		 * @return
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			final LoadTask loadTask = getLoadTask(imageView);
			if (this == loadTask) {
				return imageView;
			}
			return null;
		}
	}

	protected final class CommandTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			switch (((Integer) params[0]).intValue()) {
			case 0:
				clearCache();
				break;
			case 1:
				flushCache();
				break;
			case 2:
				closeCache();
				break;
			case 3:
				releaseCache();
				break;
			default:
				break;
			}
			return null;
		}
	}

	/**
	 * A custom Drawable that will be attached to the imageView thread so that we can find it later.
	 * 
	 */
	private static final class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<LoadTask> taskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, LoadTask loadTask) {
			super(res, bitmap);

			taskReference = new WeakReference<LoadTask>(loadTask);
		}

		public final LoadTask getTask() {
			return taskReference.get();
		}
	}
}
