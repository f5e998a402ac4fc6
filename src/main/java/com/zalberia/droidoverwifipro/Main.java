/*
 * Main screen that starts and stops DoWService with a toggle and shows the device's Wi-Fi address
 * and port as a URL. It also lists endpoints that it copies from the service once a second. Two
 * broadcast receivers keep the address text and the pin label current. onCreate registers them and
 * onDestroy removes them. Turning the service on can also start Dropbox authentication. onResume
 * completes it and stores the token in the default shared preferences, under a key defined by
 * SettingActivity.
 */
package com.zalberia.droidoverwifipro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class Main extends Activity {
	
	
	// States of features
	public static final String RUNNING = "Running";
	public static final String PLEASE_CONNECT_TO_WIFI_NETWORK = "Please connect to WiFi network!";
	/**
	 * The %s receives the address string built by getAndroidIpAddress when the notice dialog is
	 * shown.
	 */
	public static final String DROID_OVER_WIFI_IS_ACTIVE_AND_RUNNING = "Droid Over Wifi is active and running in background. Now you can open your favorite browser from your PC and type in address bar:\n\n %s";
	public static final String ENABLE_WIFI_NOTICE = "Seems your device isn`t connected to WIFI network. Would you like to go to Wifi settings?";
	// Dialogs and Toasts
	public static final String SURE = "Sure!";
	public static final String DONE = "Done";
	public static final String OK = "OK";
	public static final String PROBLEM = "Problem";
	// HTML formats and text
	public static final String HTTP = "http://%s:%s";
	/**
	 * Takes the four octets of the Wi-Fi address, lowest byte first, as extracted in
	 * getAndroidIpAddress.
	 */
	public static final String IP_ADDRESS_FORMAT = "%d.%d.%d.%d";
	/**
	 * Used when no port preference is stored; it is a string because the stored preference value
	 * is parsed with Integer.valueOf.
	 */
	public static final String HTTP_DEFAULT_PORT = "8080";
	/**
	 * Extra key that pinChangeEvent reads from DoWService.PASSWORD_CHANGED broadcasts.
	 */
	public static final String PASSWORD = "password";
	public static final String PIN = "pin:";
	/**
	 * Device model for which the no-Wi-Fi checks are skipped, so an address is still formatted
	 * even when the reported IP is 0.
	 */
	public static final String SDK = "sdk";
	public static final String PRO_URL_OPERA = "https://play.google.com/store/apps/details?id=com.zalberia.droidoverwifipro";
	public static final String PRO_URL_GOOGLE = "https://play.google.com/store/apps/details?id=com.zalberia.droidoverwifipro";
	public static final String PRO_URL_SLIDE_ME = "http://slideme.org/application/droid-over-wifi-pro";
	public static final String APP_TEXT_END = "</h1>";
	/**
	 * onCreate joins this with a :PRO suffix and APP_TEXT_END and renders the result through
	 * Html.fromHtml into the title view.
	 */
	public static final String APP_TEXT = "<h1>"
	+ "<strong><font size=\"16\" color=\"#A8A8AB\">Droid</font></strong>"
	+ "<strong><small><font color=\"black\">Over</font></small></strong>"
	+ "<strong><font size=\"16\" color=\"#A8A8AB\">Wifi</font></strong>";
	
	// Dropbox
	final static private String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	final static private String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

	//You don't need to change these, leave them alone.
	private static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

	/**
	 * Static so the session created in authDropBox is still there when onResume runs after
	 * authentication returns; it stays null until the service is first started with Dropbox
	 * enabled.
	 */
	public static DropboxAPI<AndroidAuthSession> mDBApi;
	DowEndpointAdapter adapter;
	Activity current;
	BroadcastReceiver wifiChangeEvent = null;
	BroadcastReceiver pinChangeEvent = null;
	
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread, where
	 * the list adapter may be touched.
	 */
	Handler discoveredEndpointsHandler = new Handler();
	/**
	 * Copies the service's current endpoint list into the adapter and reposts itself every 1000
	 * ms; only onDestroy's removeCallbacks ends the loop.
	 */
	final Runnable endpointsCheck = new Runnable() {
		@Override
		public void run() {
			adapter.addEndpoints(DoWService.getEndpointsList());
			discoveredEndpointsHandler.postDelayed(endpointsCheck, 1000);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		current = this;
		setContentView(R.layout.activity_main);
		TextView t = (TextView) findViewById(R.id.textView3);
		t.setMovementMethod(LinkMovementMethod.getInstance());
		t.setText(Html.fromHtml(APP_TEXT + "<strong><small><font color=\"#428bca\">:PRO</font></small></strong>" + APP_TEXT_END));
		// Hide PRO button for DoW-PRO version
		Button button = (Button)findViewById(R.id.buttonTryPro);
		// INVISIBLE hides the button but keeps its space in the layout.
		button.setVisibility(View.INVISIBLE);
		adapter = new DowEndpointAdapter(this);
		((ListView)findViewById(android.R.id.list)).setAdapter(adapter);
		// Starts the polling loop at once; each run schedules the next one.
		discoveredEndpointsHandler.post(endpointsCheck);
		
		// RSSI changes arrive repeatedly while connected, so the address text is refreshed on each
		// one. It shows a prompt when there is no address, the URL when the toggle is on, and
		// nothing otherwise.
		wifiChangeEvent = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String androidIP = getAndroidIpAddress();
				TextView ipText = getIpPortTextField(); 
				if(("").equals(androidIP) && !SDK.equals(android.os.Build.MODEL)) {
					ipText.setText(PLEASE_CONNECT_TO_WIFI_NETWORK);
				} else {
					ToggleButton activate_button = getActivateButton();
					ipText.setText(activate_button.isChecked() ? Html.fromHtml(androidIP): "");
				}
			}
		};
		// Shows the pin sent by the service, and shows the pin: label only when that pin is
		// non-empty; a null or empty extra clears the label.
		pinChangeEvent = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TextView label = (TextView)findViewById(R.id.textLabelPin);
				TextView pin = (TextView)findViewById(R.id.textView4);
				String p = intent.getStringExtra(PASSWORD);
				pin.setText(p);
				if(p != null && p.length()!=0){
					label.setText(PIN);
				} else {
					label.setText("");
				}
			}
		};
		
		try {
			registerReceiver(wifiChangeEvent, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
		} catch(Exception e) {
			unregisterReceiver(wifiChangeEvent);
			registerReceiver(wifiChangeEvent, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
		}
		
		try {
			registerReceiver(pinChangeEvent, new IntentFilter(DoWService.PASSWORD_CHANGED));
		} catch(Exception e) {
			unregisterReceiver(pinChangeEvent);
			registerReceiver(pinChangeEvent, new IntentFilter(DoWService.PASSWORD_CHANGED));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the one-second polling, so no further runs reach the adapter after the activity is
		// destroyed.
		discoveredEndpointsHandler.removeCallbacks(endpointsCheck);
		unregisterReceiver(wifiChangeEvent);
		unregisterReceiver(pinChangeEvent);
	}
	
	// begin activity code
	@Override
	public void onStart() {
	    super.onStart();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Control returns here after startOAuth2Authentication has sent the user away. Finishing
		// authentication sets the access token on the session, and the token is then saved so that
		// authDropBox can reuse it.
		if (mDBApi != null && mDBApi.getSession().authenticationSuccessful()) {
	        // MANDATORY call to complete auth.
	        // Sets the access token on the session
	        try {
				mDBApi.getSession().finishAuthentication();
				String accessToken = mDBApi.getSession().getOAuth2AccessToken();
				saveDropBoxToken(accessToken);
			} catch (IllegalStateException e) {
			}
		}
		// Syncs the toggle with whether DoWService is running, since the activity keeps no record
		// of the service's state.
		getActivateButton().setChecked(isMyServiceRunning());
	}

	@Override
	public void onPause() {
	    super.onPause();
	}
	// end activity code
	
	private boolean isMyServiceRunning() {
	    // Compares each running service's class name with DoWService; Integer.MAX_VALUE asks for
	    // every running service.
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (DoWService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public void onTryPro(View v) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Opens settings whenever the system builds the options menu; returning false means no
		// menu is shown.
		Intent i = new Intent(this, SettingActivity.class);
		startActivity(i);
		return false;
	}
	
	public void onSettingsButtonClick(View view) {
		Intent i = new Intent(this, SettingActivity.class);
		startActivity(i);
	}
	
	/**
	 * Unchecked stops the service and clears the URL. Checked first needs a Wi-Fi address: without
	 * one the toggle is reset and a dialog offers Wi-Fi settings. With an address the URL is shown
	 * and a notice dialog appears unless notifications are disabled (default true). The service is
	 * then started and Dropbox authentication runs if that preference is on.
	 */
	public void onHttpStartStop(View view) {
		// Assume that the toggle button is the only one calling this.
		ToggleButton button = (ToggleButton)view;
		TextView t = getIpPortTextField();
		if(!button.isChecked()) {
			stopService(new Intent(this, DoWService.class));
			t.setText("");
		} else {
			String androidIP = getAndroidIpAddress();
			if(("").equals(androidIP) && !SDK.equals(android.os.Build.MODEL)) {
				button.setChecked(false);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(ENABLE_WIFI_NOTICE).setTitle(PROBLEM);
				builder.setPositiveButton(SURE, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
					}
				});
				builder.setNegativeButton(DONE, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				t.setText(Html.fromHtml(androidIP));
				boolean enableNotification = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SettingActivity.KEY_PREF_ENABLE_NOTIFICATION, true);
				if(enableNotification){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(String.format(DROID_OVER_WIFI_IS_ACTIVE_AND_RUNNING, androidIP)).setTitle(RUNNING);
					builder.setPositiveButton(OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}				
				startService(new Intent(this, DoWService.class));
				if(isDropBoxEnabled()) 
					authDropBox();
			}
		}
	}
	
	private void authDropBox() {
        // A stored token goes into the session so that no new sign-in is needed. An empty token,
        // which is what getDropBoxToken returns when nothing is stored, triggers OAuth2
        // authentication, finished later in onResume.
        AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
        String token = getDropBoxToken();
        AndroidAuthSession session = new AndroidAuthSession(appKeys, token);
        mDBApi = new DropboxAPI<AndroidAuthSession>(session);
        if(null == token || token.length() <= 0){
        	// Start the remote authentication
    		mDBApi.getSession().startOAuth2Authentication(this);
        }
	}
	
	private boolean isDropBoxEnabled(){
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SettingActivity.KEY_PREF_DROPBOX_ENABLE, false);
	}
	private void saveDropBoxToken(String token){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putString(SettingActivity.KEY_PREF_DROPBOX_TOKEN, token);
		// commit writes synchronously, so the token is stored before onResume continues.
		sharedPrefEditor.commit();        
	}
	private String getDropBoxToken(){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		return sharedPref.getString(SettingActivity.KEY_PREF_DROPBOX_TOKEN, "");
	}
	
	private TextView getIpPortTextField() {
		return (TextView)findViewById(R.id.textViewDisplayIp);
	}
	
	private ToggleButton getActivateButton() {
		return (ToggleButton)findViewById(R.id.toggleButton1);
	}
	
	private String getAndroidIpAddress() {
		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		String ipAddress = "";
		if(ip==0 && !SDK.equals(android.os.Build.MODEL)) return "";
		// WifiInfo holds the IPv4 address with its first octet in the lowest byte. Shifting by 0,
		// 8, 16 and 24 and masking with 0xff gives the octets in order, and the mask also removes
		// sign extension from the top byte. For example, 0x0101A8C0 gives 192.168.1.1.
		ipAddress = String.format(IP_ADDRESS_FORMAT, (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
		// The port preference is stored as a string; a value that does not parse as an integer
		// makes Integer.valueOf throw.
		int portNumber = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(SettingActivity.KEY_PREF_PORT_NUMBER, HTTP_DEFAULT_PORT));
		return String.format(HTTP, ipAddress, portNumber);
	}
	
}
