/*
 * Checks static signalling rules: how SignallingSolution's mode number maps to transport
 * predicates and wraps around, and how SubscriptionThread orders subscription messages from
 * DialerService's static contact state. Both tests change static fields and reset them at the end.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.signalling.SwitchStubProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.transport.SignallingSolution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignallingRulesTest {

	@Test
	public void modesRunFromZeroToFourAndWrap() {
		// Mode 4 is the TCP mode that counts as both TLS and TCP-based.
		SignallingSolution.setMode(4);
		assertEquals("EF_SIGNALLING_SOLUTION_TCP_TCP", SignallingSolution.getName());
		assertTrue(SignallingSolution.isTcpTls() && SignallingSolution.isTcpBased());
		assertFalse(SignallingSolution.isNotTlsMode() || SignallingSolution.isUdpSignalling());
		// From mode 4, nextMode wraps to 0, the base64 mode.
		SignallingSolution.nextMode();
		assertTrue(SignallingSolution.getMode() == 0 && SignallingSolution.isBase64());
		// 7 lies outside 0 to 4, yet it still classifies as TCP-or-DIP and TCP-based without TLS.
		SignallingSolution.setMode(7);
		assertTrue(SignallingSolution.isTcpOrDip() && SignallingSolution.isTcpBased() && !SignallingSolution.isTcpTls());
		SignallingSolution.setMode(0);
	}

	/** "*" first, new contacts in batches under 375 characters, then each contact that is gone. */
	@Test
	public void subscriptionsAreQueuedWildcardBatchesThenRemovals() throws Exception {
		List<String> sent = Collections.synchronizedList(new ArrayList<>());
		DialerService service = Robolectric.buildService(DialerService.class).get();
		// The override records type and text instead of sending, so "0*" is a type-0 wildcard and
		// "1Gone" is the type-1 removal.
		SIPProvider sip = new SIPProvider(service, "111", "pw") {
			@Override
			public void sendSubscription(String text, int type, int sequence) {
				sent.add(type + text);
			}
		};
		DialerService.ContactProvider contacts = new DialerService.ContactProvider(service.getContentResolver());
		// Adds 30 contacts, Contact10 to Contact39, with numbers 1000000010 to 1000000039.
		for (int i = 10; i < 40; i++)
			contacts.contacts.put("Contact" + i, Arrays.asList("10000000" + i));
		DialerService.contactProvider = contacts;
		// Contact10 is already known and must not be sent again; Gone has left the contacts and
		// must be removed along with its presence.
		DialerService.lastContacts = new ArrayList<>(Arrays.asList("Gone", "Contact10"));
		sip.database.setPresence("Gone", 1, "");
		SubscriptionThread thread = new SubscriptionThread(sip);
		thread.start();
		assertTrue(await(() -> sent.size() > 0 && sent.get(sent.size() - 1).equals("1Gone")));
		thread.stopThread();
		assertEquals("0*", sent.get(0));
		String batches = String.join("", sent.subList(1, sent.size() - 1));
		for (String batch : sent.subList(1, sent.size() - 1))
			assertTrue(batch.length() < 376 && batch.startsWith("0\""));
		// Each entry, such as "1000000011"<Contact11>;, is 24 characters, so the 29 new ones come
		// to 696 characters and need at least two batches under 375, giving at least four
		// messages.
		assertTrue(sent.size() > 3);
		for (int i = 11; i < 40; i++)
			assertTrue(batches.contains("\"10000000" + i + "\"<Contact" + i + ">;"));
		assertFalse(batches.contains("Contact10>"));
		assertFalse(sip.database.hasPresence("Gone"));
		assertFalse(DialerService.lastContacts.contains("Gone"));
		// The remembered list becomes the 30 current contact names.
		assertEquals(30, DialerService.lastContacts.size());
		DialerService.contactProvider = null;
		DialerService.lastContacts = null;
	}
}
