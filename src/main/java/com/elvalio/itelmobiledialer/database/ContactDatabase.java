package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.elvalio.itelmobiledialer.data.DeliveryRecord;
import com.elvalio.itelmobiledialer.util.ContactUtil;

import java.util.ArrayList;

/**
 * The app's store: chat messages (one-to-one by number, group by group id), groups and their
 * members, contacts with presence, the last dialed number, money transfers and SMS delivery
 * records. Every write notifies the URI the screens' loaders watch.
 */
public final class ContactDatabase extends SQLiteOpenHelper {

	private static final String BASE_URI = "content://com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.database/";
	public static final Uri MESSAGE_URI = Uri.parse(BASE_URI + "messages");
	public static final Uri MESSAGE_LOG_URI = Uri.parse(BASE_URI + "messagelog");
	public static final Uri CONTACTS_URI = Uri.parse(BASE_URI + "contacts");
	public static final Uri moneyTransferUri = Uri.parse(BASE_URI + "moneytransfers");

	private static final String MESSAGE_COLUMNS = "_id, number, groupid, date, messagetype, messagecontent, deliverystatus";
	/** The latest message of each conversation: a group by its id, a one-to-one chat by its number. */
	private static final String MESSAGE_LOG = "SELECT " + MESSAGE_COLUMNS + " FROM messages WHERE _id IN"
			+ " (SELECT MAX(_id) FROM messages GROUP BY groupid, CASE WHEN groupid IS NULL THEN number END)";

	private static ContactDatabase instance;
	private final Context context;

	private ContactDatabase(Context context) {
		super(context, "contacts.db", null, 1);
		this.context = context;
	}

	/** One store per application (a test's new application gets a new one). */
	public static synchronized ContactDatabase getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new ContactDatabase(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, groupid TEXT,"
				+ " date INTEGER, messagetype INTEGER, messagecontent TEXT, deliverystatus INTEGER, unread INTEGER)");
		db.execSQL("CREATE TABLE chatgroups (groupid TEXT PRIMARY KEY, name TEXT, owner INTEGER, member INTEGER)");
		db.execSQL("CREATE TABLE groupmembers (groupid TEXT, number TEXT, UNIQUE (groupid, number))");
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT UNIQUE, name TEXT,"
				+ " presencestate INTEGER, presencenote TEXT)");
		db.execSQL("CREATE TABLE lastnumber (_id INTEGER PRIMARY KEY, number TEXT)");
		db.execSQL("CREATE TABLE moneytransfers (_id INTEGER PRIMARY KEY AUTOINCREMENT, transactionid INTEGER,"
				+ " number TEXT, amount TEXT, status INTEGER, date INTEGER)");
		db.execSQL("CREATE TABLE deliveryrecords (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, time INTEGER,"
				+ " text TEXT, status INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private void notify(Uri uri) {
		context.getContentResolver().notifyChange(uri, null);
	}

	private Cursor query(String sql, String... args) {
		return getReadableDatabase().rawQuery(sql, args);
	}

	/** The first column of the first row, or 0 when there is no row or the key is null. */
	private int intFor(String sql, String key) {
		if (key == null) {
			return 0;
		}
		Cursor c = query(sql, key);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private String[] strings(Cursor c) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			while (c.moveToNext()) {
				list.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return list.toArray(new String[list.size()]);
	}

	// Messages

	/** Digits only, as the dialer keeps them; null stays null. */
	public String normalizeNumber(String number) {
		return number == null ? null : number.replaceAll("\\D", "");
	}

	/** messageType 0 out, 1 in, 2 system; incoming rows are unread. */
	public long insertMessage(String number, String groupId, String text, int messageType, int deliveryStatus) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("groupid", groupId);
		values.put("date", System.currentTimeMillis());
		values.put("messagetype", messageType);
		values.put("messagecontent", text);
		values.put("deliverystatus", deliveryStatus);
		values.put("unread", messageType == 1 ? 1 : 0);
		long id = getWritableDatabase().insert("messages", null, values);
		notify(MESSAGE_URI);
		notify(MESSAGE_LOG_URI);
		return id;
	}

	public void updateDeliveryStatus(long messageId, int status) {
		ContentValues values = new ContentValues();
		values.put("deliverystatus", status);
		getWritableDatabase().update("messages", values, "_id = ?", new String[] { String.valueOf(messageId) });
		notify(MESSAGE_URI);
	}

	/** The newest limit messages of a one-to-one chat, oldest first. */
	public Cursor getMessages(String number, int limit) {
		if (number == null) {
			// a group still waiting for its id has no messages
			return new MatrixCursor(MESSAGE_COLUMNS.split(", "));
		}
		return query("SELECT * FROM (SELECT " + MESSAGE_COLUMNS + " FROM messages WHERE groupid IS NULL AND number = ?"
				+ " ORDER BY _id DESC LIMIT ?) ORDER BY _id", number, String.valueOf(limit));
	}

	/** The newest limit messages of a group, oldest first. */
	public Cursor getGroupMessages(String groupId, int limit) {
		return query("SELECT * FROM (SELECT " + MESSAGE_COLUMNS + " FROM messages WHERE groupid = ?"
				+ " ORDER BY _id DESC LIMIT ?) ORDER BY _id", groupId, String.valueOf(limit));
	}

	/** One row per conversation, its latest message, newest conversation first. */
	public Cursor getMessageLog() {
		return query(MESSAGE_LOG + " ORDER BY _id DESC");
	}

	/** The conversations whose number, latest message or group name contain text. */
	public Cursor searchMessageLog(String text) {
		String like = "%" + text + "%";
		return query(MESSAGE_LOG + " AND (number LIKE ? OR messagecontent LIKE ?"
				+ " OR groupid IN (SELECT groupid FROM chatgroups WHERE name LIKE ?)) ORDER BY _id DESC", like, like, like);
	}

	public int getUnreadCount(String number) {
		return intFor("SELECT COUNT(*) FROM messages WHERE groupid IS NULL AND number = ? AND unread = 1", number);
	}

	public int getGroupUnreadCount(String groupId) {
		return intFor("SELECT COUNT(*) FROM messages WHERE groupid = ? AND unread = 1", groupId);
	}

	public void markMessagesRead(String number) {
		markRead("groupid IS NULL AND number = ?", number);
	}

	public void markGroupMessagesRead(String groupId) {
		markRead("groupid = ?", groupId);
	}

	private void markRead(String where, String key) {
		ContentValues values = new ContentValues();
		values.put("unread", 0);
		getWritableDatabase().update("messages", values, where + " AND unread = 1", new String[] { key });
		notify(MESSAGE_LOG_URI);
	}

	/** numbers: one-to-one chats, comma separated. */
	public void deleteMessages(String numbers) {
		deleteEach("groupid IS NULL AND number = ?", numbers);
	}

	/** groupIds: comma separated. */
	public void deleteGroupMessages(String groupIds) {
		deleteEach("groupid = ?", groupIds);
	}

	public void deleteAllMessages() {
		deleteEach("groupid IS NULL", null);
	}

	public void deleteAllGroupMessages() {
		deleteEach("groupid IS NOT NULL", null);
	}

	/** ImsHistoryFragment's select-all: every conversation. */
	public void deleteAllMessageLogs() {
		deleteEach(null, null);
	}

	/** ImsHistoryFragment's selection, kept by group id. */
	public void deleteMessageLogs(String groupIds) {
		deleteGroupMessages(groupIds);
	}

	/** Deletes the rows matching where, once for each comma-separated key when keys are given. */
	private void deleteEach(String where, String keys) {
		SQLiteDatabase db = getWritableDatabase();
		if (keys == null) {
			db.delete("messages", where, null);
		} else {
			for (String key : keys.split(",")) {
				db.delete("messages", where, new String[] { key });
			}
		}
		notify(MESSAGE_URI);
		notify(MESSAGE_LOG_URI);
	}

	// Groups

	/** Stores a group this user is a member of, replacing its name and members. */
	public void saveGroup(String groupId, String name, String[] members, boolean owner) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("groupid", groupId);
			values.put("name", name);
			values.put("owner", owner ? 1 : 0);
			values.put("member", 1);
			db.insertWithOnConflict("chatgroups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			db.delete("groupmembers", "groupid = ?", new String[] { groupId });
			addMembers(db, groupId, members);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notify(MESSAGE_LOG_URI);
	}

	public void renameGroup(String groupId, String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		updateGroup(groupId, values);
	}

	/** Leaving (false) or joining (true) the group. */
	public void setGroupMembership(String groupId, boolean member) {
		ContentValues values = new ContentValues();
		values.put("member", member ? 1 : 0);
		updateGroup(groupId, values);
	}

	private void updateGroup(String groupId, ContentValues values) {
		getWritableDatabase().update("chatgroups", values, "groupid = ?", new String[] { groupId });
		notify(MESSAGE_LOG_URI);
	}

	public void addGroupMembers(String groupId, String[] numbers) {
		addMembers(getWritableDatabase(), groupId, numbers);
		notify(MESSAGE_LOG_URI);
	}

	private void addMembers(SQLiteDatabase db, String groupId, String[] numbers) {
		for (String number : numbers) {
			ContentValues values = new ContentValues();
			values.put("groupid", groupId);
			values.put("number", number);
			db.insertWithOnConflict("groupmembers", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	public void removeGroupMembers(String groupId, String[] numbers) {
		SQLiteDatabase db = getWritableDatabase();
		for (String number : numbers) {
			db.delete("groupmembers", "groupid = ? AND number = ?", new String[] { groupId, number });
		}
		notify(MESSAGE_LOG_URI);
	}

	public String getGroupName(String groupId) {
		String[] names = strings(query("SELECT name FROM chatgroups WHERE groupid = ?", groupId));
		return names.length == 0 ? null : names[0];
	}

	public String[] getGroupMembers(String groupId) {
		return strings(query("SELECT number FROM groupmembers WHERE groupid = ? ORDER BY rowid", groupId));
	}

	/** 1 while this user is a member of the group, else 0. */
	public int getGroupMembershipFlag(String groupId) {
		return intFor("SELECT member FROM chatgroups WHERE groupid = ?", groupId);
	}

	/** 1 when this user made the group, else 0. */
	public int getGroupOwnerFlag(String groupId) {
		return intFor("SELECT owner FROM chatgroups WHERE groupid = ?", groupId);
	}

	// Contacts and presence

	/** status: 1 online, 2 busy, 3 away, 4 offline. */
	public void setPresence(String number, int status, String note) {
		ContentValues values = new ContentValues();
		values.put("presencestate", status);
		values.put("presencenote", note);
		values.put("name", ContactUtil.getContactName(context, number));
		SQLiteDatabase db = getWritableDatabase();
		if (db.update("contacts", values, "number = ?", new String[] { number }) == 0) {
			values.put("number", number);
			db.insert("contacts", null, values);
		}
		notify(CONTACTS_URI);
	}

	public int getPresenceStatus(String number) {
		return intFor("SELECT presencestate FROM contacts WHERE number = ?", number);
	}

	/** 1 when the contact's presence is online, busy or away. */
	public int getOnlineStatus(String number) {
		return intFor("SELECT COUNT(*) FROM contacts WHERE number = ? AND presencestate IN (1, 2, 3)", number);
	}

	/** contact: a number or a contact name. */
	public boolean hasPresence(String contact) {
		Cursor c = query("SELECT 1 FROM contacts WHERE number = ? OR name = ?", contact, contact);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	public void deletePresence(String contact) {
		getWritableDatabase().delete("contacts", "number = ? OR name = ?", new String[] { contact, contact });
		notify(CONTACTS_URI);
	}

	public Cursor queryAllContacts() {
		return searchContacts(null);
	}

	/** The contacts whose number or name contain text; all of them when text is null or empty. */
	public Cursor searchContacts(String text) {
		return filter("SELECT _id, number, name, presencestate, presencenote FROM contacts",
				"number LIKE ? OR name LIKE ?", " ORDER BY name, number", text);
	}

	/** Every number that is a member of a group, with its presence when known, filtered like searchContacts. */
	public Cursor queryGroupContacts(String text) {
		return filter("SELECT MIN(m.rowid) AS _id, m.number AS number, c.name AS name, c.presencestate AS presencestate,"
				+ " c.presencenote AS presencenote FROM groupmembers m LEFT JOIN contacts c ON c.number = m.number",
				"m.number LIKE ? OR c.name LIKE ?", " GROUP BY m.number ORDER BY name, number", text);
	}

	/** sql + order, with where (two LIKE parameters) when text is not null or empty. */
	private Cursor filter(String sql, String where, String order, String text) {
		if (text == null || text.length() == 0) {
			return query(sql + order);
		}
		String like = "%" + text + "%";
		return query(sql + " WHERE " + where + order, like, like);
	}

	// Last dialed number

	public void saveLastNumber(String number) {
		ContentValues values = new ContentValues();
		values.put("_id", 1);
		values.put("number", number);
		getWritableDatabase().insertWithOnConflict("lastnumber", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** "" when no number was dialed yet. */
	public String getLastNumber() {
		String[] numbers = strings(query("SELECT number FROM lastnumber"));
		return numbers.length == 0 ? "" : numbers[0];
	}

	// Money transfers

	/** status: 1 success, 0 failure, anything else pending. */
	public long insertMoneyTransfer(String number, String amount, String transactionId, int status) {
		ContentValues values = new ContentValues();
		values.put("transactionid", transactionId);
		values.put("number", number);
		values.put("amount", amount);
		values.put("status", status);
		values.put("date", System.currentTimeMillis());
		long id = getWritableDatabase().insert("moneytransfers", null, values);
		notify(moneyTransferUri);
		return id;
	}

	public Cursor getMoneyTransferCursor() {
		return query("SELECT _id, transactionid, number, amount, status, date FROM moneytransfers ORDER BY _id DESC");
	}

	public String[] getPendingTransactionIds() {
		return strings(query("SELECT transactionid FROM moneytransfers WHERE status NOT IN (0, 1)"));
	}

	public void updateTransactionStatus(int transactionId, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		getWritableDatabase().update("moneytransfers", values, "transactionid = ?",
				new String[] { String.valueOf(transactionId) });
		notify(moneyTransferUri);
	}

	// SMS delivery

	public void saveDeliveryRecord(DeliveryRecord record) {
		ContentValues values = new ContentValues();
		values.put("number", record.number);
		values.put("time", record.time);
		values.put("text", record.text);
		values.put("status", record.status);
		getWritableDatabase().insert("deliveryrecords", null, values);
	}
}
