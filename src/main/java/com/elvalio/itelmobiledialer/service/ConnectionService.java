/*
 * Classifies the device's current network into the static networkType on a repeating timer. Each
 * tick reads the active network. Mobile data is sorted by operator and SIM names on the timer
 * thread. Wi-Fi starts an asynchronous HTTP lookup of the ping URL whose JSON "org" field names
 * the provider, and that result is written later on the main thread. Poll period, ping URL and
 * activity name come from the start intent, and each start replaces any running timer.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.HttpUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ConnectionService
  extends Service
{
  public static String TAG = "ConnectionService";
  public static String INTERVAL_KEY = "interval";
  public static String ACTIVITY_NAME_KEY = "activity_name";
  /**
   * Written from the timer thread and from the lookup's main-thread callback, hence volatile;
   * reads see OTHER_MOBILE_DATA until a check changes it.
   */
  public static volatile NetworkType networkType = NetworkType.OTHER_MOBILE_DATA;
  private static String ispName;
  private String activityName;
  int defaultPort = 80;
  Handler handler = null;
  private String lastNetwork = null;
  private int intervalSeconds = 30;
  private String pingUrl = null;
  private Timer pollTimer = null;
  private boolean running = false;
  private boolean stopRequested = false;
  TelephonyManager telephonyManager = null;
  
  public static String URL_PING_KEY = "url_ping";
  
  public static void onNetworkTypeChanged(){}
  
  public IBinder onBind(Intent intent)
  {
    return null;
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.handler = new Handler();
  }
  
  public void onDestroy()
  {
    this.pollTimer.cancel();
    super.onDestroy();
  }
  
  /**
   * A null intent leaves the earlier interval, URL and name in place. The first check runs at
   * once, then every intervalSeconds * 1000 ms, so 30 gives 30000. The period must be positive: 0,
   * a negative value, or more than 2147483 seconds (int overflow) makes schedule throw
   * IllegalArgumentException.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      this.intervalSeconds = intent.getIntExtra(INTERVAL_KEY, 30);
      this.pingUrl = intent.getStringExtra(URL_PING_KEY);
      this.activityName = intent.getStringExtra(ACTIVITY_NAME_KEY);
    }
    this.telephonyManager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
    // Cancelling the old timer first keeps repeated starts from stacking several polls.
    if (this.pollTimer != null)
    {
      this.pollTimer.cancel();
      this.pollTimer = null;
    }
    this.pollTimer = new Timer();
    this.pollTimer.schedule(new NetworkCheckTask(), 0L, this.intervalSeconds * 1000);
    return super.onStartCommand(intent, flags, startId);
  }
  
  final class IspLookupTask
    extends AsyncTask
  {
    protected final Object doInBackground(Object[] params)
    {
      // The single argument is the ping URL passed to execute; the fetch runs off the main thread.
      String url = ((String[])params)[0];
      return HttpUtil.getResponse(url);
    }
    
    protected final void onPostExecute(Object result)
    {
      String response = (String)result;
      super.onPostExecute(response);
      if (response != null) {
        try
        {
          JSONObject json = new JSONObject(response);
          // A missing "org" field, a body that isn't JSON, or a value with no space throws and
          // ends in the catch, which falls through to OTHER_WIFI. With no space, indexOf gives -1
          // and substring(-1) fails.
          ispName = json.getString("org");
          // drop the leading AS number from the "org" value
          ispName = ispName.substring(ispName.indexOf(" "));
          // Matching is a case-insensitive substring test on the name after the AS number, so
          // "AS123 Emirates Telecommunications Corporation" gives ETISALAT_WIFI; any unlisted name
          // gives OTHER_WIFI.
          if (ispName.toLowerCase().contains("emirates integrated telecommunications company"))
          {
            ConnectionService.networkType = NetworkType.DU_WIFI;
            ConnectionService.onNetworkTypeChanged();
            Log.i("Network", "ISP: DU");
            return;
          }
          if (ispName.toLowerCase().contains("emirates telecommunications corporation"))
          {
            ConnectionService.networkType = NetworkType.ETISALAT_WIFI;
            ConnectionService.onNetworkTypeChanged();
            Log.i("Network", "ISP: ETISALAT");
            return;
          }
          ConnectionService.networkType = NetworkType.OTHER_WIFI;
          ConnectionService.onNetworkTypeChanged();
          Log.i("Network", "OTHER_WIFI");
          return;
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      // Reached when the lookup returned null or parsing threw.
      ConnectionService.networkType = NetworkType.OTHER_WIFI;
      ConnectionService.onNetworkTypeChanged();
      Log.i("Network", "OTHER_WIFI");
    }
    
    protected final void onPreExecute()
    {
      super.onPreExecute();
    }
  }
  
  final class NetworkCheckTask
    extends TimerTask
  {
    /**
     * The Wi-Fi type arrives later from the lookup, so
     * networkType keeps its old value until then. Other connected types leave it unchanged; no
     * active network gives OTHER_MOBILE_DATA.
     */
    public final void run()
    {
      // Catching everything here keeps the Timer alive, since an exception escaping a TimerTask
      // ends the timer thread and cancels all later ticks.
      try
      {
        NetworkInfo networkInfo = ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean connected = false;
        if (networkInfo != null)
        {
          if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
          {
            // on Wi-Fi the provider is looked up from the public IP at the url_ping address
            new IspLookupTask().execute(new String[] { ConnectionService.this.pingUrl });
          }
          else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
          {
            String networkOperator = ConnectionService.this.telephonyManager.getNetworkOperatorName().toUpperCase();
            String simOperator = ConnectionService.this.telephonyManager.getSimOperatorName().toUpperCase();
            // Either the network or the SIM name may match, and etisalat is tested first, so a
            // name holding both gives ETISALAT. "du" matches any name containing those two
            // letters, so "DUBAI" gives DU.
            if ((networkOperator.toLowerCase().contains("etisalat")) || (simOperator.toLowerCase().contains("etisalat"))) {
              ConnectionService.networkType = NetworkType.ETISALAT;
            } else if ((networkOperator.toLowerCase().contains("du")) || (simOperator.toLowerCase().contains("du"))) {
              ConnectionService.networkType = NetworkType.DU;
            } else {
              ConnectionService.networkType = NetworkType.OTHER_MOBILE_DATA;
            }
          }
          connected = true;
        }
        if (!connected) {
          ConnectionService.networkType = NetworkType.OTHER_MOBILE_DATA;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public static enum NetworkType
  {
    ETISALAT_WIFI,  ETISALAT_3G,  ETISALAT_SOCIAL,  ETISALAT_FREE,  ETISALAT,  DU_WIFI,  DU_3G,  DU_SOCIAL,  DU_FREE,  DU,  OTHER_MOBILE_DATA,  OTHER_WIFI;
  }
}
