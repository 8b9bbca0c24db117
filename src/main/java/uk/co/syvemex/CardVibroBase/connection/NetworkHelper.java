package uk.co.syvemex.CardVibroBase.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import uk.co.syvemex.CardVibroBase.MyApp;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;
import usb.UsbSerialManager;

public class NetworkHelper {

	/**
	 * With lock enabled, availability means the selected USB device is present; otherwise a Wi-Fi
	 * NetworkInfo only has to exist, connected or not.
	 */
	public static boolean isNetworkAvailable() {
		boolean connected = false;
		if (SettingsState.useUsb){
			connected = findUsbDevice() != null;
		} else {
			try {
				ConnectivityManager cm = (ConnectivityManager) MyApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (info != null)
					return true;
			} catch (Exception e) {
			}

		}
		return connected;
	}

	public static String getNetworkName() {
		String result = "";
		// Cleared first so networkName stays empty when no device or connected Wi-Fi is found, or
		// when a lookup throws.
		SettingsState.networkName = "";
		if (SettingsState.useUsb){
			UsbSerialManager.UsbDeviceInfo info = findUsbDevice();
			if (info != null)
				result = SettingsState.networkName = info.name + "(USB:"+info.id+")";
		} else {
			try {
				ConnectivityManager cm = (ConnectivityManager) MyApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// A null info throws here and is caught, leaving the empty result.
				if (info.isConnected()) {
					WifiManager wifiMgr = (WifiManager) MyApp.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
					result = SettingsState.networkName = wifiInfo.getSSID();
					if (result == null)
						result = SettingsState.networkName = "";
					// The SSID comes in double quotes, as the scan results do not.
					result = SettingsState.networkName = result.replace("\"", "");
				}
			} catch (Exception e) {}
		}
		return result;
	}

	/**
	 * Any failure while reading Wi-Fi state counts as not connected.
	 */
	public static boolean isNetworkConnected() {
		boolean connected = false;
		if (SettingsState.useUsb){
			connected = findUsbDevice() != null;
		} else {
			try {
				ConnectivityManager cm = (ConnectivityManager) MyApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (info.isConnected()) {
					connected = true;
				}
			} catch (Exception e) {}
		}
		return connected;
	}

	// Returns the selected attached USB device, or null if none is available
	private static UsbSerialManager.UsbDeviceInfo findUsbDevice() {
		UsbSerialManager.UsbDeviceInfo result = null;
		try {
			UsbSerialManager usbManager = UsbSerialManager.getInstance(MyApp.getAppContext());
			int count = usbManager.countDevices(MyApp.getAppContext());
			if (count > 0) {
				UsbSerialManager.UsbDeviceInfo[] devices = new UsbSerialManager.UsbDeviceInfo[count];
				usbManager.fillDevices(count, devices);
				// usbDeviceIndex picks the device by index; an index outside 0..count-1 throws and is
				// caught, giving null.
				result = devices[SettingsState.usbDeviceIndex];
			}
		} catch (Exception e){}
		return result;
	}
}
