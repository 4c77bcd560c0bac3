/*
 * Runs the dialer screen as a child activity of a RootActivity: digits typed on the on-screen
 * keypad or a hardware keyboard play a tone and are inserted at the cursor of the NumberView.
 * Placing calls, reloading the account, status text and exit are all handed to the parent through
 * getParent() casts, so the screen only works when hosted by RootActivity. Dialogs are identified
 * by integer ids and built in onCreateDialog, and results from started activities feed numbers
 * back into the field. Balance, registration and rate text come from static SIPProvider fields.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.customview.DynamicTextView;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.customview.ViewStyler;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.itelmobiledialer.util.ContactNumberReader;
import com.elvalio.itelmobiledialer.util.ToneGenerator;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import java.util.List;

public class ITelMobileDialerGUI extends FragmentActivity implements
		View.OnLongClickListener {

	/**
	 * The setters check these for null, so text set before onCreate binds the views is only kept
	 * in the fields.
	 */
	private DynamicTextView operatorView, statusView;
	private StringBuilder displayBuffer;
	public NumberView numberView;
	private View callButton;
	public SharedPreferences preferences;
	public Handler handler;
	ToneGenerator tonePlayer;
	private String operatorText, registrationText, statusText;
	/**
	 * Static, so the formatted balance outlives this activity instance, and both setBalance and
	 * setRegistrationText push it to the parent's status.
	 */
	public static String balanceText;

	private BroadcastReceiver dialpadReceiver = new DialpadReceiver(this);

	public static boolean dialerEnabled = true;

	String lastNumber;
	/**
	 * Filled from a picked contact: element 0 is used as the dialog title and the rest are
	 * numbers, which is why a count below 2 means no number.
	 */
	List<String> foundNumbers;
	/**
	 * reregisterPending is consumed once in onResume; exiting is raised by exitDialer.
	 */
	boolean exiting, reregisterPending = false;
	TextView rateView, durationView;
	DynamicTextView websiteView;

	void showMessage(String message) {
		((RootActivity) getParent()).showMessage(message);
	}

	/**
	 * Checks run in order: more than 22 characters shows an error, an empty field is refilled with
	 * the last number without dialing, and the alwaysask preference (stored as a radio-button id)
	 * opens routing dialog 14 instead of calling directly. Only when all three pass does placeCall
	 * get the number and scheme.
	 */
	final void dialNumber(String numberScheme, int scheme) {
		if (numberScheme.length() > 22) {
			setRegistrationText(getString(R.string.dialed_number_too_long));
		} else if (numberScheme.length() == 0) {
			// An empty number brings back the last dialed one
			String last = ContactDatabase.getInstance(this).getLastNumber();
			// A stored number that is also empty leaves the field unchanged, so the user must
			// press call again after a refill.
			if (last.length() != 0) {
				setNumber(last);
			}

		} else if (preferences.getInt("alwaysask", R.id.always_ask_no) == R.id.always_ask_yes) {
			this.showDialog(14);
		} else {
			placeCall(numberScheme, scheme);
		}
	}

	/**
	 * The field is cleared after handing the call to the parent, so the next press of call with an
	 * empty field restores the last number.
	 */
	final void placeCall(String numberScheme, int scheme) {
		((RootActivity) getParent()).placeCall(numberScheme, scheme);
		setNumber("");
	}

	private void playTone(int tone) {
		tonePlayer.play(tone);
	}

	/**
	 * Each key plays tone index 0 to 9, 10 for star or 11 for hash, replaces a whole-text
	 * selection, then inserts at the cursor; focus returns to the number field after every button.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.call:
			dialNumber(getNumber(), 1);
			break;

		case R.id.button_0:
			playTone(0);
			clearIfAllSelected();
			insertDigit("0");
			break;
		case R.id.button_1:
			playTone(1);
			clearIfAllSelected();
			insertDigit("1");
			break;
		case R.id.button_2:
			playTone(2);
			clearIfAllSelected();
			insertDigit("2");
			break;
		case R.id.button_3:
			playTone(3);
			clearIfAllSelected();
			insertDigit("3");
			break;
		case R.id.button_4:
			playTone(4);
			clearIfAllSelected();
			insertDigit("4");
			break;
		case R.id.button_5:
			playTone(5);
			clearIfAllSelected();
			insertDigit("5");
			break;
		case R.id.button_6:
			playTone(6);
			clearIfAllSelected();
			insertDigit("6");
			break;
		case R.id.button_7:
			playTone(7);
			clearIfAllSelected();
			insertDigit("7");
			break;
		case R.id.button_8:
			playTone(8);
			clearIfAllSelected();
			insertDigit("8");
			break;
		case R.id.button_9:
			playTone(9);
			clearIfAllSelected();
			insertDigit("9");
			break;
		case R.id.button_star:
			playTone(10);
			clearIfAllSelected();
			insertDigit("*");
			break;
		case R.id.button_hash:
			playTone(11);
			clearIfAllSelected();
			insertDigit("#");
			break;
		case R.id.add_contact:
			// When the STUN info has VIDEO set, this button dials with scheme 15 through the same
			// checks as the call button; otherwise it opens a contact editor prefilled with the
			// number.
			StunInfo si = SIPProvider.getStunInfo();
			if (si.VIDEO) {
				dialNumber(getNumber(), 15);
			} else {
				Intent add = null;
				String key = null;
				// ECLAIR_MR1 is API 7; newer platforms use ContactsContract with its phone extra,
				// older ones the legacy People URI with a "number" extra.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					add = new Intent(Intent.ACTION_INSERT_OR_EDIT);
					add.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
					key = Intents.Insert.PHONE;
				} else {
					add = new Intent(Intent.ACTION_INSERT);
					add.setData(Contacts.People.CONTENT_URI);
					key = "number";
				}
				add.putExtra(key, getNumber());
				startActivity(add);
			}
			break;
		case R.id.delete:
			deleteDigit();
			break;
		}
		numberView.requestFocus();
	}

	// Inserts at the cursor while the number is shorter than 22 characters
	private synchronized void insertDigit(String t) {
		NumberView nv = numberView;
		String digits = nv.getText().toString();
		int length = digits.length();
		int start = nv.getSelectionStart();
		if (22 > length) {
			if (start < length) {
				StringBuffer sb = new StringBuffer(digits);
				sb.insert(start, t);
				nv.setText(sb);
				nv.setSelection(start + 1);
			} else if (start == length) {
				nv.append(t);
			}
		}
	}

	final synchronized void reloadAccount() {
		((RootActivity) getParent()).reloadAccount();
	}

	private void updateStatus(String prepend) {
		((RootActivity) getParent()).updateStatus(prepend);
	}

	/**
	 * Request 0 is a contact pick, 2 returns a number extra, 15 exits, and a cancelled request 1
	 * with an empty username or password opens the credential dialog 13.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				Uri uri = data.getData();
				foundNumbers = ContactNumberReader.getInstance().readNumbers(this, uri);
				int count = foundNumbers.size();
				if (count < 2) {
					Toast.makeText(this, R.string.no_number_found,
							Toast.LENGTH_LONG).show();
				} else if (count == 2) {
					// With exactly one number (count 2 including the title), non-digits are
					// stripped, e.g. "+1 (555) 01" becomes "155501".
					setNumber(foundNumbers.get(1).replaceAll("\\D", ""));
				} else {
					// Removing first forces onCreateDialog to rebuild dialog 4 from the new list
					// instead of reusing the cached one.
					removeDialog(4);
					showDialog(4);
				}
				break;
			case 1:
				break;
			case 2:
				Object obj = data.getExtras().get("number");
				if (obj != null) {
					String number = obj.toString();
					setNumber(number);
				}
				break;
			case 15:
				exitDialer();
				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case 1:
				String username = preferences.getString("username", "");
				String password = preferences.getString("password", "");
				if (username.length() == 0 || password.length() == 0) {
					showDialog(13);
				}
				break;
			}
		}
	}

	/**
	 * The flag is raised before the parent is told to exit, and this activity is then finished as
	 * well.
	 */
	final void exitDialer() {
		exiting = true;
		((RootActivity) getParent()).exitApplication();
		finish();
	}

	@Override
	public boolean onLongClick(View v) {
		setNumber("");
		return true;
	}

	private void clearIfAllSelected()
	{
		int length = numberView.getText().length();
		int start = numberView.getSelectionStart();
		int end = numberView.getSelectionEnd();
		// Only a non-empty selection covering the whole text counts, e.g. "555" selected from 0 to
		// 3 is cleared so the next digit replaces it.
		if (start == 0 && end == length && start != end)
			numberView.setText("");
	}

	private synchronized void deleteDigit() {
		numberView.deleteCharacter();
	}
	
	/**
	 * The cursor is placed at the end so later digits append.
	 */
	public final synchronized void setNumber(String num) {
		numberView.setText(num);
		numberView.setSelection(num.length());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 4:
			String title = foundNumbers.remove(0);
			dialog = new AlertDialog.Builder(this).setTitle(title)
					.setIcon(R.drawable.icon)
					.setItems(foundNumbers.toArray(new String[0]),
							new NumberChoiceListener(this)).create();
			break;
		case 3:
			AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
			builder3.setIcon(R.drawable.icon)
					.setTitle(R.string.operator_code);
			EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setHint(R.string.operator_code_hint);
			builder3.setPositiveButton(android.R.string.ok,
					new OperatorCodeListener(this, input))
					.setOnCancelListener(new OperatorCodeCancelListener(this));
			dialog = builder3.create();
			((AlertDialog) dialog).setView(input, 10, 10, 10, 10);
			break;
		case 7:
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
					.setMessage(R.string.exit_confirmation)
					.setTitle(R.string.exit_title)
					.setPositiveButton(R.string.yes_button, new ExitConfirmListener(this))
					.setNegativeButton(R.string.no_button, null).create();
			break;
		case 12:
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
					.setMessage(R.string.no_network_alert)
					.setTitle(R.string.no_network_title).setCancelable(false)
					.setPositiveButton(R.string.connect_button, new ConnectListener(this))
					.setNegativeButton(R.string.exit_button, new ExitListener(this)).create();
			break;
		case 13:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.empty_credential_title)
					.setIcon(R.drawable.icon).setMessage(R.string.empty_credential_alert)
					.setPositiveButton(R.string.yes_button, new YesListener(this))
					.setNegativeButton(R.string.no_button, new NoListener(this))
					.setOnCancelListener(new CredentialCancelListener(this)).create();
			break;
		case 14:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.call_routing_title).setIcon(R.drawable.icon)
					.setMessage(R.string.call_routing_message)
					.setPositiveButton(R.string.call_routing_voip, new VoipListener(this))
					.setNegativeButton(R.string.call_routing_callthrough, new CallthroughListener(this))
					.setOnCancelListener(new RoutingCancelListener(this)).create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key map turns a key code into its dialpad character, giving the same tone indexes as
		// the buttons; unlike onClick, a full selection is not cleared first.
		KeyCharacterMap kcm = KeyCharacterMap.load(event.getDeviceId());
		char digit = kcm.getNumber(keyCode);
		int toneIndex = -1;
		if (digit >= '0' && digit <= '9') {
			toneIndex = digit - '0';
		} else if (digit == '*') {
			toneIndex = 10;
		} else if (digit == '#') {
			toneIndex = 11;
		}
		if (toneIndex > -1) {
			playTone(toneIndex);
			insertDigit(Character.toString(digit));
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DEL) {
			deleteDigit();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_CALL) {
			dialNumber(getNumber(), 1);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
			((RootActivity) getParent()).onEndCallKey();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back asks for exit confirmation through dialog 7 instead of closing the screen.
			showDialog(7);
			return true;
		} else {
			// Unhandled keys return false so they are not consumed here.
			return false;
		}
	}

	public final void setBalance(String s) {
		balanceText = s;
		updateStatus(balanceText);
	}

	public final void setCallEnabled(boolean enabled) {
		callButton.setEnabled(enabled);
	}

	public final void setRegistrationText(String s) {
		registrationText = s;
		updateStatus(balanceText);
	}

	public final void setRegistered(boolean b) {
		((RootActivity) getParent()).setRegistered(b);
	}

	public final void setStatusText(String s) {
		statusText = s;
		if (statusView != null)
			statusView.setText(s);
	}

	public final void resetDisplay() {
		try {
			String balance = SIPProvider.balance;
			// Formats as the balance label, the balance, a space and the currency, or empty when
			// no balance is known.
			balanceText = (balance != null && balance.length() > 0 ? getString(R.string.balance_colon)
					+ SIPProvider.balance + " " + SIPProvider.currency : "");
			registrationText = (SIPProvider.registered ? getString(R.string.registered)
					: "");
			rateView.setText("");
			durationView.setText("");
			displayBuffer = new StringBuilder();
			numberView.setText("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setOperatorText(String s) {
		operatorText = s;
		if (operatorView != null)
			operatorView.setText(operatorText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Bound to the main looper so showRate and showWebsites can post view updates from any
		// thread.
		handler = new Handler(this.getMainLooper());
		tonePlayer = new ToneGenerator();
		ViewStyler.apply(this, getSupportLoaderManager());
		Thread.currentThread().setName("GUI Thread");
		// Preferences are loaded before any click can reach dialNumber, which reads them.
		preferences = getApplicationContext().getSharedPreferences(
				"MobileDialer", MODE_PRIVATE);
		LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		// The layout must be set before any findViewById below.
		setContentView(R.layout.main);
		findViewById(R.id.delete).setOnLongClickListener(this);
		Configuration conf = getResources().getConfiguration();
		if (conf.keyboard != Configuration.KEYBOARD_NOKEYS
				&& conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// A hardware keyboard in landscape hides the on-screen keypad.
			findViewById(R.id.keypad).setVisibility(View.GONE);
		}

		callButton = findViewById(R.id.call);
		operatorView = (DynamicTextView) findViewById(R.id.operator);
		statusView = (DynamicTextView) findViewById(R.id.status);
		numberView = (NumberView) findViewById(R.id.number);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			numberView
					.setCustomSelectionActionModeCallback(new NumberActionModeCallback(
							this));
		}
		numberView.addTextChangedListener(new NumberTextWatcher(this));
		websiteView = (DynamicTextView) findViewById(R.id.website);
		rateView = (TextView)findViewById(R.id.rate);
		durationView = (TextView)findViewById(R.id.duration);
		numberView.requestFocus();
		// Runs after the views are bound because it clears rateView, durationView and numberView,
		// and it sets registrationText used by the status line below.
		resetDisplay();
		setOperatorText(((RootActivity) getParent()).getOperatorText());
		showWebsites();
		setBalance(balanceText);
		setStatusText(registrationText);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
	}

	@Override
	protected void onPause() {
		 super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppForeground.onActivityResumed();
		// A pending reload runs once on resume and the flag is then cleared.
		if (reregisterPending) {
			reloadAccount();
			reregisterPending = false;
		}
		setRegistered(SIPProvider.registered);
		setStatusText(getString(SIPProvider.registered ? R.string.registered
				: R.string.registering));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public final synchronized String getNumber() {
		return numberView.getText().toString();
	}

	// Shows the rate and the talk time the balance allows at that rate
	public final void showRate(String rate)
	{
		if(rate.equalsIgnoreCase(getString(R.string.undefined)))
		{
			rateView.setText("");
			durationView.setText("");
		}
		else
		{
			// A balance or rate that fails to parse leaves both at zero, giving "0:00 min".
			float minutes = 0, seconds = 0;
			try
			{
				// Talk time is balance divided by rate, in minutes; the fraction times 60 gives
				// seconds, e.g. 5 / 0.4 = 12.5 gives 12 minutes 30 seconds, "12:30 min".
				float talkTime = Float.parseFloat(SIPProvider.balance)
						/ Float.parseFloat(rate);
				Log.i("Rate", "Balance: " + SIPProvider.balance + " Rate: " + rate
						+ " Duration: " + talkTime);
				int min = (int) talkTime;
				float sec = (talkTime - min) * 60;
				minutes = min;
				seconds = sec;
				Log.i("Rate", "Duration: " + talkTime + " Min: " + minutes
						+ " Sec: " + sec);
			} catch (NumberFormatException nfe)
			{
				// do nothing
			}
			// Seconds are truncated and below 10 get a leading zero, e.g. 3.1 minutes gives "3:06
			// min".
			String duration = (int) minutes + ":"
					+ (seconds < 10 ? "0" + (int) seconds : "" + (int) seconds)
					+ " min";
			Log.i("Rate", "Duration: " + duration);
			// Nothing is shown while the number field is empty; otherwise the rate and duration
			// are posted to the main thread.
			if (numberView.getText().length() == 0)
			{

			} else
			{

				handler.post(new WebsitePostTask(this, rate, duration));
			}
		}
	}
	
	Runnable websitePickerTask = new WebsitePickerTask(this);
	
	public final void showWebsites()
	{
		// One operator website is shown directly, several are handed to the picker task on the
		// main thread, and none leaves the view unchanged.
		StunInfo si = SIPProvider.getStunInfo();
		if (si.operatorWebsite.size() == 1) {
			if (websiteView != null)
				websiteView.setText(si.operatorWebsite.get(0));
		} else if (si.operatorWebsite.size() > 1) {
			handler.post(websitePickerTask);
		}
	}
}
