package com.zalberia.droidoverwifipro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app with Robolectric as the host: WiFi on the loopback address, Main opened, the toggle
 * clicked and DoWService started as Android would, then serving until stopped with Ctrl+C.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void serve() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		MainTest.connectWifi(main);
		main.findViewById(R.id.toggleButton1).performClick();
		// The click only records the start intent; the service is built from it here, as Android
		// would.
		Robolectric.buildService(DoWService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Open " + ((TextView) main.findViewById(R.id.textViewDisplayIp)).getText()
				+ " in a browser; " + ((TextView) main.findViewById(R.id.textLabelPin)).getText()
				+ ((TextView) main.findViewById(R.id.textView4)).getText() + " (Ctrl+C stops)");
		// Keeps the main looper running so broadcasts reach Main while the server runs on its own
		// threads.
		while (true) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
