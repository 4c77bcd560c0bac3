/*
 * Counts how often a bitmap drawable is displayed and recycles its bitmap once no display or cache
 * use remains and recycling is enabled.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that keeps track of whether it is being displayed or cached.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
	private int displayCount = 0;
	private int cacheCount = 0;
	private boolean recycleEnabled;

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	private synchronized void recycleIfUnused() {
		// All four conditions must hold, and the validity check keeps an already recycled or
		// absent bitmap from being recycled again.
		if (displayCount <= 0 && cacheCount <= 0 && recycleEnabled && isBitmapValid()) {
			getBitmap().recycle();
		}
	}

	private synchronized boolean isBitmapValid() {
		final Bitmap bitmap = getBitmap();
		return bitmap != null && !bitmap.isRecycled();
	}

	public final void setDisplayed(boolean isDisplayed) {
		synchronized (this) {
			if (isDisplayed) {
				displayCount++;
			} else {
				displayCount--;
			}
		}
		// Runs after the counter update's own lock is released; recycleIfUnused locks again
		// itself.
		recycleIfUnused();
	}
}
