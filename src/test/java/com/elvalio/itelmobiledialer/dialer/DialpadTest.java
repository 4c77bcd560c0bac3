/*
 * Drives the dialpad screen inside RootActivity under Robolectric, with the main looper paused.
 * Every helper that clicks, presses a key or taps a dialog button then idles the looper, so the
 * work the click posts runs before the assertions. Call requests are captured by a local broadcast
 * receiver on the dialer GUI action. The tests that talk to a switch start a SwitchStubProcess and
 * a DialerService built by runService, and they poll with SwitchStubProcess.await until the
 * expected state shows. The @After method destroys whichever service and stub the test created.
 */
package com.elvalio.itelmobiledialer.dialer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.service.AccountAuthenticatorService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SwitchStubProcess;
import com.elvalio.itelmobiledialer.signalling.transport.SignallingSolution;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class DialpadTest {
	ActivityController<RootActivity> started;
	RootActivity root;
	ITelMobileDialerGUI pad;
	/**
	 * Only intents carrying a "startcall" extra are kept, so its size counts the call requests
	 * sent.
	 */
	final List<Intent> sent = new ArrayList<Intent>();
	/**
	 * Null unless the test starts a switch stub; stop() closes it.
	 */
	SwitchStubProcess stub;
	/**
	 * Replaced by every runService call and destroyed in stop().
	 */
	ServiceController<DialerService> service;

	@Before
	public void start() {
		// Static provider state is set before the activity is built, so the screen starts with
		// balance "5", video off and no operator websites.
		SIPProvider.balance = "5";
		SIPProvider.getStunInfo().VIDEO = false;
		SIPProvider.getStunInfo().operatorWebsite.clear();
		started = Robolectric.buildActivity(RootActivity.class).setup();
		root = started.get();
		// RootActivity hosts its tabs as embedded activities, and the dialpad is the current one
		// after setup.
		pad = (ITelMobileDialerGUI) root.getLocalActivityManager().getCurrentActivity();
		LocalBroadcastManager.getInstance(root).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				// Other broadcasts on the same action carry no "startcall" extra and are ignored.
				if (i.hasExtra("startcall"))
					sent.add(i);
			}
		}, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
	}

	@After
	public void stop() {
		if (service != null)
			service.destroy();
		if (stub != null)
			stub.close();
	}

	void click(int id) {
		pad.findViewById(id).performClick();
		idle();
	}

	void key(int code) {
		// Only an ACTION_DOWN event is sent, with no matching key-up.
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	ShadowActivity sh() {
		return shadowOf((Activity) root);
	}

	Intent lastCall() {
		// Throws if no call request has been captured yet.
		return sent.get(sent.size() - 1);
	}

	// The service RootActivity (re)starts, run as the host would
	void runService() {
		// The previous instance is destroyed first, so only one service is alive; create() runs
		// only onCreate.
		if (service != null)
			service.destroy();
		// The service is built with buildService rather than taken from the started intent,
		// because Robolectric only records startService calls and does not run them.
		service = Robolectric.buildService(DialerService.class).create();
		idle();
	}

	@Test
	public void keysInsertAtTheCursorUpTo22CharactersWithTheirTones() {
		click(R.id.button_1);
		click(R.id.button_2);
		pad.numberView.setSelection(1);
		// With "12" typed and the cursor at 1, the star goes between the digits and gives "1*2".
		click(R.id.button_star);
		assertEquals("1*2", text(pad, R.id.number));
		pad.numberView.selectAll();
		// The selection covers all the text, so the key replaces it: "5", then "57#" after the
		// hardware keys.
		click(R.id.button_5);
		key(KeyEvent.KEYCODE_7);
		key(KeyEvent.KEYCODE_POUND);
		assertEquals("57#", text(pad, R.id.number));
		click(R.id.delete);
		// The delete button and the DEL key each remove one character, from "57#" down to "5".
		key(KeyEvent.KEYCODE_DEL);
		assertEquals("5", text(pad, R.id.number));
		pad.findViewById(R.id.delete).performLongClick();
		assertEquals("", text(pad, R.id.number));
		List<Integer> tones = new ArrayList<Integer>();
		for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones())
			tones.add(t.type());
		// These are ToneGenerator DTMF tone types, where 10 is the star and 11 the pound; button
		// clicks and hardware keys both play tones, and the deletes play none.
		assertEquals(Arrays.asList(1, 2, 10, 5, 7, 11), tones);
		for (int i = 0; i < 23; i++)
			click(R.id.button_9);
		key(KeyEvent.KEYCODE_9);
		// 24 presses of 9 still leave 22 characters, so input past the limit is dropped.
		assertEquals(22, text(pad, R.id.number).length());
	}

	@Test
	public void callingReachesTheSwitchAndKeepsTheLastNumber() throws Exception {
		SignallingSolution.setMode(0);
		stub = new SwitchStubProcess("--user", "111:pw:5:USD");
		stub.configure(root, "111", "pw");
		runService();
		// Calls wait until the service reports registration with the stub switch.
		assertTrue(SwitchStubProcess.await(() -> SIPProvider.registered));
		click(R.id.button_4);
		click(R.id.button_2);
		click(R.id.call);
		assertEquals(1, lastCall().getIntExtra("scheme", 0));
		String answer = root.getString(R.string.call_failed, "42");
		// The stub switch rejects the call, and the status shows the call_failed text with the
		// dialled number.
		assertTrue(SwitchStubProcess.await(() -> text(pad, R.id.status).equals(answer)));
		assertEquals("42", ContactDatabase.getInstance(root).getLastNumber());
		assertEquals("", text(pad, R.id.number));
		key(KeyEvent.KEYCODE_CALL);
		// With the field empty, the CALL key refills it with the stored last number.
		assertEquals("42", text(pad, R.id.number));
		pad.setNumber("12345678901234567890123");
		click(R.id.call);
		// A 23-character number is over the 22 limit, so pressing call sends nothing and the count
		// stays at 1.
		assertEquals(1, sent.size());
		// With this preference set, each call first shows a dialog: the negative button sends
		// scheme 2 and the positive button sends scheme 1.
		pad.preferences.edit().putInt("alwaysask", R.id.always_ask_yes).commit();
		pad.setNumber("42");
		click(R.id.call);
		press(BUTTON_NEGATIVE);
		assertEquals(2, lastCall().getIntExtra("scheme", 0));
		pad.setNumber("43");
		click(R.id.call);
		press(BUTTON_POSITIVE);
		assertEquals(1, lastCall().getIntExtra("scheme", 0));
		assertEquals("43", lastCall().getStringExtra("startcall"));
		key(KeyEvent.KEYCODE_ENDCALL);
		// The END CALL key moves the task to the back instead of finishing it.
		assertTrue(sh().isTaskMovedToBack());
	}

	/**
	 * Indexed by the contact id that pick() puts in the URI: contact 1 has one number, contact 2
	 * has two, contact 3 has none, and index 0 is unused.
	 */
	static final String[][] PHONES = { {}, { "+1 (555) 010" }, { "111", "22-2" }, {} };

	/**
	 * Stands in for the contacts provider. A query without selection args returns one row of the
	 * URI's last segment and the name "Ann"; a query with args reads args[0] as a contact id and
	 * returns one row per number in PHONES. The write methods do nothing.
	 */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// The cursor's columns are the caller's projection, so each row must have as many
			// values as the projection has columns.
			MatrixCursor c = new MatrixCursor(p);
			if (a == null)
				c.addRow(new Object[] { u.getLastPathSegment(), "Ann" });
			else
				for (String n : PHONES[Integer.parseInt(a[0])])
					c.addRow(new Object[] { n });
			return c;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	void pick(int contact) {
		// Simulates the contact picker returning the chosen contact's URI for request code 0.
		pad.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
		idle();
	}

	@Test
	public void addContactOpensTheEditorAndPickedNumbersAreSet() {
		pad.setNumber("42");
		click(R.id.add_contact);
		Intent add = sh().getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals("42", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		SIPProvider.getStunInfo().VIDEO = true;
		click(R.id.add_contact);
		// With video enabled, add_contact sends a call request with scheme 15 instead of opening
		// the contact editor.
		assertEquals(15, lastCall().getIntExtra("scheme", 0));

		// The stub is registered under the contacts authority, so the dialpad's lookups reach it.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
		pick(1);
		// Only the digits of "+1 (555) 010" are kept.
		assertEquals("1555010", text(pad, R.id.number));
		pick(2);
		// A contact with two numbers brings up a chooser titled with the contact's name, and item
		// 1 "22-2" becomes "222".
		assertEquals("Ann", shadowOf(dialog()).getTitle());
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("222", text(pad, R.id.number));
		pick(3);
		assertEquals(root.getString(R.string.no_number_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void statusReachesTheScreenFromTheService() {
		pad.setNumber("42");
		SIPProvider.getStunInfo().operatorWebsite.add("a.example");
		// This is the status broadcast the service sends: each extra fills one view on the root or
		// the dialpad.
		LocalBroadcastManager.getInstance(root).sendBroadcast(
				new Intent("com.elvalio.dialer.dialpad_intent_filter").putExtra("balance", "Balance: 5 USD")
						.putExtra("registrationtext", "Registered").putExtra("registered", true)
						.putExtra("statustext", "Online").putExtra("operatortext", "Op")
						.putExtra("callenabled", false).putExtra("rate", "2").putExtra("websites", true));
		idle();
		assertEquals("Balance: 5 USD", text(root, R.id.root_status));
		assertEquals(R.drawable.active, shadowOf(((ImageView) root.findViewById(R.id.root_registration))
				.getDrawable()).getCreatedFromResId());
		assertEquals("Online", text(pad, R.id.status));
		assertEquals("Op", text(pad, R.id.operator));
		assertEquals(false, pad.findViewById(R.id.call).isEnabled());
		assertEquals("2", text(pad, R.id.rate));
		// The expected 2:30 is the balance of 5 set in start() divided by the rate of 2, which is
		// 2.5 minutes.
		assertEquals("2:30 min", text(pad, R.id.duration));
		assertEquals("a.example", text(pad, R.id.website));
		SIPProvider.getStunInfo().operatorWebsite.add("b.example");
		pad.showWebsites();
		idle();
		// Adding a second site does not change the shown one right away; it appears only after the
		// looper is advanced by five seconds.
		assertEquals("a.example", text(pad, R.id.website));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("b.example", text(pad, R.id.website));
	}

	@Test
	public void aFirstStartAsksForTheOperatorCodeAndTheAccount() throws Exception {
		stub = new SwitchStubProcess("--user", "demo:demo:7:USD");
		// The stub's ports are stored in the preferences, because this test needs the first-start
		// flow and does not call configure.
		pad.preferences.edit().putString("switchport", "" + stub.port).putString("tlsport", "" + stub.tlsPort).commit();
		runService();
		((EditText) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0)).setText("77");
		press(BUTTON_POSITIVE);
		// Accepting the code stops the service; the test starts it again to reach the next step.
		assertNotNull(sh().getNextStoppedService());
		runService();
		assertEquals("77", text(pad, R.id.operator));
		assertEquals(root.getString(R.string.empty_credential_title), shadowOf(dialog()).getTitle());
		press(BUTTON_POSITIVE);
		// Accepting the empty-credential dialog starts an activity for result with request code 1.
		assertEquals(1, sh().getNextStartedActivityForResult().requestCode);
		final List<Bundle> answers = new ArrayList<Bundle>();
		final List<Integer> errors = new ArrayList<Integer>();
		shadowOf(root.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		// Binds the authenticator service, wraps its binder with
		// IAccountAuthenticator.Stub.asInterface and calls addAccount. The callbacks collect
		// result bundles and error codes.
		IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(AccountAuthenticatorService.class)
				.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)))
				.addAccount(new IAccountAuthenticatorResponse.Stub() {
					public void onResult(Bundle b) {
						answers.add(b);
					}

					public void onRequestContinued() {
					}

					public void onError(int code, String message) {
						errors.add(code);
					}
				}, root.getPackageName(), null, null, new Bundle());
		// The first result carries the login intent, and the test builds two RootActivity
		// instances from it.
		Intent loginIntent = answers.get(0).getParcelable(AccountManager.KEY_INTENT);
		RootActivity cancelled = Robolectric.buildActivity(RootActivity.class, loginIntent).setup().get();
		// Backing out of the login dialog reports ERROR_CODE_CANCELED, finishes that activity and
		// saves no username.
		ShadowDialog.getLatestDialog().onBackPressed();
		idle();
		assertEquals(Arrays.asList(AccountManager.ERROR_CODE_CANCELED), errors);
		assertTrue(cancelled.isFinishing());
		assertEquals("", pad.preferences.getString("username", ""));
		RootActivity login = Robolectric.buildActivity(RootActivity.class, loginIntent).setup().get();
		Dialog form = ShadowDialog.getLatestDialog();
		form.findViewById(R.id.login).performClick();
		// Logging in with empty fields only shows a toast.
		assertEquals(root.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.login_username)).setText("demo");
		((EditText) form.findViewById(R.id.login_password)).setText("demo");
		form.findViewById(R.id.login).performClick();
		assertEquals("demo", answers.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));
		assertTrue(login.isFinishing());
		// An activity started for login shows no tabs.
		assertEquals(0, login.getTabHost().getTabWidget().getTabCount());
		// A pause and resume of the root stops the service so it can restart with the new account.
		started.pause().resume();
		assertNotNull(sh().getNextStoppedService());
		runService();
		assertTrue(SwitchStubProcess.await(() -> text(pad, R.id.status).equals(root.getString(R.string.registered))));
		assertEquals(root.getString(R.string.balance_colon) + "7 USD", text(root, R.id.root_status));
	}

	@Test
	public void dialogButtonsDoWhatTheyAreNamedFor() throws Exception {
		stub = new SwitchStubProcess("--user", "demo:demo:7:USD");
		stub.configure(root, "demo", "demo");
		ConnectivityManager connectivity = root.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The real network info is saved first so it can be restored; with no active network, the
		// service shows a dialog.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		runService();
		press(BUTTON_POSITIVE);
		// That dialog's positive button opens the wireless settings.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, sh().getNextStartedActivity().getAction());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		started.pause().resume();
		assertNotNull(sh().getNextStoppedService());
		runService();
		assertTrue(SwitchStubProcess.await(() -> text(pad, R.id.status).equals(root.getString(R.string.registered))));
		key(KeyEvent.KEYCODE_BACK);
		// BACK brings up a confirmation, and accepting it finishes the root and stops the service.
		press(BUTTON_POSITIVE);
		assertTrue(root.isFinishing());
		assertNotNull(sh().getNextStoppedService());
	}

	@Test
	public void refusingExitsTheApp() {
		pad.showDialog(12);
		press(BUTTON_NEGATIVE);
		// A cancelled result for request code 1, the credential request, brings up another dialog
		// that is refused as well.
		pad.onActivityResult(1, Activity.RESULT_CANCELED, null);
		press(BUTTON_NEGATIVE);
		pad.showDialog(13);
		dialog().cancel();
		pad.showDialog(3);
		dialog().cancel();
		idle();
		for (int i = 0; i < 4; i++)
			assertNotNull(sh().getNextStoppedService());
		assertTrue(root.isFinishing());
	}
}
