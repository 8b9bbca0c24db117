/*
 * run accepts connections until the server socket is closed, and serves each one on its own daemon
 * thread, so several links can be open at once. serve splits the input at carriage returns and
 * passes each line to answer.
 */
package sensor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the vibration sensor, a device that is not rebuilt. It listens on a loopback port
 * and speaks the sensor's protocol: over Wi-Fi it greets with "*Hello*", over the USB serial line
 * it answers the init, "get mac" and "~" handshake instead. For each start command it sends one
 * frame of the block size asked for: a sine of the given frequency and amplitude (in counts),
 * sampled at the rate the command names, then the header words supply voltage (3.0 V), status 0
 * and gain index 0, in 1458-byte packets. A window command sets its channel and power.
 *
 * Run: java -cp target/classes sensor.SensorStandIn [--port 2000] [--usb-port 2001]
 *      [--freq 100] [--amplitude 10000]
 */
public class SensorStandIn implements Runnable {
	static final int PACKET_SIZE = 1458;
	static final int PAYLOAD_SIZE = PACKET_SIZE - 4;
	static final int SUPPLY_RAW = 729;	// 2.88 * 729 / 700 = 3.0 V

	private final ServerSocket server;
	private final boolean usb;
	private final double frequency;
	private final double amplitude;
	public volatile int channel = -1;
	public volatile int power = -1;

	public SensorStandIn(int port, boolean usb, double frequency, double amplitude) throws IOException {
		this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		this.usb = usb;
		this.frequency = frequency;
		this.amplitude = amplitude;
	}

	public int port() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket client = server.accept();
				Thread session = new Thread(new Runnable() {
					public void run() {
						serve(client);
					}
				});
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	public Thread start() {
		Thread thread = new Thread(this, "sensor " + port());
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private void serve(Socket client) {
		try (Socket s = client) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			if (!usb)
				send(out, "*Hello*".getBytes("US-ASCII"));
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0) {
				if (usb && c == '~' && line.length() == 0) {
					send(out, "OK".getBytes("US-ASCII"));
				} else if (c == '\r') {
					answer(line.toString(), out);
					line.setLength(0);
				} else {
					line.append((char) c);
				}
			}
		} catch (IOException e) {
			// the app closed the link
		}
	}

	private void answer(String command, OutputStream out) throws IOException {
		if (usb && command.equals("113342690")) {
			send(out, "1".getBytes("US-ASCII"));
			return;
		}
		if (usb && command.equals("get mac")) {
			StringBuilder reply = new StringBuilder("MAC=02:00:00:00:00:01");
			while (reply.length() < 45)
				reply.append(' ');
			send(out, reply.append("\r\n").toString().getBytes("US-ASCII"));
			return;
		}
		Map<Long, Long> fields = parse(command);
		if (fields == null)
			return;
		if (fields.containsKey(1L) && fields.containsKey(2L)) {
			send(out, frame(fields.get(1L).intValue(), fields.get(2L).intValue()));
		} else if (fields.containsKey(0x19L) && fields.containsKey(0x1AL)) {
			channel = fields.get(0x19L).intValue();
			power = fields.get(0x1AL).intValue();
		}
	}

	/**
	 * Hex field ids and values in pairs, then the checksum character; null when the checksum is
	 * wrong or a field is not hex.
	 */
	static Map<Long, Long> parse(String command) {
		int last = command.lastIndexOf(',');
		if (last < 0 || command.length() != last + 2)
			return null;
		String body = command.substring(0, last + 1);
		int sum = 0;
		for (char ch : body.toCharArray())
			sum += ch;
		int digit = sum & 0xF;
		if (command.charAt(last + 1) != (char) (digit <= 9 ? '0' + digit : 'A' + digit - 10))
			return null;
		String[] parts = body.split(",");
		Map<Long, Long> fields = new HashMap<Long, Long>();
		try {
			for (int i = 0; i + 1 < parts.length; i += 2)
				fields.put(Long.parseLong(parts[i], 16), Long.parseLong(parts[i + 1], 16));
		} catch (NumberFormatException e) {
			return null;
		}
		return fields;
	}

	/**
	 * One frame of blockSize samples and three header words, cut into packets.
	 */
	byte[] frame(int sampleRate, int blockSize) {
		int words = blockSize + 3;
		byte[] payload = new byte[words * 2];
		for (int i = 0; i < words; i++) {
			int value;
			if (i < blockSize) {
				double v = amplitude * Math.sin(2 * Math.PI * frequency * i / sampleRate);
				value = (int) Math.round(Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v)));
			} else {
				value = i == blockSize ? SUPPLY_RAW : 0;
			}
			payload[2 * i] = (byte) value;
			payload[2 * i + 1] = (byte) (value >> 8);
		}
		int packets = (payload.length + PAYLOAD_SIZE - 1) / PAYLOAD_SIZE;
		byte[] stream = new byte[packets * PACKET_SIZE];
		for (int p = 0; p < packets; p++) {
			int len = Math.min(PAYLOAD_SIZE, payload.length - p * PAYLOAD_SIZE);
			stream[p * PACKET_SIZE] = (byte) len;
			stream[p * PACKET_SIZE + 1] = (byte) (len >> 8);
			System.arraycopy(payload, p * PAYLOAD_SIZE, stream, p * PACKET_SIZE + 4, len);
		}
		return stream;
	}

	private static void send(OutputStream out, byte[] data) throws IOException {
		out.write(data);
		out.flush();
	}

	public static void main(String[] args) throws IOException {
		int port = 2000, usbPort = 2001;
		double frequency = 100, amplitude = 10000;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--usb-port")) usbPort = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--freq")) frequency = Double.parseDouble(args[i + 1]);
			else if (args[i].equals("--amplitude")) amplitude = Double.parseDouble(args[i + 1]);
		}
		SensorStandIn wifi = new SensorStandIn(port, false, frequency, amplitude);
		SensorStandIn serial = new SensorStandIn(usbPort, true, frequency, amplitude);
		System.out.println("Sensor stand-in: Wi-Fi on 127.0.0.1," + wifi.port() + ", USB line on 127.0.0.1," + serial.port()
				+ ", " + frequency + " Hz, " + amplitude + " counts");
		serial.start();
		wifi.run();
	}
}
