/*
 * Talks to the device over a TCP socket to the host and port in parts[0] and parts[1], but only
 * while Wi-Fi reports connected. After the socket connects, connect waits for the device to send
 * as many bytes as the greeting string holds and reports success only if they arrive. Reads take
 * only bytes already available, each write is flushed at once, and shutdown closes output, input
 * and then the socket. The streams are created in connect, so read and write fail into their catch
 * blocks until it has run.
 */
package uk.co.syvemex.CardVibroBase.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import uk.co.syvemex.CardVibroBase.MyApp;

public class TcpLink extends Link {
	private Socket socket = null;
	BufferedInputStream input = null;
	BufferedOutputStream output = null;

	private static String greeting = "*Hello*";
	/**
	 * Sized to the greeting's 7 characters; waitForGreeting counts and consumes that many bytes
	 * but never compares them with the greeting text.
	 */
	private byte[] helloBuffer = new byte[greeting.length()];

	public TcpLink(String linkStr) {
		super(linkStr);
		this.setMode(ConnectionType.TCP);
	}

	@Override
	public int connect() {
		// stage reported on failure: -1 before the socket exists, 0 while connecting, 1 afterwards
		int stage = -1;
		try {
			ConnectivityManager connManager = (ConnectivityManager) MyApp.getAppContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nInfo = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// No socket is created when Wi-Fi is down, and 0 is returned without logging an error.
			if (!nInfo.isConnected()) {
				Log.d("TCPConnect", "WiFi not connected");
				return 0;
			}
			socket = new Socket();
			stage = 0;
			InetAddress ipa = InetAddress.getByName(parts[0]);
			int port = Integer.parseInt(parts[1]);
			InetSocketAddress sa = new InetSocketAddress(ipa, port);
			// No timeout is given, so this blocks until the connection succeeds or the system
			// gives up.
			socket.connect(sa);
			stage = 1;
			input = new BufferedInputStream(socket.getInputStream());
			output = new BufferedOutputStream(socket.getOutputStream());
			String msg = "Keep=" + socket.getKeepAlive();
			msg += ", OOBInline=" + socket.getOOBInline();
			msg += ", SoLinger=" + socket.getSoLinger();
			msg += ", SoTimeout=" + socket.getSoTimeout();
			msg += ", TcpNoDelay=" + socket.getTcpNoDelay();
			msg += ", RxBuffer=" + socket.getReceiveBufferSize();
			msg += ", TxBuffer=" + socket.getSendBufferSize();
			Log.d("TCPConnect", msg);
			// 1 only when the greeting bytes arrive; a missing greeting and any exception both
			// give 0, the value callers treat as not connected.
			return waitForGreeting() ? 1 : 0;
		} catch (Exception ex) {
			String excep = ex.getLocalizedMessage();
			Log.e("TCPConnect", "Stage: " + stage + ", " + excep);
			ex.printStackTrace();
		}
		return 0;
	}

	@Override
	public int read(byte[] data, int offset, int maxLength) {
		int len = 0;
		try {
			// Checking available() first keeps the read from blocking; the read may still return
			// fewer than maxLength bytes.
			if (input.available() > 0)
				len = input.read(data, offset, maxLength);
		} catch (Exception ex) {
			Log.e("TCPRead", "Read Exception");
		}
		return len;
	}

	@Override
	public int shutdown() {
		try {
			Log.d("TCPDisconnect", "Port.ShutdownOutput");
			// Each step has its own try, so a failure here still lets input shutdown and close
			// run. Nulling the streams makes later read and write calls fail into their catches
			// and return 0.
			socket.shutdownOutput();
			output = null;
		} catch (Exception ex) {
			Log.e("TCPRead", "PortShutdownOutput Exception");
		}
		try {
			Log.d("TCPDisconnect", "Port.ShutdownInput");
			socket.shutdownInput();
			input = null;
		} catch (Exception ex) {
			Log.e("TCPRead", "PortShutdownInput Exception");
		}
		try {
			Log.d("TCPDisconnect", "Port.Close()");
			socket.close();
			System.gc();
			Log.d("TCPDisconnect", "Port=null");
			socket = null;
			System.gc();
		} catch (Exception ex) {
			Log.e("TCPRead", "PortClose Exception");
		}
		return 0;
	}

	@Override
	public int write(byte[] b, int i, int length) {
		String msg = "NullPointerException";
		try {
			// Flushing every call sends the command at once instead of leaving it in the buffer.
			output.write(b, i, length);
			output.flush();
			return 0;
		} catch (IndexOutOfBoundsException e) {
			msg = "IndexOutOfBoundsException";
		} catch (IOException e) {
			msg = "IOException";
		} catch (NullPointerException e) {
		}
		Log.e("TCPWrite", msg);
		return 0;
	}

	// wait for hello
	public boolean waitForGreeting() {
		boolean st = false;
		try {
			int strlen = greeting.length();
			// Polls every 100 ms for up to 80 rounds, so it waits about 8 seconds at most for the
			// 7 bytes. Reading them consumes the greeting, so it never reaches later reads.
			for (int i = 0; input.available() < strlen && i < 80; i++) {
				Thread.sleep(100);
			}
			if (input.available() >= strlen) {
				input.read(helloBuffer, 0, strlen);
				st = true;
			}
			Log.d("TCPCheckCommsReady", st ? "Ready" : "Timedout");
		} catch (Exception e) {
			Log.e("TCPCheckCommsReady", "Exception");
		}
		return st;
	}

}
