/*
 * Exposes an account authenticator to the platform account manager. A bind carrying the
 * authenticator action gets the binder of one authenticator, which is shared by all instances of
 * the service and made on the first such bind; any other action gets null. Adding an account hands
 * back an intent to RootActivity with action LOGIN, and every other authenticator operation
 * returns null.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

public class AccountAuthenticatorService extends Service
{
  /**
   * Static, so it lives as long as the process and later binds reuse it instead of building a new
   * one.
   */
  private static LoginAccountAuthenticator authenticator;
  
  public IBinder onBind(Intent intent)
  {
    if (intent.getAction().equals("android.accounts.AccountAuthenticator"))
    {
      if (authenticator == null) {
        authenticator = new LoginAccountAuthenticator(this);
      }
      return authenticator.getIBinder();
    }
    return null;
  }
  
  private static final class LoginAccountAuthenticator
    extends AbstractAccountAuthenticator
  {
    private Context context;
    
    public LoginAccountAuthenticator(Context context)
    {
      super(context);
      this.context = context;
    }
    
    /**
     * Creates no account itself: the account manager reads the intent stored under the "intent"
     * key (KEY_INTENT) and starts it, and the activity receives the caller's response object as an
     * extra.
     */
    public final Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
    {
      Bundle result = new Bundle();
      Intent loginIntent = new Intent(this.context, RootActivity.class);
      loginIntent.setAction("LOGIN");
      loginIntent.putExtra("accountAuthenticatorResponse", response);
      result.putParcelable("intent", loginIntent);
      return result;
    }
    
    public final Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
    {
      return null;
    }
    
    public final Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
    {
      return null;
    }
    
    public final Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
    {
      return null;
    }
    
    public final String getAuthTokenLabel(String authTokenType)
    {
      return null;
    }
    
    public final Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
    {
      return null;
    }
    
    public final Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
    {
      return null;
    }
  }
}
