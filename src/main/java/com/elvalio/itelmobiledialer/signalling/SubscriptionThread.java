/*
 * Keeps the SIP switch's subscriptions in line with the phone's contacts. run waits for
 * DialerService.contactProvider, then queues either all contacts or, when a saved lastContacts
 * list exists, a wildcard plus the contacts added and removed since; after that it runs
 * processQueue. That loop resends every queued entry, tagged with its key, on each pass until
 * removeEntry drops it. Whenever the queue is empty it saves the current contacts as the new
 * baseline.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.app.Activity;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends subscriptions to SIP Switch. At first a wildcard "*" is queued. Then
 * the contacts with their numbers are queued in batches, and contacts that
 * are gone are queued separately.
 * 
 */

public final class SubscriptionThread extends Thread {

	/**
	 * Keys come from counter, so iteration follows enqueue order; each key is also the sequence
	 * sent with its entry and the one removeEntry takes.
	 */
	private SortedMap<Integer, SubscriptionEntry> queue = Collections
			.synchronizedSortedMap(new TreeMap<Integer, SubscriptionEntry>());
	private final AtomicInteger counter = new AtomicInteger();

	private volatile boolean running = false;

	private SIPProvider provider;
/**
 * <P>Constructor with a SIPProvider as parameter.</P>
 * @param provider <p>The MAIN SIPProvider.</p>
 */
	public SubscriptionThread(SIPProvider provider) {
		super();
		this.provider = provider;
	}

	/**
	 * For contact Bob with numbers 111 and 222 this gives "111","222"<Bob>; an empty number list
	 * gives just <Bob>.
	 */
	private static StringBuilder formatEntry(String contact, List<String> nums) {
		StringBuilder entry = new StringBuilder();
		try {
			Iterator<String> itr = nums.iterator();
			while (itr.hasNext()) {
				if (entry.length() != 0)
					entry.append(",");
				entry.append("\"").append(itr.next()).append("\"");
			}
			entry.append("<").append(contact).append(">");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return entry;
	}

	/**
	 * A batch is flushed when adding the next entry would reach 375 characters: 200 batched plus a
	 * 180-character entry gives 380, so the 200 are queued and the 180 start a new batch. If the
	 * first entry alone reaches 375, an empty batch is queued, which processQueue skips as empty
	 * text.
	 */
	private void enqueueContacts(Set<String> contacts) {
		StringBuilder entry = new StringBuilder();
		for (String contact : contacts) {

			StringBuilder nextEntry = formatEntry(contact,
					DialerService.contactProvider.getNumbers(contact));
			int limit = entry.length() + nextEntry.length();
			if (limit < 375) {

				entry.append(nextEntry).append(";");
			} else {
				queue.put(counter.incrementAndGet(), new SubscriptionEntry(0, entry.toString()));
				entry.setLength(0);
				// start the next batch with the contact that did not fit
				entry.append(nextEntry).append(";");
			}
		}
		if (entry.length() != 0) {
			
			queue.put(counter.incrementAndGet(), new SubscriptionEntry(0, entry.toString()));
		}
	}

	/**
	 * Contacts that are new since lastContacts are queued with type 0 and added to it. Contacts
	 * that are gone since are queued with type 1, removed from it, and have their stored presence
	 * deleted.
	 */
	private void enqueueChanges() {

		queue.put(counter.incrementAndGet(), new SubscriptionEntry(0, "*"));

		List<String> allValidContacts = new ArrayList<String>(
				DialerService.contactProvider.getContacts());

		List<String> allLastContacts = new ArrayList<String>(
				DialerService.lastContacts);

		allValidContacts.removeAll(DialerService.lastContacts);

		enqueueContacts(new HashSet<String>(allValidContacts));

		DialerService.lastContacts.addAll(allValidContacts);

		allLastContacts.removeAll(DialerService.contactProvider.getContacts());
		DialerService.lastContacts.removeAll(allLastContacts);

		for (int i = 0; i < allLastContacts.size(); i++) {
			queue.put(counter.incrementAndGet(), new SubscriptionEntry(1, allLastContacts.get(i)));

			if (provider.database.hasPresence(allLastContacts.get(i)))
				provider.database.deletePresence(allLastContacts.get(i));
		}

	}

	private void processQueue() {

		while (running) {
			try {

				if (!SIPProvider.registered)
					Thread.sleep(1000);

				// copying queue for further processing
				SortedMap<Integer, SubscriptionEntry> safeQueue = new TreeMap<Integer, SubscriptionEntry>(
						queue);

				// Every entry has been removed, so the current contacts become the baseline for
				// enqueueChanges on a later run; this repeats on each pass while the queue stays
				// empty.
				if (safeQueue.size() == 0) {
					// subscription process ended
					DialerService.lastContacts.clear();
					DialerService.lastContacts
							.addAll(DialerService.contactProvider.getContacts());

					DialerService service = provider.dialerService;

					try {
						ObjectOutputStream out = new ObjectOutputStream(
								service.openFileOutput(
										"LAST_CONTACT.txt", Activity.MODE_PRIVATE));

						out.writeObject(DialerService.lastContacts);
						// Close our OutputStream.
						out.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}

				// sending all the pending subscriptions
				Iterator<Entry<Integer, SubscriptionEntry>> itr = safeQueue
						.entrySet().iterator();

				while (itr.hasNext()) {

					if (!running)
						break;

					Entry<Integer, SubscriptionEntry> entry = itr.next();
					int sequence = entry.getKey();

					SubscriptionEntry subEntry = entry.getValue();

					if (subEntry.text.length() == 0)
						continue;

					provider.sendSubscription(subEntry.text, subEntry.type, sequence);

					Thread.sleep(30);
				}

				// addEntry and stopThread interrupt this sleep; the exception lands in the catch
				// below, and the loop then goes on or ends according to running.
				Thread.sleep(3000);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

/**
 * <p>Must be called to shut down the process. Is the opposite of the constructor.</p>
 */
	public final synchronized void stopThread() {
		if (running) {
			running = false;
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {
			}
		}
	}

	final void removeEntry(int sequence) {
		queue.remove(sequence);
	}

	/**
	 * Wakes processQueue from its sleep, so the new entry goes out without waiting for the rest of
	 * the pass.
	 */
	final void addEntry(int type, String text) {
		queue.put(counter.incrementAndGet(), new SubscriptionEntry(type, text));
		if (running)
			interrupt();
	}

/**
 * <P>Is called when the process starts.</P>
 */
	@Override
	public final void run() {
		running = true;
		while (DialerService.contactProvider == null) {
			try {
				synchronized (DialerService.contactLock) {
					DialerService.contactLock.wait(100);

				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Without a saved baseline every contact is subscribed; the wildcard is queued only when
		// no contact produced a batch.
		if (DialerService.lastContacts == null
				|| DialerService.lastContacts.size() == 0) {

			DialerService.lastContacts = new ArrayList<String>(
					DialerService.contactProvider.getContacts());

			enqueueContacts(DialerService.contactProvider.getContacts());
			if (queue.size() == 0) {
				queue.put(counter.incrementAndGet(), new SubscriptionEntry(0, "*")); // wild
			}

		} else {

			enqueueChanges();
		}

		processQueue();

	}

	private final class SubscriptionEntry {

		int type;
		String text;

		public SubscriptionEntry(int type, String text) {
			this.type = type;
			this.text = text;
		}

	}
}
