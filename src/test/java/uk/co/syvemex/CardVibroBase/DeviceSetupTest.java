/*
 * Tests the device setup screen's channel and transmit-power commands against a SensorStandIn. The
 * @Before step puts the phone on the sensor network AIR-II-0042 and stores "6:3" under
 * "DS_AIR-II-0042" in the main settings preferences, which the screen then shows as the current
 * channel and power. The first test selects new values, taps the Wi-Fi button and waits until the
 * sensor has received them. It then drops the phone's Wi-Fi and expects the new pair shown and
 * stored. The second test points "sensor.address" at a port where nothing listens and expects the
 * not-connected message.
 */
package uk.co.syvemex.CardVibroBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import sensor.SensorStandIn;
import uk.co.syvemex.CardVibroBase.settings.ActivityNames;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;

@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {

	@Before
	public void onTheSensorsNetwork() throws Exception {
		SettingsState.useUsb = false;
		SettingsState.networkName = "AIR-II-0042";
		Phone.scanResults("AIR-II-0042");	// 2437 MHz: channel 6
		Phone.joinWifi("AIR-II-0042");
		WifiInfo info = Phone.wifi().getConnectionInfo();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		// The stored value is "channel:power", so "6:3" means channel 6 at power 3; commit writes
		// it synchronously, before the screen is built.
		RuntimeEnvironment.getApplication().getSharedPreferences(ActivityNames.mainSettingsClass, Context.MODE_PRIVATE)
				.edit().putString("DS_AIR-II-0042", "6:3").commit();
	}

	private static String text(ActivityDeviceSetupL screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void setSendsChannelAndPowerAndStoresThemWhenTheWifiDrops() throws Exception {
		// Phone.sensor returns the started SensorStandIn, whose channel and power fields the test
		// polls below.
		SensorStandIn sensor = Phone.sensor(100, 10000);
		ActivityDeviceSetupL setup = Robolectric.buildActivity(ActivityDeviceSetupL.class).setup().get();
		assertEquals("6", text(setup, R.id.DeviceSetupLabelNowChannelL));
		assertEquals("3", text(setup, R.id.DeviceSetupLabelNowTxPowerL));
		((Spinner) setup.findViewById(R.id.DeviceSetupSpinnerChannelL)).setSelection(10);
		((Spinner) setup.findViewById(R.id.DeviceSetupSpinnerTxPowerL)).setSelection(4);
		setup.findViewById(R.id.ButtonWiFi).performClick();
		// Spinner positions map to value + 1: position 10 gives channel 11 and position 4 gives
		// power 5.
		Phone.waitFor("the window command", 10, () -> sensor.channel == 11 && sensor.power == 5);

		shadowOf(Phone.wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());	// the sensor moved channel
		// The success message is awaited only after the connection info is replaced with an empty
		// WifiInfo.
		Phone.waitFor("the result", 10, () -> text(setup, R.id.LabelMessageL).equals(setup.getString(R.string.ToastParametersSetOK)));
		assertEquals("11", text(setup, R.id.DeviceSetupLabelNowChannelL));
		assertEquals("5", text(setup, R.id.DeviceSetupLabelNowTxPowerL));
		// After success the preference holds the new pair in the same "channel:power" form.
		assertEquals("11:5", setup.getSharedPreferences(ActivityNames.mainSettingsClass, Context.MODE_PRIVATE).getString("DS_AIR-II-0042", ""));
	}

	@Test
	public void withNoSensorReachableItSaysSo() {
		// Port 1 on loopback has no listener, so the connection attempt is refused.
		System.setProperty("sensor.address", "127.0.0.1,1");
		ActivityDeviceSetupL setup = Robolectric.buildActivity(ActivityDeviceSetupL.class).setup().get();
		setup.findViewById(R.id.ButtonWiFi).performClick();
		Phone.waitFor("the failure", 10, () -> text(setup, R.id.LabelMessageL).equals(setup.getString(R.string.ToastDeviceNotConnected)));
		// Once the failure is shown, ButtonLeftL is enabled again.
		assertTrue(setup.findViewById(R.id.ButtonLeftL).isEnabled());
	}
}
