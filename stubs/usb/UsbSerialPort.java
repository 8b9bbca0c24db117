/*
 * Each port owns one socket, opened in the constructor with the given read timeout and Nagle's
 * algorithm turned off. available, read and write report I/O failures as 0, a short count or -1
 * instead of throwing.
 */
package usb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Stand-in for the outside USB serial driver's port (see UsbSerialManager): the serial line is a
 * TCP connection to the sensor stand-in. The line settings are kept as a driver keeps them; over
 * TCP they change nothing.
 */
public class UsbSerialPort {
	private final Socket socket;
	private final InputStream input;
	private final OutputStream output;
	int baudRate;
	byte controlLines;
	byte flowControl;
	byte latency;
	short chunkSize;

	UsbSerialPort(String host, int port, int timeout) throws IOException {
		socket = new Socket(host, port);
		socket.setSoTimeout(timeout);
		socket.setTcpNoDelay(true);
		input = socket.getInputStream();
		output = socket.getOutputStream();
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	public void setControl(byte lines, byte flow) {
		controlLines = lines;
		flowControl = flow;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public void setLatency(byte latency, byte reserved1, byte reserved2) {
		this.latency = latency;
	}

	public void setChunkSize(short size, byte reserved1, byte reserved2) {
		chunkSize = size;
	}

	/**
	 * Bytes received and not yet read; 0 once the line is closed.
	 */
	public int available() {
		try {
			return input.available();
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Reads length bytes, waiting for them up to the timeout; returns how many were read.
	 */
	public int read(byte[] data, int length) {
		int total = 0;
		try {
			while (total < length) {
				int n = input.read(data, total, length - total);
				if (n < 0)
					break;
				total += n;
			}
		} catch (IOException e) {
		}
		return total;
	}

	/**
	 * Returns the bytes written, or -1 when the line is closed.
	 */
	public int write(byte[] data, int length) {
		try {
			output.write(data, 0, length);
			output.flush();
			return length;
		} catch (IOException e) {
			return -1;
		}
	}
}
