package com.elvalio.itelmobiledialer.service;

import static com.elvalio.itelmobiledialer.signalling.SwitchStubProcess.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SwitchStubProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialerServiceChatTest {

	private static String rows(ContactDatabase db, String sql) {
		Cursor c = db.getReadableDatabase().rawQuery(sql, null);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			s.append(c.getString(0)).append(';');
		c.close();
		return s.toString();
	}

	@Test
	public void chatExtrasAreStoredSentAndAnswered() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ContactDatabase db = ContactDatabase.getInstance(app);
		List<String> created = new ArrayList<>();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
		lbm.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra("com.elvalio.itelmobiledialer.message.group_created"))
					created.add(intent.getStringExtra("com.elvalio.itelmobiledialer.message.group_created"));
			}
		}, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
		try (SwitchStubProcess stub = new SwitchStubProcess("--user", "111:pw:5:USD")) {
			stub.configure(app, "111", "pw");
			ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
			try {
				assertTrue(await(() -> SIPProvider.registered));
				// to this user itself: the switch delivers it back and reports 200
				Intent out = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				out.putExtra("outgoingmessage", new String[] { "111", "hi" });
				lbm.sendBroadcast(out);
				assertTrue(await(() -> rows(db, "SELECT messagetype || deliverystatus FROM messages"
						+ " WHERE number = '111' AND messagecontent = 'hi' ORDER BY messagetype").equals("0200;10;")));
				Intent group = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				group.putExtra("creategroup", new String[] { "222;333", "Trip" });
				lbm.sendBroadcast(group);
				assertTrue(await(() -> created.size() == 1));
				assertEquals("Trip", db.getGroupName(created.get(0)));
				assertArrayEquals(new String[] { "222", "333" }, db.getGroupMembers(created.get(0)));
				assertEquals(1, db.getGroupOwnerFlag(created.get(0)));
			} finally {
				service.destroy();
			}
		}
	}
}
