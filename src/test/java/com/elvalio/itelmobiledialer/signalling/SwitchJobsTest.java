/*
 * Runs DialerService's signalling jobs against SwitchStubProcess, a stub switch listening on
 * loopback. The tests cover registration and the balance on the dialpad, SMS sending with and
 * without answers, and subscriptions with presence. Static state in SignallingSolution,
 * SIPProvider and DialerService is reset before each test, and stop() tears down whatever a test
 * created, in the order service, provider, stub.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.signalling.SwitchStubProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.transport.SignallingSolution;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SwitchJobsTest {
	private SwitchStubProcess stub;
	private ServiceController<DialerService> controller;
	private SIPProvider sip;

	@Before
	public void reset() {
		SignallingSolution.setMode(0);
		// The balance is static, so a value left by an earlier test could satisfy the dialpad
		// check.
		SIPProvider.balance = "";
		DialerService.contactProvider = null;
		DialerService.lastContacts = null;
	}

	@After
	public void stop() {
		if (controller != null)
			controller.destroy();
		if (sip != null)
			sip.shutdown();
		if (stub != null)
			stub.close();
	}

	/** A provider of an uncreated DialerService that only the test starts. */
	private SIPProvider provider(String user) {
		// No controller here, so stop() does not destroy a service that was never created.
		controller = null;
		DialerService service = Robolectric.buildService(DialerService.class).get();
		// Stored on the service, so code that reaches the provider through DialerService finds
		// this one.
		service.sipProvider = new SIPProvider(service, user, "pw");
		// as DialerService's contact loader does; SubscriptionThread waits for it
		DialerService.contactProvider = new DialerService.ContactProvider(service.getContentResolver());
		return service.sipProvider;
	}

	/**
	 * Counts matching rows in the app database with a raw query, closing the cursor before it
	 * returns.
	 */
	private static int rows(String sql) {
		Cursor c = ContactDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
				.getReadableDatabase().rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void registrationBringsTheBalanceToTheDialpad() throws Exception {
		// The stub accepts user 111 with password pw and reports a balance of 5.00 USD.
		stub = new SwitchStubProcess("--user", "111:pw:5.00:USD");
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		// Writes the ports and credentials to preferences before the service is created, so the
		// service created next reads them.
		stub.configure(root, "111", "pw");
		controller = Robolectric.buildService(DialerService.class).create();
		TextView status = root.findViewById(R.id.root_status);
		// Once registration succeeds, the dialpad status shows the balance as amount and currency.
		assertTrue(await(() -> status.getText().toString().equals("Balance: 5.00 USD")));
		assertTrue(SIPProvider.registered);
	}

	@Test
	public void smsIsAnsweredShownAndRecorded() throws Exception {
		stub = new SwitchStubProcess("--user", "111:pw:5.00:USD");
		sip = provider("111");
		sip.start();
		// a reply while no SMS is pending is dropped
		sip.smsSender.handleResponse(SIPProvider.build(0x0401, 0x0102, "222"));
		sip.smsSender.sendSms("222", "hello");
		// Queued while the first SMS still waits, so both must be answered and recorded.
		sip.smsSender.sendSms("333", "hi"); // before the first is answered
		assertTrue(await(() -> ShadowToast.shownToastCount() == 2));
		assertTrue(ShadowToast.showedToast("SMS Successfully sent to 222") && ShadowToast.showedToast("SMS Successfully sent to 333"));
		// In deliveryrecords, status 0 marks a delivered SMS and status 1 one that got no answer.
		assertEquals(1, rows("SELECT * FROM deliveryrecords WHERE number = '222' AND status = 0 AND text = 'hello'"));
		assertEquals(1, rows("SELECT * FROM deliveryrecords WHERE number = '333' AND status = 0 AND text = 'hi'"));
	}

	@Test
	public void smsWithoutAnswerIsReportedAfterThreeTries() throws Exception {
		sip = provider("111");
		// The SMS channel is aimed at a bound socket that never replies, so every try times out.
		sip.smsChannel = new DatagramSocket();
		DatagramSocket silent = new DatagramSocket();
		sip.smsAddress = new InetSocketAddress("127.0.0.1", silent.getLocalPort());
		sip.smsSender.sendSms("222", "hello");
		assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null));
		String text = ShadowToast.getTextOfLatestToast().trim();
		assertTrue(text.startsWith("SMS could not be sent to 222") && text.endsWith("No response from Server!!"));
		// The record is written after the toast, so it is awaited on its own.
		assertTrue(await(() -> rows("SELECT * FROM deliveryrecords WHERE number = '222' AND status = 1") == 1)); // saved after the toast
		silent.close();
	}

	@Test
	public void subscriptionsAreSentAckedAndBringPresence() throws Exception {
		stub = new SwitchStubProcess("--user", "111:pw:5.00:USD");
		sip = provider("111");
		DialerService.ContactProvider contacts = DialerService.contactProvider;
		// 111 is the stub's configured user and comes back with presence 1; 333 is unknown to the
		// stub and gets 0.
		contacts.contacts.put("Me", Arrays.asList("111"));
		contacts.contacts.put("Bob", Arrays.asList("333"));
		DialerService.lastContacts = new ArrayList<>();
		// Deleted first, so its appearance shows the save that follows the last acknowledgement.
		File saved = new File(sip.dialerService.getFilesDir(), "LAST_CONTACT.txt");
		saved.delete();
		sip.start();
		// all entries acked: the queue is empty and the contacts are saved
		assertTrue(await(saved::exists));
		assertEquals(1, sip.database.getPresenceStatus("111"));
		assertEquals(0, sip.database.getPresenceStatus("333"));
	}
}
