/*
 * Helpers shared by the Robolectric tests, in three groups. sensor starts a loopback SensorStandIn
 * and puts its address in the "sensor.address" system property. scanResults and joinWifi set the
 * Wi-Fi scan list, connection info and connectivity state through Robolectric shadows. waitFor
 * drives the main looper while polling a condition, so asynchronous work started by an activity
 * can finish before a test asserts.
 */
package uk.co.syvemex.CardVibroBase;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import sensor.SensorStandIn;

/**
 * The phone's side for the tests: its Wi-Fi, set through Robolectric's shadows, and the sensor
 * stand-in on loopback that the app's "sensor.address" setting points at.
 */
final class Phone {
	static SensorStandIn sensor(double frequency, double amplitude) throws Exception {
		// Port 0 lets the system pick a free port, so parallel or repeated runs don't collide.
		// false selects the Wi-Fi mode, which greets each connection with "*Hello*".
		SensorStandIn sensor = new SensorStandIn(0, false, frequency, amplitude);
		sensor.start();
		System.setProperty("sensor.address", "127.0.0.1," + sensor.port());
		return sensor;
	}

	static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	static void scanResults(String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		// The BSSID ends in the count of results added so far, so three SSIDs get ...:00, ...:01
		// and ...:02. Signal (-40 dBm) and frequency (2437 MHz) are the same for every entry.
		for (String ssid : ssids)
			results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + results.size(), "[ESS]", -40, 2437));
		// Replaces the whole scan list; with no SSIDs the list becomes empty.
		shadowOf(wifi()).setScanResults(results);
	}

	/** Joins the network: Wi-Fi connected, with a full signal. */
	static void joinWifi(String ssid) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks the Wi-Fi network type as connected and available for code that asks
		// ConnectivityManager.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID("02:00:00:00:00:00");
		shadowOf(info).setRssi(-40);
		shadowOf(wifi()).setConnectionInfo(info);
		// Static on the shadow, so it sets the signal level reported for every WifiManager rather
		// than only this one.
		ShadowWifiManager.setSignalLevelInPercent(1f);
	}

	/** Runs the main looper until the condition holds, for up to the given seconds. */
	static void waitFor(String what, int seconds, BooleanSupplier condition) {
		// The multiplication is done in long, so a large seconds value cannot overflow int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// Runs the tasks posted to the main looper, which Robolectric otherwise leaves queued,
			// so UI work can change the state the condition reads.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The deadline is checked only after the condition, so a condition that becomes true
			// on the last pass still succeeds. fail throws, which ends the loop.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				// A short pause lets background threads (such as the sensor sessions) make
				// progress between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
