package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a cursor off the main thread and reloads it whenever the URI it was registered against is
 * notified. Subclasses run their query in loadCursor().
 */
public abstract class CursorLoaderBase extends AsyncTaskLoader<Cursor> {
	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
	private Cursor cursor;

	public CursorLoaderBase(Context context) {
		super(context);
	}

	public abstract Cursor loadCursor();

	/** Makes this loader reload when uri is notified. */
	public final void registerObserver(Cursor c, Uri uri) {
		c.registerContentObserver(observer);
		c.setNotificationUri(getContext().getContentResolver(), uri);
	}

	@Override
	public void deliverResult(Cursor data) {
		if (isReset()) {
			if (data != null) {
				data.close();
			}
			return;
		}
		Cursor old = cursor;
		cursor = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
		if (old != null && old != data && !old.isClosed()) {
			old.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			deliverResult(cursor);
		}
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor data) {
		if (data != null && !data.isClosed()) {
			data.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}
}
