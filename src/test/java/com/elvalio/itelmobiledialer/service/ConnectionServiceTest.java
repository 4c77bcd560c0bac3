/*
 * Tests how ConnectionService classifies the current connection into its static NetworkType. A
 * loopback HTTP server stands in for the lookup URL: it answers with the JSON in answer, or with
 * 500 when answer is null, and hits counts its requests. The shadow connectivity and telephony
 * managers set the active network and the operator names. expect() seeds networkType with a
 * different value before starting the service, so the assertion sees a fresh result and not a
 * leftover one.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.ConnectionService.NetworkType;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {
	/**
	 * Volatile because the server's handler thread reads it while the test thread changes it
	 * between checks.
	 */
	volatile String answer;
	final AtomicInteger hits = new AtomicInteger();
	HttpServer server;
	ServiceController<ConnectionService> controller;
	ShadowConnectivityManager cm;
	ShadowTelephonyManager tm;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			byte[] body = answer == null ? new byte[0] : answer.getBytes("UTF-8");
			// A length of -1 tells HttpServer there is no body, as with the empty 500 answer.
			ex.sendResponseHeaders(answer == null ? 500 : 200, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		controller = Robolectric.buildService(ConnectionService.class).create();
		// The shadows let the test set the network and the operator names that the service reads.
		cm = shadowOf((ConnectivityManager) controller.get().getSystemService("connectivity"));
		tm = shadowOf((TelephonyManager) controller.get().getSystemService("phone"));
	}

	@After
	public void tearDown() {
		controller.destroy();
		server.stop(0);
	}

	private void network(int type) {
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void start(int interval) {
		// The service reads the check interval, an activity name and the lookup URL from the start
		// intent; startCommand(0, 1) delivers it as start id 1.
		controller.withIntent(new Intent().putExtra("interval", interval).putExtra("activity_name", "x")
				.putExtra("url_ping", "http://127.0.0.1:" + server.getAddress().getPort() + "/json")).startCommand(0, 1);
	}

	private void expect(NetworkType before, NetworkType after) throws Exception {
		ConnectionService.networkType = before;
		// An interval of 3600 keeps the timer from firing again during the wait, so only the first
		// check counts.
		start(3600);
		// Polls for up to 250 × 20 ms, which is 5 s, idling the main looper for results posted
		// there.
		for (int i = 0; i < 250 && ConnectionService.networkType != after; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(after, ConnectionService.networkType);
	}

	@Test
	public void appStartsItWithLookupUrl() {
		Robolectric.buildActivity(RootActivity.class).setup();
		Intent started = null;
		for (Intent i : shadowOf(controller.get().getApplication()).getAllStartedServices()) {
			if (new ComponentName(controller.get(), ConnectionService.class).equals(i.getComponent())) {
				started = i;
			}
		}
		assertNotNull("RootActivity does not start ConnectionService", started);
		// The started intent must carry the url_ping string resource.
		assertEquals(controller.get().getString(R.string.url_ping), started.getStringExtra("url_ping"));
		controller.withIntent(started).startCommand(0, 1);
	}

	@Test
	public void mobileDataOperatorNamesAndNoNetwork() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		// Here only the network operator name matches, then only the SIM name, then neither; with
		// no active network at all the type is still the other-mobile value.
		tm.setNetworkOperatorName("Etisalat");
		tm.setSimOperatorName("x");
		expect(NetworkType.DU, NetworkType.ETISALAT);
		tm.setNetworkOperatorName("x");
		tm.setSimOperatorName("du");
		expect(NetworkType.ETISALAT, NetworkType.DU);
		tm.setSimOperatorName("Vodafone");
		expect(NetworkType.DU, NetworkType.OTHER_MOBILE_DATA);
		cm.setActiveNetworkInfo(null);
		expect(NetworkType.ETISALAT, NetworkType.OTHER_MOBILE_DATA);
	}

	@Test
	public void wifiLookupOrg() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		// Wi-Fi types come from the org field of the lookup answer; an unknown organisation or a
		// 500 answer both give OTHER_WIFI.
		answer = "{\"org\":\"AS15802 Emirates Integrated Telecommunications Company PJSC\"}";
		expect(NetworkType.OTHER_WIFI, NetworkType.DU_WIFI);
		answer = "{\"org\":\"AS5384 Emirates Telecommunications Corporation\"}";
		expect(NetworkType.DU_WIFI, NetworkType.ETISALAT_WIFI);
		answer = "{\"org\":\"AS3320 Deutsche Telekom AG\"}";
		expect(NetworkType.DU_WIFI, NetworkType.OTHER_WIFI);
		answer = null;
		expect(NetworkType.ETISALAT_WIFI, NetworkType.OTHER_WIFI);
	}

	@Test
	public void secondStartReplacesTimer() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		// The second start must replace the 1 s timer.
		start(1);
		start(3600);
		// the first check, then long enough for a 1 s timer left running to hit again
		for (int i = 0; i < 500 && hits.get() == 0; i++)
			Thread.sleep(20);
		Thread.sleep(2500);
		// Waits up to 10 s for the first request, then 2.5 s more; a 1 s timer still running would
		// have added at least two hits and pushed the count past 2.
		assertTrue(hits.get() >= 1 && hits.get() <= 2);
	}
}
