/*
 * Drives SendMessageActivity under Robolectric, with messages seeded straight into ContactDatabase
 * and phone contacts served by FakeContacts under the contacts authority. Tests that need sending
 * call serve, which registers a DialerService as 5550 with a SwitchStubProcess. That process is
 * created once, shared by every test in the class, and closed by stopStub. Screens are checked
 * through adapter views built by row. SupportLoaders.awaitIdle or main looper idling runs between
 * an action and its assertions, so loaders and broadcasts have finished.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SwitchStubProcess;
import com.elvalio.itelmobiledialer.signalling.transport.SignallingSolution;
import com.elvalio.itelmobiledialer.testing.SupportLoaders;
import com.elvalio.itelmobiledialer.util.EmoticonUtil;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;
import java.time.Duration;
import java.util.*;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendMessageActivityTest {
	static final String TO_SCREENS = "com.elvalio.itelmobiledialer.messageintent";
	/**
	 * NOW is fixed once per class load, so messages stamped with it share a day. DAY is 24 hours
	 * in milliseconds, used to move a message to yesterday.
	 */
	static final long NOW = System.currentTimeMillis(), DAY = 86400000L;
	Context app = RuntimeEnvironment.getApplication();
	ContactDatabase db;
	/**
	 * Static so one switch process serves all tests; each test gets its own DialerService.
	 */
	static SwitchStubProcess stub;
	ServiceController<DialerService> service;

	/** The phone's contacts: 1 Alice (5551), 2 Bob (5552 and "(555) 3"). */
	public static class FakeContacts extends ContentProvider {
		/**
		 * Each row is an id, a name, then one or more numbers; Bob's second number is stored
		 * formatted.
		 */
		static final String[][] CONTACTS = { { "1", "Alice", "5551" }, { "2", "Bob", "5552", "(555) 3" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			String path = uri.getPathSegments().get(0), key = uri.getLastPathSegment();
			for (String[] contact : CONTACTS) {
				// indexOf > 1 limits matches to the number columns, so looking up "1" or "Alice"
				// finds nothing, while "5552" finds Bob at index 2.
				if (path.equals("phone_lookup") && Arrays.asList(contact).indexOf(key) > 1) {
					// A one-column row: the name when the first requested column is display_name,
					// otherwise null.
					c.addRow(new Object[] { projection[0].equals("display_name") ? contact[1] : null });
				} else if (path.equals("contacts") && key.equals(contact[0])) {
					c.addRow(new Object[] { contact[0], contact[1] });
				} else if (path.equals("data") && args != null && args[0].equals(contact[0])) {
					for (int i = 2; i < contact.length; i++) c.addRow(new Object[] { contact[i] });
				}
			}
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		db = ContactDatabase.getInstance(app);
		Robolectric.setupContentProvider(FakeContacts.class, "com.android.contacts");
		SignallingSolution.setMode(0);
		// Registration is a static flag, cleared here so that serve waits for this test's own
		// registration.
		SIPProvider.registered = false;
	}

	/** DialerService registered as 5550 with the switch stand-in. */
	void serve() throws Exception {
		if (stub == null) stub = new SwitchStubProcess("--user", "5550:pw:1:USD");
		stub.configure(app, "5550", "pw");
		service = Robolectric.buildService(DialerService.class).create();
		// The test fails unless the service is seen as registered.
		assertTrue(SwitchStubProcess.await(() -> SIPProvider.registered));
	}

	@After
	public void stopService() {
		if (service != null) service.destroy();
	}

	@AfterClass
	public static void stopStub() {
		if (stub != null) stub.close();
	}

	/**
	 * Inserts a message, then overwrites the date that insertMessage set, so tests can place
	 * messages on earlier days.
	 */
	void msg(String number, String group, String text, int type, int status, long date) {
		long id = db.insertMessage(number, group, text, type, status);
		db.getWritableDatabase().execSQL("UPDATE messages SET date = ? WHERE _id = ?", new Object[] { date, id });
	}

	SendMessageActivity open(Intent intent) {
		// setup runs create through resume; awaitIdle then lets the message loader fill the list
		// before the caller counts rows.
		SendMessageActivity a = Robolectric.buildActivity(SendMessageActivity.class, intent).setup().get();
		SupportLoaders.awaitIdle();
		return a;
	}

	static Intent chat(String number) {
		return new Intent().putExtra("number", number);
	}

	static View row(SendMessageActivity a, int position) {
		// Builds a fresh row view from the adapter, so rows can be checked whether or not the list
		// has laid them out.
		return a.messageList.getAdapter().getView(position, null, a.messageList);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int icon(View v, int id) {
		// Returns the resource id the shown drawable was created from, so icons are compared by
		// resource.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void toScreens(String key, String value) {
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(TO_SCREENS).putExtra(key, value));
		// Idling delivers the broadcast to the activity's receivers before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void oneToOneChatShowsDayHeadersNamesDeliveryIconsAndPagesOlderMessages() {
		// Type 1 shows as the other side's message with the contact name, type 0 as an own message
		// with a delivery icon, and type 2 as a system line. Statuses -1, 100, 200 and 404 are
		// expected to show trying, pending, success and failed.
		msg("5551", null, "hi", 1, 0, NOW - DAY);
		msg("5551", null, "a", 0, -1, NOW - DAY);
		msg("5551", null, "b", 0, 100, NOW);
		msg("5551", null, "c", 0, 200, NOW);
		msg("5551", null, "d", 0, 404, NOW);
		msg("5551", null, "Alice joined", 2, 0, NOW);
		// The dashed number is expected to reach Alice's messages and name, just like 5551.
		SendMessageActivity a = open(chat("555-1"));
		assertEquals("Alice", a.nameView.getText().toString());
		assertEquals(6, a.messageList.getCount());
		View first = row(a, 0);
		assertEquals("Yesterday", text(first, R.id.time_header_text));
		assertEquals("Alice", text(first, R.id.contact_name_he));
		assertEquals("hi", text(first, R.id.message_he));
		// A row on the same day as the row above hides its day header.
		assertEquals(View.GONE, row(a, 1).findViewById(R.id.time_header).getVisibility());
		assertEquals("Today", text(row(a, 2), R.id.time_header_text));
		int[] icons = { R.drawable.ims_sending_trying, R.drawable.ims_sending_pending, R.drawable.ims_sending_success, R.drawable.ims_sending_failed };
		for (int i = 0; i < 4; i++) assertEquals(icons[i], icon(row(a, i + 1), R.id.delivery_status));
		assertEquals("Alice joined", text(row(a, 5), R.id.system_message_text_view));

		// With sixty messages, the first load holds the newest 50 (m10 to m59). A later loader
		// pass adds the older ten, so m0 comes first.
		for (int i = 0; i < 60; i++) msg("5559", null, "m" + i, 1, 0, NOW);
		SendMessageActivity b = open(chat("5559"));
		assertEquals(50, b.messageList.getCount());
		assertEquals("m10", text(row(b, 0), R.id.message_he));
		SupportLoaders.awaitIdle();
		assertEquals(60, b.messageList.getCount());
		assertEquals("m0", text(row(b, 0), R.id.message_he));
	}

	@Test
	public void groupChatShowsNameParticipantsAndSenders() {
		db.saveGroup("g1", "Trip", new String[] { "5551", "5552" }, true);
		msg("5551", "g1", "x", 1, 0, NOW);
		msg("5552", "g1", "y", 1, 0, NOW);
		// A private message from a member must not appear in the group chat, which leaves two
		// rows.
		msg("5551", null, "private", 1, 0, NOW);
		SendMessageActivity a = open(new Intent().putExtra("groupid", "g1").putExtra("selectednumbers", db.getGroupMembers("g1")));
		assertEquals("Trip", a.nameView.getText().toString());
		assertEquals("2 participants", text(a.getWindow().getDecorView(), R.id.number));
		assertEquals(2, a.messageList.getCount());
		assertEquals("Bob", text(row(a, 1), R.id.contact_name_he));
	}

	@Test
	public void sendGoesThroughTheSwitchAndTheIconFollowsItsReport() throws Exception {
		SendMessageActivity a = open(chat("5550"));
		a.messageInput.setText("hello");
		a.findViewById(R.id.button_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Before serve nothing is registered, so sending shows a toast and keeps the typed text.
		assertEquals(a.getString(R.string.dialer_not_registered), ShadowToast.getTextOfLatestToast());
		assertEquals("hello", a.messageInput.getText().toString());
		serve();
		// An empty send must add nothing, otherwise the list below would hold three rows.
		a.messageInput.setText("");
		a.findViewById(R.id.button_send).performClick();
		a.messageInput.setText("hello");
		a.findViewById(R.id.button_send).performClick();
		assertEquals("", a.messageInput.getText().toString());
		// 5550 is this account: the switch reports delivery and hands the message back
		assertTrue(SwitchStubProcess.await(() -> {
			SupportLoaders.awaitIdle();
			return a.messageList.getCount() == 2 && icon(row(a, 0), R.id.delivery_status) == R.drawable.ims_sending_success;
		}));
		assertEquals("hello", text(row(a, 1), R.id.message_he));
		// Only 5550 is given to the switch, so a message to 5559 is expected to end with the
		// failed icon.
		SendMessageActivity b = open(chat("5559"));
		b.messageInput.setText("anyone?");
		b.findViewById(R.id.button_send).performClick();
		assertTrue(SwitchStubProcess.await(() -> {
			SupportLoaders.awaitIdle();
			return b.messageList.getCount() == 1 && icon(row(b, 0), R.id.delivery_status) == R.drawable.ims_sending_failed;
		}));
	}

	@Test
	public void backFromASecondChatSendsToTheFirstOnesNumber() throws Exception {
		serve();
		// The first chat is stopped while a second chat for 5552 is shown, then brought back
		// before the second is destroyed. The send must still go to 5551.
		ActivityController<SendMessageActivity> first = Robolectric.buildActivity(SendMessageActivity.class, chat("5551")).setup();
		first.pause().stop();
		ActivityController<SendMessageActivity> second = Robolectric.buildActivity(SendMessageActivity.class, chat("5552")).setup();
		second.pause();
		first.restart().resume();
		second.stop().destroy();
		first.get().messageInput.setText("back");
		first.get().findViewById(R.id.button_send).performClick();
		assertTrue(SwitchStubProcess.await(() -> db.getMessages("5551", 50).getCount() == 1));
	}

	@Test
	public void emoticonGridAppendsShortcutsAndMessagesShowIcons() {
		// ":)" and "<3" are expected to render as two image spans in the message row.
		msg("5551", null, "hi :) <3", 1, 0, NOW);
		SendMessageActivity a = open(chat("5551"));
		a.findViewById(R.id.button_emoticon).performClick();
		assertEquals(View.VISIBLE, a.emoticonGrid.getVisibility());
		a.messageInput.setText("ok");
		a.emoticonGrid.getAdapter().getView(1, null, a.emoticonGrid).performClick();
		assertEquals("ok" + EmoticonUtil.gridEmoticons.get(1).shortcut, a.messageInput.getText().toString());
		Spanned shown = (Spanned) ((TextView) row(a, 0).findViewById(R.id.message_he)).getText();
		assertEquals(2, shown.getSpans(0, shown.length(), ImageSpan.class).length);
		// Back with the grid open only hides the grid; the activity does not finish.
		a.onBackPressed();
		assertEquals(View.GONE, a.emoticonGrid.getVisibility());
		assertFalse(a.isFinishing());
		a.findViewById(R.id.button_emoticon).performClick();
		assertEquals(View.VISIBLE, a.emoticonGrid.getVisibility());
		// Sending also closes the grid, and the emoticon button opens it again afterwards.
		a.findViewById(R.id.button_send).performClick();
		assertEquals(View.GONE, a.emoticonGrid.getVisibility());
		a.findViewById(R.id.button_emoticon).performClick();
		assertEquals(View.VISIBLE, a.emoticonGrid.getVisibility());
	}

	@Test
	public void peopleAddedToAChatMakeANewGroupThatWaitsForItsId() throws Exception {
		serve();
		ActivityController<SendMessageActivity> old = Robolectric.buildActivity(SendMessageActivity.class, chat("5551")).setup();
		SendMessageActivity chat = old.get();
		// Adding 5552 to a one-to-one chat passes 5551 as existing, finishes this chat and starts
		// a new one for the group. Only the prefix is checked, because members reads g1, which
		// this test never creates.
		assertTrue(pick(chat, R.id.textViewAddPeople, 1001, "5552").startsWith("5551 "));
		assertTrue(chat.isFinishing());
		SendMessageActivity a = open(shadowOf(chat).getNextStartedActivity());
		old.pause().stop().destroy();
		// The new chat's input stays disabled until the group id comes back; the 100 ms idle lets
		// that reply be handled.
		assertFalse(a.messageInput.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		shadowOf(Looper.getMainLooper()).idle();
		// The id is read from a static field of the activity. The group is expected to be named
		// "Group", with members 5552 then 5551.
		String id = SendMessageActivity.groupId;
		assertEquals("Group 5552,5551", db.getGroupName(id) + " " + String.join(",", db.getGroupMembers(id)));
		assertTrue(a.messageInput.isEnabled());
	}

	/**
	 * Saves group g1 with Alice and Bob and opens its chat with the members as the selected
	 * numbers.
	 */
	SendMessageActivity openGroup() {
		db.saveGroup("g1", "Trip", new String[] { "5551", "5552" }, true);
		return open(new Intent().putExtra("groupid", "g1").putExtra("selectednumbers", db.getGroupMembers("g1")));
	}

	/**
	 * Returns g1's members and the participant line after idling, e.g. "5551,5553,5554 3
	 * participants".
	 */
	String members(SendMessageActivity a) {
		shadowOf(Looper.getMainLooper()).idle();
		return String.join(",", db.getGroupMembers("g1")) + " " + text(a.getWindow().getDecorView(), R.id.number);
	}

	/**
	 * Clicks the option with the given id, checks the picker's request code and answers it with
	 * the given numbers. Returns the numbers the picker was told already exist, then a space, then
	 * members. Adding 5553 and 5554 to Alice and Bob gives "5551,5552 5551,5552,5553,5554 4
	 * participants".
	 */
	String pick(SendMessageActivity a, int id, int requestCode, String... numbers) {
		a.findViewById(id).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(requestCode, next.requestCode);
		Intent started = next.intent;
		shadowOf(a).receiveResult(started, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("selectednumbers", new ArrayList<>(Arrays.asList(numbers))));
		return String.join(",", started.getStringArrayExtra("existingnumbers")) + " " + members(a);
	}

	@Test
	public void groupOptionsAddRemoveRenameAndLeave() throws Exception {
		serve();
		SendMessageActivity a = openGroup();
		assertEquals(View.GONE, a.optionsLayout.getVisibility());
		a.openOptionsMenu();
		assertEquals(View.VISIBLE, a.optionsLayout.getVisibility());
		assertEquals("5551,5552 5551,5552,5553,5554 4 participants", pick(a, R.id.textViewAddPeople, 1001, "5553", "5554"));
		// The remove picker is also handed every current member, including those just added.
		assertEquals("5551,5552,5553,5554 5551,5553,5554 3 participants", pick(a, R.id.textViewRemovePeople, 1002, "5552"));
		a.findViewById(R.id.textViewChangeGroupName).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The rename dialog is found by its tag after the click has been processed.
		SendMessageActivity.ChangeGroupNameDialog dialog = (SendMessageActivity.ChangeGroupNameDialog) a.getSupportFragmentManager().findFragmentByTag("dialog");
		((EditText) dialog.getView().findViewById(R.id.editTextGroupName)).setText("Party");
		dialog.getView().findViewById(R.id.buttonOK).performClick();
		assertEquals("Party", a.nameView.getText().toString());
		// Called only for its looper idling, so the rename reaches the database before the check.
		members(a);
		assertEquals("Party", db.getGroupName("g1"));
		a.findViewById(R.id.textViewLeaveChat).performClick();
		members(a);
		// Leaving sets the membership flag to 0 and closes the chat.
		assertEquals(0, db.getGroupMembershipFlag("g1"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void groupBroadcastsRenameUpdateMembersRejoinAndClose() {
		// Saved with its flag false and membership cleared, so the sending controls start hidden.
		db.saveGroup("g1", "Trip", new String[] { "5551", "5552" }, false);
		db.setGroupMembership("g1", false);
		SendMessageActivity a = open(new Intent().putExtra("groupid", "g1").putExtra("selectednumbers", db.getGroupMembers("g1")));
		View sending = a.findViewById(R.id.message_sending_layout);
		assertEquals(View.GONE, sending.getVisibility());
		// These database changes raise no notice, so the screen shows them only when a broadcast
		// names this group; the g2 broadcast leaves the old name.
		db.renameGroup("g1", "Fun");
		db.addGroupMembers("g1", new String[] { "5553" });
		toScreens("update_group_name", "g2");
		assertEquals("Trip", a.nameView.getText().toString());
		toScreens("update_group_name", "g1");
		assertEquals("Fun", a.nameView.getText().toString());
		toScreens("update_group_members", "g1");
		assertEquals("3 participants", text(a.getWindow().getDecorView(), R.id.number));
		// A balance update is expected to become the activity title.
		toScreens("com.elvalio.itelmobiledialer.message.update_balance", "Balance: 5 USD");
		assertEquals("Balance: 5 USD", a.getTitle().toString());
		toScreens("group_joined", "g1");
		assertEquals(View.VISIBLE, sending.getVisibility());
		toScreens("group_left", "g1");
		assertTrue(a.isFinishing());
	}

	@Test
	public void membersDialogShowsPresenceAndCallsAddsAndRemoves() throws Exception {
		serve();
		List<String> dialpad = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { dialpad.add(i.getStringExtra("statustext")); }
		}, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		// Presence 1 is expected to show as online and 2 as busy; Alice's note carries one
		// emoticon.
		db.setPresence("5551", 1, "busy :)");
		db.setPresence("5552", 2, null);
		SendMessageActivity a = openGroup();
		a.findViewById(R.id.contact_info_bar).performClick();
		SupportLoaders.awaitIdle();
		GroupMembersFragment f = (GroupMembersFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView list = (ListView) f.getView().findViewById(R.id.listViewContacts);
		View alice = list.getAdapter().getView(0, null, list), bob = list.getAdapter().getView(1, null, list);
		assertEquals("Alice", text(alice, R.id.textViewContactName));
		assertEquals(android.R.drawable.presence_online, icon(alice, R.id.state));
		assertEquals(android.R.drawable.presence_busy, icon(bob, R.id.state));
		Spanned note = (Spanned) ((TextView) alice.findViewById(R.id.textViewContactStatus)).getText();
		assertEquals(1, note.getSpans(0, note.length(), ImageSpan.class).length);
		// Removing Bob from the members dialog leaves Alice alone in the group and dismisses the
		// dialog.
		bob.findViewById(R.id.imageButtonRemove).performClick();
		assertEquals("5551 1 participants", members(a));
		assertFalse(f.isAdded());
		a.findViewById(R.id.contact_info_bar).performClick();
		SupportLoaders.awaitIdle();
		f = (GroupMembersFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
		list = (ListView) f.getView().findViewById(R.id.listViewContacts);
		// Calling 5551 from the dialog is expected to fail, reported to the dialpad receiver as
		// the call_failed text.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imageButtonCall).performClick();
		assertTrue(SwitchStubProcess.await(() -> dialpad.contains(app.getString(R.string.call_failed, "5551"))));

		// A chat with an unknown number shows the number as the name and no remove button. Adding
		// to contacts passes the number as the phone extra.
		SendMessageActivity b = open(chat("5558"));
		b.findViewById(R.id.contact_info_bar).performClick();
		SupportLoaders.awaitIdle();
		f = (GroupMembersFragment) b.getSupportFragmentManager().findFragmentByTag("dialog");
		list = (ListView) f.getView().findViewById(R.id.listViewContacts);
		View stranger = list.getAdapter().getView(0, null, list);
		assertEquals("5558", text(stranger, R.id.textViewContactName));
		assertEquals(View.GONE, stranger.findViewById(R.id.imageButtonRemove).getVisibility());
		stranger.findViewById(R.id.imageButtonAddToContact).performClick();
		assertEquals("5558", shadowOf(b).getNextStartedActivity().getStringExtra("phone"));
	}

	View longPress(SendMessageActivity a) {
		// Idled so the list lays out its children, since getChildAt returns only laid-out rows.
		shadowOf(Looper.getMainLooper()).idle();
		a.messageList.getChildAt(0).findViewById(R.id.he).performLongClick();
		assertTrue(a.optionsPopup.isShowing());
		return a.optionsPopup.getContentView();
	}

	/** Forwards the long-pressed message to the contact picked with the given id; returns the next screen's intent. */
	Intent forwardTo(SendMessageActivity a, String contactId) {
		longPress(a).findViewById(R.id.popup_forward).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(100, picker.requestCode);
		// Cleared so the next started activity is the one the picker result causes, or null if
		// there is none.
		shadowOf(a).clearNextStartedActivities();
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + contactId)));
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void longPressPopupCopiesForwardsAndDeletes() {
		msg("5551", null, "hello", 1, 0, NOW);
		SendMessageActivity a = open(chat("5551"));
		longPress(a).findViewById(R.id.popup_copy).performClick();
		assertFalse(a.optionsPopup.isShowing());
		ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Contact 1 has one number, so forwarding opens a chat with that number and the message
		// text as compose.
		Intent next = forwardTo(a, "1");
		assertEquals(SendMessageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("5551 hello", next.getStringExtra("number") + " " + next.getStringExtra("compose"));

		// Bob has two numbers, so a ConfirmDialogue asks which one; item 1 is "(555) 3", which
		// comes back as 5553.
		Intent confirm = forwardTo(a, "2");
		assertEquals(ConfirmDialogue.class.getName(), confirm.getComponent().getClassName());
		ConfirmDialogue dialogue = Robolectric.buildActivity(ConfirmDialogue.class, confirm).setup().get();
		// The dialogue's content view holds the ListView of choices as its first child.
		shadowOf((ListView) ((ViewGroup) dialogue.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(1);
		assertTrue(dialogue.isFinishing());
		shadowOf(a).receiveResult(confirm, shadowOf(dialogue).getResultCode(), shadowOf(dialogue).getResultIntent());
		assertEquals("5553", shadowOf(a).getNextStartedActivity().getStringExtra("number"));

		// No contact has id 3, so nothing is started and a toast reports that no number was found.
		assertNull(forwardTo(a, "3"));
		assertEquals(a.getString(R.string.no_number_found), ShadowToast.getTextOfLatestToast());
		longPress(a).findViewById(R.id.popup_delete).performClick();
		SupportLoaders.awaitIdle();
		assertEquals(0, a.messageList.getCount());
	}
}
