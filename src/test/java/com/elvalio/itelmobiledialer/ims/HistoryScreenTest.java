/*
 * Opens RootActivity on tab 1, the message screen, and checks its history list against
 * ContactDatabase. setUp seeds group g1 with members 111 and 222 and one group message, plus a
 * single message from 555. The idle helper lets the loaders finish and lays the window out at a
 * fixed size, so the ListView has a child view for each row and tests can read rows by position.
 * Broadcasts on the message action make the screen reload. The tests cover search,
 * delete-selection mode, opening a conversation, and creating a group through the people picker.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.testing.SupportLoaders;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The messages screen as RootActivity shows it. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {
	private ContactDatabase db;
	private IMSFragmentActivity screen;
	private ListView list;
	private View window;

	@Before
	public void setUp() {
		db = ContactDatabase.getInstance(RuntimeEnvironment.getApplication());
		db.saveGroup("g1", "Trip", new String[] { "111", "222" }, true);
		db.insertMessage("111", "g1", "plan", 1, 0);
		db.insertMessage("555", null, "hi :)", 1, 0);
	}

	private void open() {
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		// Tab 1 hosts the IMSFragmentActivity; the dialpad is tab 0.
		root.getTabHost().setCurrentTab(1);
		screen = (IMSFragmentActivity) root.getLocalActivityManager().getCurrentActivity();
		window = root.getWindow().getDecorView();
		idle(window);
		list = (ListView) screen.findViewById(R.id.ims_history);
	}

	/** Lets the loaders finish and lays the window out, so its lists hold their rows. */
	public static void idle(View window) {
		// Two passes, so loads or layouts set off by the first pass also settle before rows are
		// read.
		for (int i = 0; i < 2; i++) {
			SupportLoaders.awaitIdle();
			// A ListView only creates children for rows that fit, so the 4000-pixel height is
			// enough to show every row.
			window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			window.layout(0, 0, 480, 4000);
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void search(String text) {
		((EditText) screen.findViewById(R.id.searchText)).setText(text);
		idle(window);
	}

	@Test
	public void listsOneRowPerConversationAndReloadsOnNewMessage() {
		open();
		assertEquals(2, list.getChildCount());
		View single = list.getChildAt(0);
		// 555 is not a saved contact, so its number is shown as the name and the number line reads
		// "Unknown".
		assertEquals("555", text(single, R.id.pcl_name));
		assertEquals("Unknown", text(single, R.id.pcl_number));
		assertEquals("1", text(single, R.id.notification));
		assertEquals("Today", text(single, R.id.pcl_header));
		CharSequence body = ((TextView) single.findViewById(R.id.pcl_duration)).getText();
		// The ":)" in the message is shown as a single image span.
		assertEquals(1, ((Spanned) body).getSpans(0, body.length(), ImageSpan.class).length);
		View group = list.getChildAt(1);
		assertEquals("Trip", text(group, R.id.pcl_name));
		assertEquals("2 Participants", text(group, R.id.pcl_number));
		// The group row's date header is hidden because the row above already shows the same day.
		assertEquals(View.GONE, group.findViewById(R.id.header).getVisibility());

		db.insertMessage("777", null, "new", 1, 0);
		Intent arrived = new Intent("com.elvalio.itelmobiledialer.messageintent");
		// The broadcast carries no extras; the arrival of the action alone is enough to make the
		// list reload.
		android.support.v4.content.LocalBroadcastManager.getInstance(screen).sendBroadcast(arrived);
		idle(window);
		assertEquals(3, list.getChildCount());
		assertEquals("777", text(list.getChildAt(0), R.id.pcl_name));
	}

	@Test
	public void searchNarrowsAndClearingRestores() {
		open();
		search("Tri");
		assertEquals(1, list.getChildCount());
		assertEquals("Trip", text(list.getChildAt(0), R.id.pcl_name));
		search("");
		assertEquals(2, list.getChildCount());
	}

	private void broadcast(String key, String value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent").putExtra(key, value);
		android.support.v4.content.LocalBroadcastManager.getInstance(screen).sendBroadcast(intent);
	}

	@Test
	public void selectionDeletesCheckedThenAll() {
		// Added before the screen opens, so the rows are 666, 555 and Trip in that order.
		db.insertMessage("666", null, "x", 0, 0);
		open();
		View header = screen.findViewById(R.id.select_all_header);
		// The first click on the delete icon enters selection mode and shows the select-all
		// header.
		screen.findViewById(R.id.delete_ims_log).performClick();
		idle(window);
		assertEquals(View.VISIBLE, header.getVisibility());
		list.getChildAt(1).findViewById(R.id.item_select).performClick(); // 555
		list.getChildAt(2).findViewById(R.id.item_select).performClick(); // Trip
		// take_action deletes the checked conversations and leaves selection mode.
		screen.findViewById(R.id.take_action).performClick();
		idle(window);
		assertEquals(View.GONE, header.getVisibility());
		assertEquals(1, list.getChildCount());
		assertEquals("666", text(list.getChildAt(0), R.id.pcl_name));

		// Each round adds a 555 message and a new group g0, g1 or g2, fires group broadcasts while
		// a chat opens, then selects all. The count is 666, 555 and one group per round so far,
		// which is round + 3. The last delete click leaves the mode without deleting.
		for (int round = 0; round < 3; round++) { // overlapping reloads must not close the shown cursor
			db.insertMessage("555", null, "m" + round, 1, 0);
			broadcast("update_group_info", "g" + round);
			list.getChildAt(0).findViewById(R.id.pcl_content).performClick();
			db.saveGroup("g" + round, "G", new String[] { "111" }, true);
			db.insertMessage("111", "g" + round, "x", 1, 0);
			broadcast("update_group_members", "g" + round);
			idle(window);
			screen.findViewById(R.id.delete_ims_log).performClick();
			screen.findViewById(R.id.edit_option_select_all).performClick();
			assertEquals(round + 3, screen.historyFragment.selectedNumbers.size()
					+ screen.historyFragment.selectedGroupIds.size());
			screen.findViewById(R.id.delete_ims_log).performClick();
		}
		screen.findViewById(R.id.delete_ims_log).performClick();
		screen.findViewById(R.id.edit_option_select_all).performClick();
		screen.findViewById(R.id.take_action).performClick();
		idle(window);
		// Select-all followed by take_action leaves no messages at all, not just no visible rows.
		assertEquals(0, db.getMessageLog().getCount());
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void selectionFollowsItsRowsAndEndsWithTheMode() {
		open();
		View delete = screen.findViewById(R.id.delete_ims_log);
		delete.performClick();
		idle(window);
		list.getChildAt(1).findViewById(R.id.item_select).performClick(); // Trip
		db.insertMessage("777", null, "new", 1, 0);
		// The new 777 row takes position 0, but the selection stays with Trip, so Trip is the row
		// deleted.
		broadcast("from", "777"); // the rows move down: 777, 555, Trip
		idle(window);
		screen.findViewById(R.id.take_action).performClick();
		idle(window);
		assertEquals(2, list.getChildCount());
		assertEquals("555", text(list.getChildAt(1), R.id.pcl_name));

		delete.performClick();
		idle(window);
		list.getChildAt(1).findViewById(R.id.item_select).performClick(); // 555
		search("77");
		// Leaving selection mode clears the choice, so 555 survives this round.
		delete.performClick(); // cancelled: 555 is no longer chosen
		delete.performClick();
		idle(window);
		list.getChildAt(0).findViewById(R.id.item_select).performClick(); // 777
		screen.findViewById(R.id.take_action).performClick();
		search("");
		assertEquals(1, list.getChildCount());
		assertEquals("555", text(list.getChildAt(0), R.id.pcl_name));
	}

	@Test
	public void openingRowsStartsTheChatAndClearsUnread() {
		// A second g1 message makes the group the newest conversation, at position 0.
		db.insertMessage("222", "g1", "more", 1, 0);
		open();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		list.getChildAt(0).findViewById(R.id.pcl_content).performClick();
		Intent chat = app.getNextStartedActivity();
		assertEquals(SendMessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("g1", chat.getStringExtra("groupid"));
		assertArrayEquals(new String[] { "111", "222" }, chat.getStringArrayExtra("selectednumbers"));
		// Opening the group starts its chat with the member numbers and clears the group's unread
		// count.
		assertEquals(0, db.getGroupUnreadCount("g1"));

		list.getChildAt(1).findViewById(R.id.pcl_content).performClick();
		assertEquals("555", app.getNextStartedActivity().getStringExtra("number"));
		idle(window);
		assertEquals(0, db.getUnreadCount("555"));
		// After the reload, 555's unread badge is hidden.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.notification).getVisibility());
	}

	@Test
	public void newGroupPicksPeopleAndOpensTheGroupChat() {
		db.setPresence("111", 1, "");
		db.setPresence("222", 1, "");
		// Each number gets a presence row, so the picker lists three people.
		db.setPresence("333", 1, "");
		open();
		screen.findViewById(R.id.create_group_button).performClick();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent pick = app.getNextStartedActivity();
		// The picker is built from the intent the screen started, since Robolectric records that
		// intent instead of launching it.
		IMSPeopleSelectionActivity picker = Robolectric.buildActivity(IMSPeopleSelectionActivity.class, pick).setup().get();
		ListView people = (ListView) picker.findViewById(R.id.people_list);
		window = picker.getWindow().getDecorView();
		idle(window);
		assertEquals(View.VISIBLE, picker.findViewById(R.id.people_group_name).getVisibility());
		((EditText) picker.findViewById(R.id.people_search)).setText("22");
		idle(window);
		assertEquals(1, people.getChildCount());
		((EditText) picker.findViewById(R.id.people_search)).setText("");
		idle(window);
		assertEquals(3, people.getChildCount());
		View bar = picker.findViewById(R.id.people_selection_bar);
		people.getChildAt(0).findViewById(R.id.people_check).performClick();
		// The selection bar shows while at least one person is checked and hides again when none
		// are.
		assertEquals(View.VISIBLE, bar.getVisibility());
		people.getChildAt(0).findViewById(R.id.people_check).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		people.getChildAt(0).findViewById(R.id.people_check).performClick();
		people.getChildAt(1).findViewById(R.id.people_check).performClick();
		((EditText) picker.findViewById(R.id.people_group_name)).setText("Team");
		picker.findViewById(R.id.people_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

		// Handing the picker's result back makes the screen start a group chat with the chosen
		// numbers, the name and create_group set.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		Intent chat = app.getNextStartedActivity();
		assertArrayEquals(new String[] { "111", "222" }, chat.getStringArrayExtra("selectednumbers"));
		assertEquals("Team", chat.getStringExtra("groupname"));
		assertTrue(chat.getBooleanExtra("create_group", false));

		shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);
		// A cancelled pick only shows a toast.
		assertEquals("Selection Canceled", ShadowToast.getTextOfLatestToast());
	}
}
