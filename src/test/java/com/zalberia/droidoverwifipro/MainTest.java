/*
 * Exercises the Main activity under Robolectric: the toggle that starts or stops DoWService
 * depending on WiFi, the address and PIN labels updated from broadcasts, the settings entry
 * points, and the Dropbox session kept across resume. The field initialisers build and set up a
 * fresh activity for every test. The static helpers connectWifi and prefs are also used by
 * DoWServiceTest and Start.
 */
package com.zalberia.droidoverwifipro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * setup takes the activity through create, start and resume before any test body runs.
	 */
	private final ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
	private final Main main = controller.get();

	/** Gives Robolectric's WiFi the loopback address, as Start does. */
	static void connectWifi(Context context) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// Fakes a connection whose address is the loopback address.
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	static SharedPreferences.Editor prefs() {
		// Returns an editor, so callers must commit before the code under test reads the value.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	@After
	public void forgetDropboxSession() {
		// mDBApi is static and would otherwise leak into the next test.
		Main.mDBApi = null;
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void broadcast(Intent intent) {
		main.sendBroadcast(intent);
		// Delivery to registered receivers happens only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void clickToggle() {
		main.findViewById(R.id.toggleButton1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithProTitleAndNoTryButton() {
		assertEquals("DroidOverWifi:PRO", text(R.id.textView3).trim());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.buttonTryPro).getVisibility());
	}

	@Test
	public void toggleOnWithWifiStartsServiceAndOffStopsIt() throws Exception {
		connectWifi(main);
		// Port 8888 must appear in the displayed address.
		prefs().putString(SettingActivity.KEY_PREF_PORT_NUMBER, "8888").commit();
		clickToggle();
		assertEquals("http://127.0.0.1:8888", text(R.id.textViewDisplayIp));
		assertEquals(Main.RUNNING, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(DoWService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		clickToggle();
		// The second click stops the service and clears the address label.
		assertEquals(DoWService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertEquals("", text(R.id.textViewDisplayIp));

		ShadowAlertDialog.reset();
		prefs().putBoolean(SettingActivity.KEY_PREF_ENABLE_NOTIFICATION, false).commit();
		// With notifications off, turning the toggle back on shows no dialog.
		clickToggle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void toggleOnWithoutWifiOffersWifiSettings() {
		// Without WiFi the toggle springs back, no service starts, and a Problem dialog offers
		// WiFi settings.
		clickToggle();
		assertFalse(main.<ToggleButton>findViewById(R.id.toggleButton1).isChecked());
		assertNull(shadowOf(main).getNextStartedService());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Main.PROBLEM, shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void signalChangeRefreshesAddress() throws Exception {
		broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		// Without WiFi the label asks for a connection; with WiFi but the toggle off it is empty;
		// with the toggle on it shows the default port 8080.
		assertEquals(Main.PLEASE_CONNECT_TO_WIFI_NETWORK, text(R.id.textViewDisplayIp));
		connectWifi(main);
		broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		assertEquals("", text(R.id.textViewDisplayIp));
		main.<ToggleButton>findViewById(R.id.toggleButton1).setChecked(true);
		broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		assertEquals("http://127.0.0.1:8080", text(R.id.textViewDisplayIp));
	}

	@Test
	public void pinBroadcastShowsAndClearsPin() {
		broadcast(new Intent(DoWService.PASSWORD_CHANGED).putExtra(Main.PASSWORD, "1234"));
		// The label and the digits are separate views; an empty PIN empties both.
		assertEquals(Main.PIN + "1234", text(R.id.textLabelPin) + text(R.id.textView4));
		broadcast(new Intent(DoWService.PASSWORD_CHANGED).putExtra(Main.PASSWORD, ""));
		assertEquals("", text(R.id.textLabelPin) + text(R.id.textView4));
		controller.pause().stop().destroy();
		// After the activity is destroyed, no receiver may stay registered with the application.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void settingsButtonAndMenuOpenSettings() {
		main.findViewById(R.id.button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		// The menu hook starts settings too and returns false.
		assertFalse(main.onCreateOptionsMenu(null));
		assertEquals(intent.getComponent(), shadowOf(main).getNextStartedActivity().getComponent());
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		// A fresh settings screen shows the default port 8080.
		assertEquals("8080", ((ListPreference) settings.findPreference(SettingActivity.KEY_PREF_PORT_NUMBER)).getValue());
	}

	@Test
	public void resumeFollowsServiceAndSavesDropboxToken() {
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName(main, DoWService.class);
		// Pretends DoWService is running, so resume must check the toggle.
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(service));
		Main.mDBApi = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(null, "token") {
			@Override
			public boolean authenticationSuccessful() {
				return true;
			}

			@Override
			public String finishAuthentication() {
				return "";
			}
		});
		controller.pause().resume();
		assertTrue(main.<ToggleButton>findViewById(R.id.toggleButton1).isChecked());
		// The saved value is the session's token "token", not the empty string that
		// finishAuthentication returns.
		assertEquals("token", PreferenceManager.getDefaultSharedPreferences(main).getString(SettingActivity.KEY_PREF_DROPBOX_TOKEN, null));
	}

	@Test
	public void dropboxSignInUsesStoredToken() throws Exception {
		connectWifi(main);
		prefs().putBoolean(SettingActivity.KEY_PREF_DROPBOX_ENABLE, true).commit();
		clickToggle();
		// Without a stored token the session starts with an empty token.
		assertEquals("", Main.mDBApi.getSession().getOAuth2AccessToken());
		prefs().putString(SettingActivity.KEY_PREF_DROPBOX_TOKEN, "stored").commit();
		clickToggle();
		// Off and on again builds a new session that picks up the stored token.
		clickToggle();
		assertEquals("stored", Main.mDBApi.getSession().getOAuth2AccessToken());
	}
}
