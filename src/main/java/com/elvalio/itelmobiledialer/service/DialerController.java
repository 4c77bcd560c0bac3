package com.elvalio.itelmobiledialer.service;

import android.os.Handler;
import android.os.Looper;

/**
 * Brings state changes that arrive on network threads to the main thread, where DialerRunnable
 * pushes them to the screens.
 */
public final class DialerController {
	final DialerService service;
	private final Handler handler = new Handler(Looper.getMainLooper());

	DialerController(DialerService service) {
		this.service = service;
	}

	public final void post() {
		handler.post(new DialerRunnable(this));
	}
}
