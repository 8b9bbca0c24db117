/*
 * One shared instance serves every context. The device list and the sensor address are read from
 * the system properties on every call, so a test can change "usb.devices" or "usb.sensor" between
 * calls.
 */
package usb;

import android.content.Context;

/**
 * Stand-in for the outside USB serial driver, which no registry serves. It has only the members
 * the app calls. The attached sensors are the names listed, comma-separated, in the system
 * property "usb.devices" (none when unset); a device's id is its place in that list, which is the
 * index the app opens it by. An opened port carries its bytes over TCP to the sensor stand-in at
 * "usb.sensor" ("host,port", default "127.0.0.1,2001").
 */
public class UsbSerialManager {

	public static class Config {
		int timeout;

		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}
	}

	public static class UsbDeviceInfo {
		public String name;
		public int id;
	}

	private static final UsbSerialManager instance = new UsbSerialManager();

	public static UsbSerialManager getInstance(Context context) {
		return instance;
	}

	private static String[] attached() {
		String names = System.getProperty("usb.devices", "").trim();
		return names.isEmpty() ? new String[0] : names.split(",");
	}

	public int countDevices(Context context) {
		return attached().length;
	}

	/**
	 * Fills at most count entries and returns how many were filled.
	 */
	public int fillDevices(int count, UsbDeviceInfo[] infos) {
		String[] names = attached();
		int filled = Math.min(Math.min(count, infos.length), names.length);
		for (int i = 0; i < filled; i++) {
			infos[i] = new UsbDeviceInfo();
			infos[i].name = names[i].trim();
			infos[i].id = i;
		}
		return filled;
	}

	/**
	 * Returns null when no device is attached at that index or its sensor does not answer.
	 */
	public UsbSerialPort openPort(Context context, int index, Config config) {
		if (index < 0 || index >= attached().length)
			return null;
		String[] address = System.getProperty("usb.sensor", "127.0.0.1,2001").split(",");
		try {
			return new UsbSerialPort(address[0], Integer.parseInt(address[1].trim()), config.timeout);
		} catch (java.io.IOException e) {
			return null;
		}
	}
}
