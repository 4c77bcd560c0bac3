/*
 * Exercises the ContactDatabase singleton under Robolectric: message history and chats, contact
 * presence and group members, and money-transfer status. Each test writes rows through the
 * database's methods and reads them back through cursors. The column helper drains and closes a
 * cursor, so each cursor can be read only once. The notified helper lists the URIs passed to the
 * content resolver's change notifications, which lets a test check that a write told listeners
 * about the matching table.
 */
package com.elvalio.itelmobiledialer.database;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.stream.Collectors;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactDatabaseTest {
	private ContactDatabase db;

	@Before
	public void setUp() {
		db = ContactDatabase.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Column values of every row, in cursor order; the cursor is closed. */
	private static List<String> column(Cursor c, String name) {
		// Looks up the column with getColumnIndexOrThrow, so a missing column fails the test with
		// an exception instead of reading index -1.
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) {
			values.add(c.getString(c.getColumnIndexOrThrow(name)));
		}
		// Closing here means a cursor passed in cannot be read again, so a test that needs two
		// columns must query twice.
		c.close();
		return values;
	}

	private List<Uri> notified() {
		// The shadow records every notifyChange call in order, duplicates included; the tests
		// check membership only, never order or count.
		return shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getNotifiedUris()
				.stream().map(n -> n.uri).collect(Collectors.toList());
	}

	@Test
	public void historyHasOneRowPerConversationWithItsLatestMessage() {
		// The conversations are 111 alone, 111 in group g1, and 333, so the log below has three
		// rows even though 111 appears in two of them.
		db.insertMessage("111", null, "hello", 0, 100);
		db.insertMessage("111", null, "bye", 1, 0);
		db.insertMessage("111", "g1", "in group", 1, 0);
		db.insertMessage("333", null, "other", 1, 0);
		assertTrue(notified().containsAll(asList(ContactDatabase.MESSAGE_URI, ContactDatabase.MESSAGE_LOG_URI)));

		Cursor log = db.getMessageLog();
		assertEquals(3, log.getCount());
		for (String col : new String[] { "number", "messagecontent", "messagetype", "date", "_id", "groupid" }) {
			assertTrue(col, log.getColumnIndex(col) >= 0);
		}
		// Newest conversation first, each showing only its latest message: "hello" is gone because
		// "bye" came later in the same chat.
		assertEquals(asList("other", "in group", "bye"), column(log, "messagecontent"));

		// the chat: the newest messages, oldest first
		assertEquals(asList("bye"), column(db.getMessages("111", 1), "messagecontent"));
		assertEquals(asList("hello", "bye"), column(db.getMessages("111", 50), "messagecontent"));
		assertEquals(asList("in group"), column(db.getGroupMessages("g1", 50), "messagecontent"));
		// A null number matches no row and returns an empty cursor rather than failing.
		assertEquals(asList(), column(db.getMessages(null, 50), "_id"));
	}

	@Test
	public void presenceOfContacts() {
		db.setPresence("111", 2, "busy now");
		db.setPresence("222", 4, "");
		assertTrue(notified().contains(ContactDatabase.CONTACTS_URI));
		assertEquals(2, db.getPresenceStatus("111"));
		// The stored state 2 gives online status 1, while state 4 for 222 gives 0.
		assertEquals(1, db.getOnlineStatus("111"));
		assertEquals(0, db.getOnlineStatus("222"));
		// A null number gives 0, the same as an unknown contact.
		assertEquals(0, db.getPresenceStatus(null));
		assertEquals(asList("111", "222"), column(db.queryAllContacts(), "number"));
		// The search matches on a substring of the number, so "22" finds only 222.
		assertEquals(asList("222"), column(db.searchContacts("22"), "number"));
		// the group picker: every group member, with presence when known
		db.saveGroup("g1", "Trip", new String[] { "555", "111" }, true);
		Cursor members = db.queryGroupContacts(null);
		// Members come back sorted by number, not in the order given to saveGroup.
		assertEquals(asList("111", "555"), column(db.queryGroupContacts(null), "number"));
		// 111 has presence state 2, read as the string "2"; 555 has no presence row, so its column
		// is null.
		assertEquals(asList("2", null), column(members, "presencestate"));
		assertEquals(asList("555"), column(db.queryGroupContacts("55"), "number"));

		db.deletePresence("111");
		// Once its row is deleted, a number's status falls back to 0, and hasPresence turns false
		// only for the deleted number.
		assertEquals(0, db.getPresenceStatus("111"));
		assertEquals(false, db.hasPresence("111"));
		assertTrue(db.hasPresence("222"));
	}

	@Test
	public void pendingTransfersAndStatusUpdate() {
		db.insertMoneyTransfer("111", "25", "7", 2);
		db.insertMoneyTransfer("222", "10", "8", 1);
		// Of the two transfers, the test expects only id "7", inserted with a last argument of 2,
		// to count as pending.
		assertArrayEquals(new String[] { "7" }, db.getPendingTransactionIds());

		// The id is passed here as the number 7 but was stored as the string "7"; the update still
		// has to find that row.
		db.updateTransactionStatus(7, 0);
		assertEquals(0, db.getPendingTransactionIds().length);
		assertTrue(notified().contains(ContactDatabase.moneyTransferUri));
		Cursor c = db.getMoneyTransferCursor();
		// The test expects transaction 7, which was inserted first, to be the last row of this
		// cursor.
		c.moveToLast();
		assertEquals(0, c.getInt(c.getColumnIndex("status")));
		assertEquals(7, c.getLong(c.getColumnIndex("transactionid")));
		c.close();
	}
}
