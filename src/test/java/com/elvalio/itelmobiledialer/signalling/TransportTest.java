/*
 * Drives one registration and one rate request through each signalling mode, 0 to 4, against a
 * single SwitchStubProcess, reading the answers from the dialpad broadcast. Mode 3 is first tried
 * without trusting the stub's certificate; then the stub's trust store is set in the JSSE system
 * properties. The finally block restores these properties, the header length and the mode, since
 * all of them are process-wide.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.signalling.SwitchStubProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.transport.SignallingSolution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TransportTest {

	/**
	 * Modes 0 pseudo-TLS (SocketManager), 1 UdpSocketManager, 2 and 4 TcpSocketManager, 3 TLS:
	 * the registration and a rate request go out and their answers come back on the same way.
	 * TLS reaches the stub only once its certificate is trusted; after shutdown the manager is
	 * inactive and opens no connection.
	 */
	@Test
	public void registrationAndRateTravelThroughEveryMode() throws Exception {
		// Rate answers arrive as the "rate" extra of the dialpad broadcast and are collected here.
		List<String> rates = new ArrayList<>();
		DialerService service = Robolectric.buildService(DialerService.class).get();
		DialerService.contactProvider = new DialerService.ContactProvider(service.getContentResolver());
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra("rate"))
					rates.add(intent.getStringExtra("rate"));
			}
		}, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		// Set to the same header length of 3 that the stub is started with below.
		SIPProvider.getConfig().headerLength = 3;
		try (SwitchStubProcess stub = new SwitchStubProcess("--header", "3", "--user", "111:pw:5:USD",
				"--rate", "44=0.10")) {
			for (int mode = 0; mode < 5; mode++) {
				SignallingSolution.setMode(mode);
				// Without the stub's certificate trusted, the TLS connection cannot register, so 5
				// s pass with registered still false.
				if (mode == 3) {
					SIPProvider untrusting = new SIPProvider(service, "111", "pw");
					untrusting.start();
					Thread.sleep(5000);
					assertFalse(SIPProvider.registered);
					untrusting.shutdown();
					// Points the default trust store at the stub's PKCS12 file, so the next
					// provider's TLS connection is accepted.
					System.setProperty("javax.net.ssl.trustStore", stub.trustStore);
					System.setProperty("javax.net.ssl.trustStorePassword", "switchstub");
				}
				SIPProvider sip = new SIPProvider(service, "111", "pw");
				service.sipProvider = sip;
				sip.start();
				try {
					assertTrue("mode " + mode, await(() -> SIPProvider.registered));
					// The stub's rate for prefix 44 answers the number 4420 with 0.10.
					sip.requestRate("4420");
					assertTrue("mode " + mode, await(() -> rates.size() > 0));
					assertEquals("0.10", rates.remove(0));
					assertTrue(sip.connection.isActive());
					Thread.sleep(200);
					// Cleared before shutdown, so the check after the 300 ms pause shows that
					// shutdown left the manager inactive and that nothing set the addresses again.
					sip.serverAddress = sip.switchAddress = null;
				} finally {
					sip.shutdown();
				}
				Thread.sleep(300);
				assertFalse("mode " + mode, sip.connection.isActive() || sip.serverAddress != null || sip.switchAddress != null);
			}
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			SIPProvider.getConfig().headerLength = 0;
			SignallingSolution.setMode(0);
		}
	}
}
