/*
 * Checks which numbers the people picker shows for the extras a chat passes in. Each test seeds
 * three numbers with presence 1 and two groups, starts IMSPeopleSelectionActivity with its intent,
 * and reads back the numbers in the laid-out rows.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The existing numbers a chat hands to the people picker. */
@RunWith(RobolectricTestRunner.class)
public class PeopleSelectionTest {
	/**
	 * Returns the shown numbers in row order, joined by single spaces, e.g. "222 333". Only rows
	 * laid out as list children are read, so the list is idled first.
	 */
	private String listed(Intent intent) {
		ContactDatabase db = ContactDatabase.getInstance(RuntimeEnvironment.getApplication());
		for (String number : new String[] { "111", "222", "333" }) {
			db.setPresence(number, 1, "");
		}
		db.saveGroup("g1", "Trip", new String[] { "111", "333" }, true);
		db.saveGroup("g2", "Work", new String[] { "222" }, true);
		intent.setClass(RuntimeEnvironment.getApplication(), IMSPeopleSelectionActivity.class);
		IMSPeopleSelectionActivity picker = Robolectric.buildActivity(IMSPeopleSelectionActivity.class, intent).setup().get();
		ListView people = (ListView) picker.findViewById(R.id.people_list);
		HistoryScreenTest.idle(picker.getWindow().getDecorView());
		String numbers = "";
		for (int i = 0; i < people.getChildCount(); i++) {
			numbers += ((TextView) people.getChildAt(i).findViewById(R.id.people_number)).getText() + " ";
		}
		return numbers.trim();
	}

	@Test
	public void groupMembersOnlyListsTheMembers() {
		// With the group-only flag, the picker is expected to list exactly the existing numbers.
		Intent intent = new Intent().putExtra("showonlygroupmembers", true)
				.putExtra("existingnumbers", new String[] { "111", "333" });
		assertEquals("111 333", listed(intent));
	}

	@Test
	public void addingPeopleLeavesOutTheExistingOnes() {
		assertEquals("222 333", listed(new Intent().putExtra("existingnumbers", new String[] { "111" })));
	}
}
