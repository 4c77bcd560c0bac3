/*
 * Starts RootActivity alone and checks its first screen: the dialpad is the current tab activity
 * and shows every key, the tab widget holds three tabs, and the service started is DialerService.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootActivityStartTest {
	@Test
	public void startsTheServiceAndShowsTheDialpadWithItsKeys() {
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		Activity pad = root.getLocalActivityManager().getCurrentActivity();
		assertTrue(pad instanceof ITelMobileDialerGUI);
		int[] keys = { R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
				R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9,
				R.id.button_star, R.id.button_hash, R.id.call, R.id.delete, R.id.add_contact, R.id.number };
		for (int id : keys) {
			// isShown requires the view and all its ancestors to be visible, not just the view
			// itself.
			assertTrue(pad.findViewById(id).isShown());
		}
		assertEquals(3, root.getTabHost().getTabWidget().getTabCount());
		// getNextStartedService returns the first recorded start, so DialerService must be the
		// first service started.
		assertEquals(DialerService.class.getName(),
				shadowOf((Activity) root).getNextStartedService().getComponent().getClassName());
	}
}
