package com.elvalio.itelmobiledialer.dialer;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.service.ConnectionService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

/**
 * The app's start screen: the dialpad, messages and money-transfer screens as tabs, with the
 * balance and registration state above them. It starts DialerService and talks to it through the
 * dialer GUI broadcast. The account authenticator opens it too (action "LOGIN"): then it only
 * asks for the user name and password.
 */
public class RootActivity extends TabActivity implements View.OnClickListener, DialogInterface.OnCancelListener {
	private TextView statusView;
	private ImageView registrationView;
	private Dialog loginDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ("LOGIN".equals(getIntent().getAction())) {
			loginDialog = new Dialog(this);
			loginDialog.setTitle(R.string.login_title);
			loginDialog.setContentView(R.layout.login);
			loginDialog.findViewById(R.id.login).setOnClickListener(this);
			loginDialog.setOnCancelListener(this);
			loginDialog.show();
			return;
		}
		setContentView(R.layout.root);
		statusView = (TextView) findViewById(R.id.root_status);
		registrationView = (ImageView) findViewById(R.id.root_registration);
		startService(new Intent(this, DialerService.class));
		Intent connectionIntent = new Intent(this, ConnectionService.class);
		connectionIntent.putExtra(ConnectionService.INTERVAL_KEY, 30);
		connectionIntent.putExtra(ConnectionService.URL_PING_KEY, getString(R.string.url_ping));
		connectionIntent.putExtra(ConnectionService.ACTIVITY_NAME_KEY, getClass().getName());
		startService(connectionIntent);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("dialpad").setIndicator(getString(R.string.tab_dialpad))
				.setContent(new Intent(this, ITelMobileDialerGUI.class)));
		tabHost.addTab(tabHost.newTabSpec("messages").setIndicator(getString(R.string.tab_messages))
				.setContent(new Intent(this, IMSFragmentActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("money").setIndicator(getString(R.string.tab_money))
				.setContent(new Intent(this, MoneyTransferActivity.class)));
	}

	// The login form's button: stores the account and answers the account manager
	public void onClick(View v) {
		String username = ((TextView) loginDialog.findViewById(R.id.login_username)).getText().toString();
		String password = ((TextView) loginDialog.findViewById(R.id.login_password)).getText().toString();
		if (username.length() == 0 || password.length() == 0) {
			showMessage(getString(R.string.login_empty));
			return;
		}
		getSharedPreferences("MobileDialer", 0).edit().putString("username", username)
				.putString("password", password).commit();
		Bundle account = new Bundle();
		account.putString(AccountManager.KEY_ACCOUNT_NAME, username);
		account.putString(AccountManager.KEY_ACCOUNT_TYPE, getPackageName());
		((AccountAuthenticatorResponse) getIntent().getParcelableExtra(
				AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)).onResult(account);
		loginDialog.dismiss();
		finish();
	}

	// Back on the login form: the account manager is told the user cancelled
	public void onCancel(DialogInterface dialog) {
		((AccountAuthenticatorResponse) getIntent().getParcelableExtra(
				AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)).onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
		finish();
	}

	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	// Stores the number as the last dialed one and hands it to DialerService
	public void placeCall(String number, int scheme) {
		ContactDatabase.getInstance(this).saveLastNumber(number);
		Intent call = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		call.putExtra("startcall", number);
		call.putExtra("scheme", scheme);
		LocalBroadcastManager.getInstance(this).sendBroadcast(call);
	}

	// DialerService reads the account again when it starts
	public void reloadAccount() {
		stopService(new Intent(this, DialerService.class));
		startService(new Intent(this, DialerService.class));
	}

	public void updateStatus(String status) {
		statusView.setText(status);
	}

	public void exitApplication() {
		stopService(new Intent(this, DialerService.class));
		stopService(new Intent(this, ConnectionService.class));
		finish();
	}

	// END CALL outside a call sends the app to the background
	public void onEndCallKey() {
		moveTaskToBack(true);
	}

	public void setRegistered(boolean registered) {
		registrationView.setImageResource(registered ? R.drawable.active : R.drawable.inactive);
	}

	// The operator code entered in dialog 3
	public String getOperatorText() {
		return getSharedPreferences("MobileDialer", 0).getString("operatorcode", "");
	}
}
