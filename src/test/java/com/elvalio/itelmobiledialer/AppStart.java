/*
 * configure runs before the activity is built, and try-with-resources closes SwitchStubProcess
 * even when a step throws.
 */
package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SwitchStubProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. Runs the switch stand-in, starts the app at
 * RootActivity under Robolectric with the services it starts, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		try (SwitchStubProcess stub = new SwitchStubProcess("--user", "demo:demo:5.00:USD",
				"--website", "http://127.0.0.1/rates")) {
			stub.configure(RuntimeEnvironment.getApplication(), "demo", "demo");
			RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
			Intent started;
			// Robolectric records startService calls without running them, so this loop drains the
			// recorded intents and creates only DialerService; other started services are skipped.
			while ((started = shadowOf(root.getApplication()).getNextStartedService()) != null) {
				if (DialerService.class.getName().equals(started.getComponent().getClassName()))
					Robolectric.buildService(DialerService.class, started).create();
			}
			// Blocks until SIPProvider.registered turns true, so the printout shows the registered
			// state.
			SwitchStubProcess.await(() -> SIPProvider.registered);
			System.out.println("== " + root.getTitle() + " ==");
			print(root.getWindow().getDecorView());
		}
	}

	/**
	 * Walks the view tree depth first, skipping any view that is not VISIBLE along with all its
	 * children, and prints each non-empty TextView with its simple class name.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
