package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the history list on every message broadcast; a number whose picture changed is dropped
 * from the photo cache first so its row shows the new one.
 */
final class HistoryMessageReceiver extends BroadcastReceiver {
	final ImsHistoryFragment2 fragment;

	HistoryMessageReceiver(ImsHistoryFragment2 fragment2) {
		fragment = fragment2;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		fragment.photoCache.remove(intent.getStringExtra("image_updated"));
		fragment.getLoaderManager().restartLoader(0, null, fragment);
	}
}
