/*
 * Tests the main screen's list of sensors and the connection it starts. Phone sets the Wi-Fi scan
 * results and the joined network, and the Wi-Fi sensor comes from Phone.sensor. USB sensors are
 * listed from the "usb.devices" system property, and their serial line is reached through
 * "usb.sensor". Each test checks the spinner entries, the selected entry, the message label or the
 * voltage label once the screen has reacted. System properties last for the whole JVM, so @After
 * clears "usb.devices" to stop one test's USB list reaching the next.
 */
package uk.co.syvemex.CardVibroBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import sensor.SensorStandIn;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void connectOverWifiReadsTheSensor() throws Exception {
		Phone.sensor(100, 10000);
		SettingsState.useUsb = false;
		Phone.scanResults("HomeNet", "AIR-II-0042");
		ActivityMainL main = Robolectric.buildActivity(ActivityMainL.class).setup().get();
		Spinner networks = main.findViewById(R.id.SpinnerNetworkL);
		// Of the two scanned networks only the sensor's is listed, so "HomeNet" is left out and
		// the count is 1.
		assertEquals(1, networks.getCount());
		assertEquals("AIR-II-0042", networks.getSelectedItem().toString());

		// Connect is tapped before the phone joins the network; the screen must complete the
		// connection once the join happens.
		main.findViewById(R.id.ButtonLeftL).performClick();
		Phone.joinWifi("AIR-II-0042");
		TextView message = main.findViewById(R.id.LabelMessageL);
		TextView voltage = main.findViewById(R.id.LabelVoltageL);
		// "3.00V" appears only after a reading from the sensor; the wait allows up to 20.
		Phone.waitFor("the sensor's reading", 20, () -> voltage.getText().toString().equals("3.00V"));
		assertEquals(main.getString(R.string.MessageAir2ConnectedL), message.getText().toString());
		ImageView rssi = main.findViewById(R.id.ImageRssiL);
		// The signal image must be the rssi_04 drawable after this connection.
		assertEquals(R.drawable.rssi_04, shadowOf(rssi.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void afterAPauseTheScreenStillFollowsTheSensor() throws Exception {
		Phone.sensor(100, 10000);
		SettingsState.useUsb = false;
		Phone.scanResults("AIR-II-0042");
		ActivityController<ActivityMainL> screen = Robolectric.buildActivity(ActivityMainL.class).setup();
		ActivityMainL main = screen.get();
		main.findViewById(R.id.ButtonLeftL).performClick();
		Phone.joinWifi("AIR-II-0042");
		TextView voltage = main.findViewById(R.id.LabelVoltageL);
		Phone.waitFor("the sensor's reading", 20, () -> voltage.getText().toString().equals("3.00V"));

		// After pause and resume, marking Wi-Fi disconnected must still reach the screen and reset
		// the voltage to "0.00V".
		screen.pause().resume();	// another screen was on top
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		Phone.waitFor("the lost sensor", 10, () -> voltage.getText().toString().equals("0.00V"));
	}

	@Test
	public void theSensorNetworkThePhoneIsOnIsSelected() {
		SettingsState.useUsb = false;
		Phone.scanResults("AIR-II-0041", "AIR-II-0042");
		ActivityMainL main = Robolectric.buildActivity(ActivityMainL.class).setup().get();
		Phone.joinWifi("AIR-II-0042");
		// The broadcast makes the screen read the Wi-Fi state again; the message then names the
		// joined network, and the spinner selects it over AIR-II-0041.
		main.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		Spinner networks = main.findViewById(R.id.SpinnerNetworkL);
		TextView message = main.findViewById(R.id.LabelMessageL);
		Phone.waitFor("the network", 5, () -> message.getText().toString().contains("(AIR-II-0042 "));
		assertEquals("AIR-II-0042", networks.getSelectedItem().toString());
	}

	@After
	public void detachUsb() {
		System.clearProperty("usb.devices");
	}

	@Test
	public void usbSensorIsListedUntilDetached() {
		SettingsState.useUsb = false;
		Phone.scanResults("AIR-II-0042");
		// The value is comma-separated; "AIR-II-U7" is listed as "AIR-II-U7(USB)" and "FT232R" is
		// not listed, giving two entries with the Wi-Fi network first.
		System.setProperty("usb.devices", "AIR-II-U7,FT232R");
		ActivityMainL main = Robolectric.buildActivity(ActivityMainL.class).setup().get();
		Spinner networks = main.findViewById(R.id.SpinnerNetworkL);
		assertEquals(2, networks.getCount());
		assertEquals("AIR-II-0042", networks.getItemAtPosition(0).toString());
		assertEquals("AIR-II-U7(USB)", networks.getItemAtPosition(1).toString());

		// The property is cleared before the detach broadcast, so the list rebuilt in response
		// finds no USB device.
		System.clearProperty("usb.devices");
		main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		Phone.waitFor("the list", 5, () -> networks.getCount() == 1);
		assertEquals("AIR-II-0042", networks.getItemAtPosition(0).toString());
	}

	@Test
	public void connectOnAUsbSensorTakesTheUsbPath() throws Exception {
		SettingsState.useUsb = false;
		// With no networks scanned, the USB entry is the only one; tapping Connect switches useUsb
		// on and the message shows it as device 0.
		Phone.scanResults();
		System.setProperty("usb.devices", "AIR-II-U7");
		ActivityMainL main = Robolectric.buildActivity(ActivityMainL.class).setup().get();
		main.findViewById(R.id.ButtonLeftL).performClick();
		assertTrue(SettingsState.useUsb);
		TextView message = main.findViewById(R.id.LabelMessageL);
		assertTrue(message.getText().toString(), message.getText().toString().contains("AIR-II-U7(USB:0)"));

		// with the phone's Wi-Fi up, the signal poll starts the connection, over the USB line
		SensorStandIn serial = new SensorStandIn(0, true, 100, 10000);
		// The true second argument is the form the USB tests use for the serial line.
		serial.start();
		System.setProperty("usb.sensor", "127.0.0.1," + serial.port());
		// Wi-Fi points at a closed port, so only the USB line can produce the reading.
		System.setProperty("sensor.address", "127.0.0.1,1");
		Phone.joinWifi("HomeNet");
		TextView voltage = main.findViewById(R.id.LabelVoltageL);
		Phone.waitFor("the sensor's reading", 20, () -> voltage.getText().toString().equals("3.00V"));
	}
}
