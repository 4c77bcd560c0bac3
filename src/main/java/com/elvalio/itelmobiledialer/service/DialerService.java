/*
 * Runs as a background service that owns the SIPProvider and the phone contact list. onCreate
 * restores the recent contacts, loads phone contacts on a separate thread, and copies switch
 * settings from preferences into the shared SIPProvider config. It then either starts the provider
 * or asks the dialpad to open a setup dialog. Screens send requests on a local broadcast, which
 * handleGuiIntent turns into database writes and switch messages. The provider calls back into
 * onPresence, onCallAnswer, onGroupUpdate and showRate, and changes reach the screens as local
 * broadcasts.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the account registered with the switch, carries out what the screens ask for on the
 * dialer GUI broadcast and tells them what changed (dialpad and message broadcasts).
 */
public class DialerService extends Service {

	/**
	 * Null until the loader thread started in onCreate has read the phone's contacts; readers can
	 * wait on contactLock, which is notified once this is set.
	 */
	public static ContactProvider contactProvider;
	public static final Object contactLock = new Object();
	/**
	 * Read from LAST_CONTACT.txt in onCreate; set to an empty list when that file is missing or
	 * cannot be read.
	 */
	public static List<String> lastContacts;

	public CallController callController;
	/**
	 * Created with the service, so SIPProvider callbacks can post to the main thread as soon as
	 * they start.
	 */
	public final DialerController controller = new DialerController(this);
	public SIPProvider sipProvider;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String userName;

	private final BroadcastReceiver guiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleGuiIntent(intent);
		}
	};

	/** The phone's contacts: name to numbers. */
	public static final class ContactProvider {
		/**
		 * Keyed by display name in first-seen order; contacts sharing a name share one entry, and
		 * all their numbers end up in its list.
		 */
		public final Map<String, List<String>> contacts = new LinkedHashMap<String, List<String>>();

		public ContactProvider(ContentResolver resolver) {
			Cursor c = resolver.query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER },
					null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					// The first row for a name creates its list; later rows with that name only
					// add numbers to it.
					if (!contacts.containsKey(c.getString(0)))
						contacts.put(c.getString(0), new ArrayList<String>());
					contacts.get(c.getString(0)).add(c.getString(1));
				}
				c.close();
			}
		}

		public Set<String> getContacts() {
			// A copy of the names, so callers can change it without touching the map; the HashSet
			// does not keep the map's order.
			return new HashSet<String>(contacts.keySet());
		}

		public List<String> getNumbers(String name) {
			List<String> numbers = contacts.get(name);
			// A known name returns the map's own list, so changes to it change the stored
			// contacts; an unknown name gets a new empty list.
			return numbers == null ? new ArrayList<String>() : numbers;
		}
	}

	/** The call placed last; refresh shows its state on the dialpad. */
	public final class CallController {
		final String number;
		/**
		 * Starts at 0 and is set from the switch's call answer; refresh maps 0 to calling, 200 to
		 * answered and any other value to failed.
		 */
		int status;

		CallController(String number) {
			this.number = number;
		}

		public final void refresh() {
			Intent dialpad = new Intent("com.elvalio.dialer.dialpad_intent_filter");
			dialpad.putExtra("statustext", getString(status == 0 ? R.string.call_calling
					: status == 200 ? R.string.call_answered : R.string.call_failed, number));
			broadcast(dialpad);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Any exception here, including a missing file or content of another type, falls back
			// to an empty list, so startup does not stop on it.
			ObjectInputStream in = new ObjectInputStream(openFileInput("LAST_CONTACT.txt"));
			lastContacts = (List<String>) in.readObject();
			in.close();
		} catch (Exception e) {
			lastContacts = new ArrayList<String>();
		}
		new Thread("ContactLoader") {
			@Override
			public void run() {
				// The query runs off the main thread; the provider is published and waiters are
				// woken in one block under contactLock, so a waiter cannot see the notify before
				// the field is set.
				ContactProvider provider = new ContactProvider(getContentResolver());
				synchronized (contactLock) {
					contactProvider = provider;
					contactLock.notifyAll();
				}
			}
		}.start();
		SharedPreferences prefs = getSharedPreferences("MobileDialer", 0);
		SIPProvider.Config config = SIPProvider.getConfig();
		// The config is written before the SIPProvider is built and started, because start reads
		// the switch address and ports from it.
		config.SWITCH_IP = prefs.getString("switchip", getString(R.string.switch_ip));
		config.SWITCH_PORT = Integer.parseInt(prefs.getString("switchport", getString(R.string.switch_port)));
		config.TLS_PORT = Integer.parseInt(prefs.getString("tlsport", getString(R.string.tls_port)));
		userName = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		sipProvider = new SIPProvider(this, userName, password);
		LocalBroadcastManager.getInstance(this).registerReceiver(guiReceiver,
				new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
		// the dialpad opens the dialog of what is missing: 12 network, 3 operator code, 13 credentials
		NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// The checks run in order and the first missing item wins: with no network the value is 12
		// even if credentials are also empty, and a connected phone with an operator code but no
		// password gets 13.
		int dialog = network == null || !network.isConnected() ? 12
				: prefs.getString("operatorcode", "").length() == 0 ? 3
				: userName.length() == 0 || password.length() == 0 ? 13 : 0;
		// The provider starts only when nothing is missing; an I/O failure there is logged and the
		// service keeps running unregistered.
		if (dialog == 0) {
			try {
				sipProvider.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			broadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter").putExtra("dialog", dialog));
		}
		// Sent in both cases, so the screens show the current registration and balance from the
		// start.
		updateScreens();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(guiReceiver);
		// Stops the provider's threads and sockets; if start never ran, only its flags are cleared
		// and its send executor is shut down.
		sipProvider.shutdown();
		super.onDestroy();
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void sendMessageIntent(String key, String value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
		intent.putExtra(key, value);
		broadcast(intent);
	}

	/** Pushes registration, balance, operator code and websites to the dialpad and the chat screens. */
	final void updateScreens() {
		// Empty until a REGISTERED message brings a balance; the balance label is added only when
		// there is one.
		String balanceText = SIPProvider.balance.length() > 0
				? getString(R.string.balance_colon) + SIPProvider.balance + " " + SIPProvider.currency : "";
		String registration = getString(SIPProvider.registered ? R.string.registered : R.string.registering);
		Intent dialpad = new Intent("com.elvalio.dialer.dialpad_intent_filter");
		dialpad.putExtra("balance", balanceText);
		dialpad.putExtra("registered", SIPProvider.registered);
		dialpad.putExtra("registrationtext", registration);
		dialpad.putExtra("statustext", registration);
		dialpad.putExtra("callenabled", SIPProvider.registered);
		dialpad.putExtra("operatortext", getSharedPreferences("MobileDialer", 0).getString("operatorcode", ""));
		dialpad.putExtra("websites", !SIPProvider.getStunInfo().operatorWebsite.isEmpty());
		broadcast(dialpad);
		sendMessageIntent("com.elvalio.itelmobiledialer.message.update_balance", balanceText);
		Intent image = new Intent("com.elvalio.itelmobiledialer.messageintent");
		image.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", SIPProvider.registered);
		broadcast(image);
	}

	public void showMessage(final String message) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(DialerService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void showRate(String rate) {
		Intent dialpad = new Intent("com.elvalio.dialer.dialpad_intent_filter");
		dialpad.putExtra("rate", rate);
		broadcast(dialpad);
	}

	public void onPresence(String number, int status, String note) {
		sipProvider.database.setPresence(number, status, note);
		// The database always gets the presence; the chat screen is told only when it shows that
		// number.
		if (number.equals(SendMessageActivity.currentNumber)) {
			Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
			intent.putExtra("status_changed", status);
			broadcast(intent);
		}
	}

	public void onCallAnswer(String number, int status) {
		// Answers for any number other than the call placed last are dropped; posting lets
		// DialerRunnable refresh the dialpad on the main thread.
		if (callController != null && callController.number.equals(number)) {
			callController.status = status;
			controller.post();
		}
	}

	/** A group as the switch sends it: all its members, this user among them unless removed. */
	public void onGroupUpdate(String groupId, String name, String[] members) {
		ContactDatabase db = sipProvider.database;
		List<String> others = new ArrayList<String>(Arrays.asList(members));
		// remove drops one copy of this user and returns false when the user is absent. That case
		// means this user has left, so the group is marked left and no members are saved.
		if (!others.remove(userName)) {
			db.setGroupMembership(groupId, false);
			sendMessageIntent("group_left", groupId);
		} else {
			// Read before saveGroup: a membership flag of 0 before this update means the user was
			// not in the group, so screens get group_joined instead of update_group_info.
			boolean joined = db.getGroupMembershipFlag(groupId) == 0;
			// The owner flag is kept as stored, so an update from the switch does not change who
			// owns the group.
			db.saveGroup(groupId, name, others.toArray(new String[others.size()]), db.getGroupOwnerFlag(groupId) == 1);
			sendMessageIntent(joined ? "group_joined" : "update_group_info", groupId);
		}
	}

	/** Sends the group with its stored members and this user. */
	private void sendGroup(String groupId) {
		ContactDatabase db = sipProvider.database;
		List<String> members = new ArrayList<String>(Arrays.asList(db.getGroupMembers(groupId)));
		// Stored members exclude this user, as onGroupUpdate saves them, so the user is added back
		// before sending.
		members.add(userName);
		sipProvider.sendGroup(groupId, db.getGroupName(groupId), members.toArray(new String[members.size()]));
	}

	final void handleGuiIntent(Intent intent) {
		ContactDatabase db = sipProvider.database;
		String[] args;
		// Only the first extra found is handled, in this order; each args array holds the target
		// first and the text or list second.
		if ((args = intent.getStringArrayExtra("outgoingmessage")) != null) {
			// The database id of the new outgoing message travels as MESSAGE_ID, so the switch's
			// CHAT_REPORT can update that row's delivery status.
			sipProvider.sendChat(args[0], null, args[1], db.insertMessage(args[0], null, args[1], 0, -1));
		} else if ((args = intent.getStringArrayExtra("outgoinggroupmessage")) != null) {
			sipProvider.sendChat(null, args[0], args[1], db.insertMessage(userName, args[0], args[1], 0, -1));
		} else if ((args = intent.getStringArrayExtra("creategroup")) != null) {
			// The id joins the user name and the current time in milliseconds, so one user's
			// groups differ unless two are made in the same millisecond.
			String groupId = userName + "-" + System.currentTimeMillis();
			// args[0] holds the members separated by ";" and args[1] the name; this user is saved
			// as owner.
			db.saveGroup(groupId, args[1], args[0].split(";"), true);
			sendGroup(groupId);
			sendMessageIntent("com.elvalio.itelmobiledialer.message.group_created", groupId);
		} else if ((args = intent.getStringArrayExtra("addgroupmember")) != null) {
			db.addGroupMembers(args[0], args[1].split(";"));
			sendGroup(args[0]);
			sendMessageIntent("update_group_members", args[0]);
		} else if ((args = intent.getStringArrayExtra("removegroupmember")) != null) {
			db.removeGroupMembers(args[0], args[1].split(";"));
			sendGroup(args[0]);
			sendMessageIntent("update_group_members", args[0]);
		} else if ((args = intent.getStringArrayExtra("changegroupname")) != null) {
			db.renameGroup(args[0], args[1]);
			sendGroup(args[0]);
			sendMessageIntent("update_group_name", args[0]);
		} else if (intent.hasExtra("leavegroup")) {
			String groupId = intent.getStringExtra("leavegroup");
			db.setGroupMembership(groupId, false);
			// Unlike sendGroup, this user is not added, so the list sent leaves the user out, the
			// same rule onGroupUpdate uses to detect leaving.
			sipProvider.sendGroup(groupId, db.getGroupName(groupId), db.getGroupMembers(groupId));
			sendMessageIntent("update_group_info", groupId);
		} else if (intent.hasExtra("startcall")) {
			// Replaces the call placed earlier, so later answers for that earlier number are
			// ignored; the post shows calling at once because a new controller's status is 0.
			callController = new CallController(intent.getStringExtra("startcall"));
			sipProvider.sendCall(callController.number, intent.getIntExtra("scheme", 0));
			controller.post();
		} else if (intent.hasExtra("getrate")) {
			sipProvider.requestRate(intent.getStringExtra("getrate"));
		}
	}
}
