/*
 * Runs one measurement cycle against a sensor reached over USB serial or TCP. Configure sets the
 * config bits, sample rate, block size and timings. startRun sends the start command from a new
 * thread, which also clears the counters and sets running. The caller then calls pollReceive
 * repeatedly: it reads fixed 1458-byte packets, appends their payloads to rawBuffer until
 * frameLength*2 bytes are held, then decodes samples and three header words. GetScaledSamples
 * turns counts into values, and GetSpectrum and GetMeasurement build the spectrum and its peak and
 * RMS measures from those values. All stages share the instance fields.
 */
package uk.co.syvemex.CardVibroBase.device;

import android.os.SystemClock;
import android.util.Log;

import uk.co.syvemex.CardVibroBase.transport.settings.ConnectionState;
import uk.co.syvemex.CardVibroBase.model.AnalysisSettings;
import uk.co.syvemex.CardVibroBase.model.SignalProcessor;
import uk.co.syvemex.CardVibroBase.model.types.DetectionMode;
import uk.co.syvemex.CardVibroBase.model.types.Domain;
import uk.co.syvemex.CardVibroBase.model.types.Quantity;
import uk.co.syvemex.CardVibroBase.model.types.Scale;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;
import uk.co.syvemex.CardVibroBase.settings.UnitConversions;

public class VibrationReader {
	/**
	 * A decoded sample at or beyond either limit sets clipped.
	 */
	public static int minSampleValue = -32500;
	public static int maxSampleValue = 32500;
	/**
	 * After a rejected packet, pollReceive gives up once this long has passed since the last
	 * received bytes.
	 */
	public static int replyTimeoutMs = 300;
	public static int idleTimeoutMs = 3 * 1000;
	public static int extraDelayMs = 300;
	public static int settleMsPerBlock = 300;

	private ConnectionState state = ConnectionState.Ready;

    public enum Measure {
        SpectraPeak, SpectraPeakPos, SpectraOverall, SpectraCrestFactor, SpectraInterval,
        TimeWavePeak, TimeWaveOverall, TimeWaveCrestFactor, TimeWaveInterval,
    }

    private Link link = null;
    public boolean busy = false;
    /**
     * Indexed by setSampleRateIndex without a bounds check.
     */
    private int [] sampleRates = new int[] {76800, 51200, 38400, 25600, 12800, 5120, 2560, 1280, 640, 256};
    private int [] blockSizes = new int[] {256, 512, 1024, 2048, 4096, 8192, 16384, 32768};
    /**
     * Indexed by gainIndex, which comes from header[2]; an out-of-range index is treated as gain 1
     * in GetScaledSamples.
     */
    private int [] gains = new int[] {1, 2, 5, 10, 20, 50, 100, 200};

    /**
     * appendPacket accepts at most min(frameLength*2, this length) bytes per frame.
     */
    private byte[] rawBuffer = new byte[5000000];
    private int byteCount = 0;
    private double supplyVoltage;
    private boolean statusFlag;
    private int statusValue;
    private int gainIndex;
    private short[] samples = null;
    /**
     * Each packet holds a little-endian payload length in bytes 0-1 and the payload from byte 4,
     * so at most 1454 payload bytes.
     */
    private byte[] packetBuffer = new byte[1458];
    public double scaleFactor = 1.0;
    private double[] timeWaveSamples;
    private double[] spectrum;
	private int packetOffset = 0;
	private int sampleRate = 76800;
	public  int blockSize = 4096;
	/**
	 * Sentinel for fftIndex; Configure with NoDC 0 yields -1 and selects the other start-command
	 * branch.
	 */
	public int noIndex = -1;
	public int bandwidth = 100000;
	private int configBits = 0x62;
	/**
	 * Counted in 16-bit words; a frame is blockSize + 3 words.
	 */
	private int headerLength = 3;		// extra data sent after samples
	private int header[] = new int[headerLength];

	private int fftIndex = 1;
	public boolean clipped = false;
	private int packetCount = 0;
	public boolean running = false;
	public boolean connected = false;

    // timings
	private long runStartMs; 			// clock time of start of io
	public long lastTxMs;
	public long firstReceiveMs;		// time of receipt of first data
	public long lastReceiveMs;		// time of receipt of last data
	public long frameIntervalMs;
	public long elapsedMs;			// milliseconds since start;
	public long baseIntervalMs;
	public long expectedDurationMs;
	long startTimeMs;

	// State information
	public boolean timedOut = false;
	public boolean powerSaving = false;
	public boolean cancelled = false;


	/**
	 * measures
	 */
	private double spectraPeak;
	private double spectraOverall;
	private double timeWavePeak;
	private double timeWaveOverall;
	public boolean hasNewData;
	/**
	 * Set in sendStartCommand; it is 0 before the first start, so appendPacket rejects every
	 * packet until then.
	 */
	private int frameLength;

	private void SetSupplyVoltage (double v) { this.supplyVoltage = v; }
	private void SetStatusValue (int v) { this.statusValue = v; }

	/**
	 * Returns the measurement value
	 *
	 * @param measure The measure to return
	 * @return the measurement
	 */
	public double GetMeasurement (Measure measure) {
		// The spectrum is built lazily from timeWaveSamples, so GetScaledSamples must have run
		// first.
		if (spectrum == null)
			GetSpectrum();
		switch (measure) {
			case SpectraPeak:
				spectraPeak = SignalUtils.peak(spectrum) * UnitConversions.accelerationScale();
				return spectraPeak;

			case SpectraPeakPos:
				// The peak index is mapped onto 0..sampleRate/2.56. For 1601 points, rate 25600
				// and a peak at index 800, this gives 800/1600*10000 = 5000.
				double i = SignalUtils.peakIndex(spectrum);
				double s = spectrum.length - 1;
				return i / s * this.sampleRate / 2.56;

			case SpectraOverall:
				spectraOverall = SignalUtils.rms(spectrum) * UnitConversions.accelerationScale();
				return spectraOverall;

			case SpectraCrestFactor:
				// Uses the peakand overall values stored by the last SpectraPeak and
				// SpectraOverall calls, so request those first; before that both are 0 and the
				// ratio is NaN.
				return spectraPeak / spectraOverall;

			case SpectraInterval:
				double df;
				if (spectrum.length < 2)
					df = 0;
				else
					df = (double) sampleRate / (2.0 * spectrum.length);
				return df;

			case TimeWavePeak:
				timeWavePeak = SignalUtils.peak(timeWaveSamples) * UnitConversions.accelerationScale();
				return timeWavePeak;

			case TimeWaveOverall:
				timeWaveOverall = SignalUtils.rms(timeWaveSamples)* UnitConversions.accelerationScale();
				return timeWaveOverall;
			case TimeWaveCrestFactor:
				// Like the spectral crest factor, this depends on TimeWavePeak and TimeWaveOverall
				// having been requested first.
				return timeWavePeak / timeWaveOverall;

			case TimeWaveInterval:
				return 1 / (double)this.sampleRate;
		}
		return 0;
	}
	public int Read (byte[] data, int offset, int maxLength) {
		return this.link.read(data, offset, maxLength);
	}

	public ConnectionState getState() {
		return state;
	}

	public void setGainIndex (int index) {
		this.gainIndex = index;
	}
	/**
	 * Configures the data acquisition
	 *
	 * @param tp    Sample rate
	 * @param nfft  Number of points in the spectra
	 * @param AA    Anti aliasing filter
	 * @param HS    Hardware scaling
	 * @param HPF   High pass filter mode
	 * @param NA    Number of averages
	 * @param PS    Power saving mode
	 * @param NoDC  No DC value
	 */
	public void Configure(int tp, int nfft, boolean AA, boolean HS, int HPF, int NA, boolean PS,
						  int NoDC) {
		int config;
		// The anti-aliasing flag picks the base bits. For example AA on, HS on, HPF 0, NA 4 and PS
		// off give 0x200|2|0x20|0x40 = 0x262.
		if (AA)
			config = 0x200;
		else
			config = 0x101;
		// With HS off, scaleFactor 0.1 makes GetScaledSamples output ten times larger than with HS
		// on.
		if (HS)
			scaleFactor = 1.0;
		else
			scaleFactor = 0.1;
		if (HS)
			config |= 2;

		// HPF 1 sets 0x08, 2 sets 0x04, and 3 adds nothing. Any other value sets 0x10 for one
		// average, otherwise 0x20.
		switch (HPF) {
		case 1:
			config |= 8;
			break;
		case 2:
			config |= 4;
			break;
		case 3:
			break;
		default:
			if (NA == 1)
				config |= 0x10;
			else
				config |= 0x20;
		}
		if (!PS)
			config |= 0x40;
		configBits = config;
		this.sampleRate = tp;
		blockSize = nfft;
		// NoDC 0 gives -1, the noIndex value.
		this.fftIndex = NoDC - 1;
		// Must follow the rate and size update; a rate of 0 makes the division there throw
		// ArithmeticException.
		computeTimings();
	}

	public void SendCommand (String s) {
		// Uses the platform default charset, unlike writeText.
		byte[] b = s.getBytes();
		link.write(b, 0, b.length);
	}
	public void SetLinkFlag (boolean flag) {
		link.setPolling(flag);
	}

	/**
	 * Sends the window command with the Wi-Fi channel and transmit power to the device
	 */
    public boolean sendWindow(int channel, int power) {
        // Each value is printed as 8-digit uppercase hex, e.g. channel 6 becomes 00000006; a
        // checksum and carriage return are then appended.
        String msg = "0000000019," + String.format("%08X", channel) + ",0000001A," + String.format("%08X", power) + ",00000000,00000100,";
        String chk = SignalUtils.checksum(msg);
        msg = msg + chk + "\r";
        // Clearing running stops pollReceive from reading until the next start command.
        running = false;
        link.writeText(msg);
        return true;
    }

	/**
	 * Connects to the device
	 *
	 * @param useUSB
	 *            Flag to set the device to use USB
	 * @param scanPort
	 *            parameter string for the USB connection
	 */
	public boolean connect(boolean useUSB, String scanPort) {
        // A second call while connected keeps the existing link and only resets clipped.
        if (!connected) {
            if (useUSB)
                link = new SerialLink(scanPort + ",230400,RTS/CTS");
            else
                link = new TcpLink(System.getProperty("sensor.address", "1.2.3.4,2000"));
            connected = link.connect()==1;
            Log.d("Connect", "Connected:" + GetLinkDescription());
        } else {
            Log.d("Connect", "Already Connected");
            connected = true;
        }
        clipped = false;
        return connected;
	}

	/**
	 * Appends the packet onto the recieve buffer
	 *
	 * @param raw The received packet
	 * @return true if the packet is valid or false if it is not
	 */
	public boolean appendPacket (byte[] raw) {
		// The length is little-endian: bytes 0xAE, 0x05 give 0x05AE = 1454, the largest payload a
		// 1458-byte packet passes with.
		int len = (raw[0] & 0xFF) + ((raw[1] & 0xFF) << 8);
		if (len > raw.length - 4)	// error in length
			return false;
		int capacity = Math.min(frameLength * 2, rawBuffer.length);
		// Rejects any payload that would run past the frame; pollReceive then sets timedOut.
		if (len > capacity - byteCount)	// more data than the frame holds
			return false;
		byteCount += SignalUtils.copyBytes(rawBuffer, byteCount, raw, 4, len);
		return true;
	}

	/**
	 * Converts counts as 1.5 / (scaleFactor * gain) * fullRange * count / 32768, then removes the
	 * mean. For example count 16384 with gain 1, scaleFactor 1 and fullRange 1 gives 0.75 before the
	 * mean is taken off.
	 */
	public double[] GetScaledSamples (double fullRange, int idx) {
        double mean = 0;
        this.timeWaveSamples = new double[samples.length];
		// Needs samples from extractSamples or prepareScaling.
		double g = (gainIndex >= 0 && gainIndex < gains.length) ? gains[gainIndex] : 0;
		if (g == 0)
			g = 1.0;
		for (int i = 0; i < samples.length; i++) {
            // With count 16384, gain index 2 (gain 5), scaleFactor 0.1 and fullRange 2, this gives
            // 1.5/0.5*2*0.5 = 3.0.
            this.timeWaveSamples[i] = 1.5 / (scaleFactor * g) * fullRange * ((double) samples[i] / 32768)
            ;
            mean += this.timeWaveSamples[i];
		}
        // Subtracting the mean removes any constant offset from the waveform.
        mean /= samples.length;
        for (int i = 0; i < samples.length; i++) {
            this.timeWaveSamples[i] -= mean;
        }
		Log.d("GetScaledSamples", "Scale: " + fullRange + ", Gain: " + g + ", Samples: " + samples.length);
        return this.timeWaveSamples;
    }

	public double getSupplyVoltage () {
		return supplyVoltage;
	}




	public int setSampleRateIndex (int index) {
		// Returns the rate it set, e.g. index 3 gives 25600; it does not recompute the timings.
		return sampleRate = sampleRates[index];
	}

	public boolean processPacket(byte[] packet) {
		if (appendPacket(packet)) {
			// Only accepted packets are counted.
			packetCount++;
			return true;
		}
		return false;
	}

	public int  blockSizeAt(int index) {
		return blockSizes[index];
	}

	public boolean isStatusFlag () {
		return statusFlag;
	}

	public int getStatusValue() {
		return statusValue;
	}

    public boolean SetPowerSaving(int sleepTime) {
        // sleepTime must stay at or below 2147 for the product to fit in an int.
        int st = sleepTime * 1000000;
        String msg;
        if (sleepTime == 0)
            msg = "0000000000,00000040,";
        else
            msg = "0000000018," + String.format("%08X", st) + ",00000000,00000080,";
        String chk = SignalUtils.checksum(msg);
        msg += chk + "\r";
        running = false;
        // Set only when sleepTime is 0, the branch that sends the shorter message;
        // GetLinkDescription then reports power saving.
        powerSaving = sleepTime == 0;
        link.writeText(msg);
        return true;
    }

	public int getSampleRate() {
		return sampleRate;
	}

	public boolean IsLinkReady () {
		return link.isPolling();
	}

	public int GetProgress() {
		int progress = 0;
		if (running) {
			final long now = SystemClock.elapsedRealtime();
			// With block 4096 at 25600 the interval is 160 ms, so 80 ms after the start this gives
			// 50. An interval of 0 jumps straight to 100.
			if (frameIntervalMs != 0)
				progress = (int) (100 * (now - runStartMs) / frameIntervalMs);
			else
				progress = 100;
		}
		if (progress > 100)
			progress = 100;
		return progress;
	}

	public int getReceiveProgress() {
		int progress = 0;
		if (running) {
			// The period is the extra delay plus the settle time, measured from the first received
			// byte. For block 4096 it is 460 + 600 - 160 = 900 ms, so 450 ms gives 50.
			long periodMs = (expectedDurationMs - frameIntervalMs);
			if (firstReceiveMs != 0 && periodMs != 0) {
				final long now = SystemClock.elapsedRealtime();
				progress = (int) (100 * (now - firstReceiveMs) / periodMs);
			}
		}
		if (progress > 100)
			progress = 100;
		return progress;
	}


	public String startRun() {
		String message = "";
		Log.d("Run", message);
		beginReceive();
		return message;
	}

	/**
	 * Sets the recieve flag and sends the collect message
	 */
	public void beginReceive() {
		// The state is set before the send, so callers see ReceiveBegin while the start thread is
		// running.
		state = ConnectionState.ReceiveBegin;
        sendStartCommand();
	}

	/**
	 * Returns the description of the link
	 *
	 * @return A description of the link
	 */
	public String GetLinkDescription () {
        if (link == null || !connected)
            return "Not Connected";
        if (powerSaving)
            return "In Power Saving Mode";
        else
            return "Connected using - " + SignalUtils.join(link.parts);
	}

    public boolean isConnected() {
        return connected;
    }

    public boolean disconnect() {
        Log.d("Disconnect", "Link:" + (link != null ? "LinkActive" : "LinkNull"));
        // The link object is kept but connected is cleared, so the next connect builds a new link.
        if (link != null) {
            link.setPolling(false);
            link.shutdown();
        }
        connected = false;
        return true;
    }

	/**
	 * Marks the receive buffer as full and clears the status values
	 *
	 */
	public void prepareScaling() {

		// Used after a timeout: it claims a full frame and leaves an all-zero sample array, so
		// scaling yields zeros, with supply voltage 0, status 0 and gain 1.
		this.byteCount = frameLength * 2;
		this.samples = new short[byteCount / 2 - headerLength];
        SetSupplyVoltage(0.0);
        SetStatusValue(0);
        setGainIndex(0);
	}

    /**
     * Extract Time samples from raw buffer
     */
    public void extractSamples() {
        // For block 4096 the frame is 8198 bytes, giving 8198/2 - 3 = 4096 samples.
        this.samples = new short[byteCount / 2 - headerLength];
        int buf_idx = 0;
        double scale;
        Log.d("ExtractSamples", "Samples=" + this.samples.length);
        clipped = false;
        for (int i = 0; buf_idx < this.byteCount - headerLength * 2; i++) {
            // Samples are little-endian; bytes 0x00, 0x80 give 0x8000, which is sign-extended to
            // -32768 and marked clipped.
            int temp = (rawBuffer[buf_idx + 1] & 0xFF) << 8 | rawBuffer[buf_idx] & 0xFF;
            if ((temp & 0x8000) == 0x8000)
                temp |= 0xFFFF0000;
            if (temp <= minSampleValue || temp >= maxSampleValue) {
                clipped = true;
            }
            this.samples[i] = (short) temp;
            buf_idx += 2;
        }
        // The last three words go into header without sign extension.
        for (int i = 0; buf_idx < this.byteCount; i++) {
            int temp = (rawBuffer[buf_idx + 1] & 0xFF) << 8 | rawBuffer[buf_idx] & 0xFF;
            this.header[i] = temp;
            buf_idx += 2;
        }
        // Supply Voltage
        scale = 2.88 * this.header[0] / 700;
        SetSupplyVoltage(scale);
        // status msg
        statusFlag = (this.header[1] & 0x8000) == 0x8000;
        statusValue = this.header[1] & 0x7FFF;
        // Gain
        this.setGainIndex(this.header[2]);
    }



	public double[] GetSpectrum() {
        // The result is cached; pollReceive clears it only when a new frame completes. The window
        // type is read from settings when the spectrum is computed.
        if (spectrum == null) {
            AnalysisSettings opts = new AnalysisSettings();
            opts.samples = UnitConversions.copyArray(timeWaveSamples);
            opts.unit = Quantity.Acceleration;
            opts.resolution = getSampleRate();
            opts.displayMode = Scale.Normal;
            opts.waveform = Domain.TimeWaveform;
            opts.detectionMode = DetectionMode.Normal;

            // The window type is chosen by SettingsState.windowTypeIndex.
            SignalProcessor.applyWindowAndFft(opts, WindowFunctions.WindowType.fromIndex(SettingsState.windowTypeIndex));
            spectrum = UnitConversions.copyArray(opts.samples);
        }
		Log.d("Spectrum", "Len=" + spectrum.length);
		return spectrum;
	}

	public long getElapsedSinceStart() {
		// Measures from markStart; before markStart, startTimeMs is 0.
		return SystemClock.elapsedRealtime() - startTimeMs;
	}
	public void markStart() {
		startTimeMs = SystemClock.elapsedRealtime();
	}

	public void computeTimings () {
		// Whole milliseconds: 1000*4096/25600 = 160.
		frameIntervalMs = 1000 * this.blockSize / this.sampleRate;
		baseIntervalMs = frameIntervalMs;
		expectedDurationMs = frameIntervalMs + extraDelayMs;
		// Shift binds after the multiply, so this is 100*blockSize/256. Block 1024 gives 400, but
		// 400/800 is 0 in integer division, so 2048 adds 300, 4096 adds 600 and 8192 adds 1200.
		int i = 100 * this.blockSize >> 8;
		if (i >= 400)		// 	for block sizes of 1024 and above
			expectedDurationMs += i / 800 * settleMsPerBlock;
	}

	public void UpdateElapsed() {
		elapsedMs = SystemClock.elapsedRealtime() - runStartMs;

	}

    /**
     * Polls the link for packet data
     *
     * @return the number of bytes received, or -1 once scaling is complete
     */
    public int pollReceive() {
        if (running) {
            // A full buffer is decoded on the call after the last packet arrives; that call
            // returns -1 and stops the run.
            if (byteCount == frameLength * 2) {
                extractSamples();
                state = ConnectionState.ScalingComplete;
                running = false;
                return -1;
            }

            while (true) {
                // Reads until the link returns 0. Partial reads build up at packetOffset until
                // 1458 bytes make a packet, and any leftover partial packet waits for the next
                // poll.
                int len = link.read(packetBuffer, packetOffset, packetBuffer.length - packetOffset);

                if (len == 0)
                    break;
                if (firstReceiveMs == 0)
                    firstReceiveMs = SystemClock.elapsedRealtime();
                lastReceiveMs = SystemClock.elapsedRealtime();
                packetOffset += len;
                if (packetOffset == packetBuffer.length) {
                    packetOffset = 0;
                    if (byteCount == 0)
                        state = ConnectionState.ReceiveBegin;
                    if (processPacket(packetBuffer)) {
                        // A full frame sets ReceiveComplete and drops the cached spectrum so
                        // GetSpectrum recomputes it.
                        if (byteCount == frameLength * 2) {
                            state = ConnectionState.ReceiveComplete;
                            this.spectrum = null;
                            UpdateElapsed();
                        }
                    } else {
                        // Reading continues after a rejected packet; the timeout check below ends
                        // the run.
                        timedOut = true;
                    }
                }
            }

            if (timedOut) {
                if (lastReceiveMs != 0
                        && SystemClock.elapsedRealtime() - lastReceiveMs > replyTimeoutMs) {
                    prepareScaling();
                    state = ConnectionState.ScalingComplete;
                    running = false;
                    return -1;
                }
            }
        }

        // Also returned when not running, so callers get the bytes held so far.
        return byteCount;
    }

    /**
     * Construct and send the start command
     */
    public void sendStartCommand() {
        // The noIndex sentinel is sent as 0.
        int copyFftIndex = fftIndex == noIndex ? 0 : fftIndex;
        // Set here so appendPacket's capacity matches the block size being requested.
        this.frameLength = blockSize + headerLength;

        // Values are 8-digit hex, e.g. a sample rate of 25600 becomes 00006400.
        String commandString = "0000000001," + String.format("%08X", sampleRate) + ",00000002," + String.format("%08X", blockSize) + ",00000003," + String.format("%08X", configBits) + ",00000004," + String.format("%08X", copyFftIndex) + ",00000005,00000000,00000006," + String.format("%08X", bandwidth) + ",00000007,00000010,00000000,00000003,";

        if (fftIndex == noIndex) {
            // With no FFT index, the sample rate and min(sampleRate, blockSize) are sent;
            // otherwise both fields are zero.
            commandString += "0000001B," + String.format("%08X", sampleRate) + ",0000001C," + String.format("%08X", Math.min(sampleRate, blockSize)) + ",";
        } else {
            commandString += "0000001B,00000000,0000001C,00000000,";
        }
        // 0x12C00 is 76800; only a sample rate of 51200 switches it to 0xC800, which is 51200.
        int newSampleRate = 0x12C00;
        if (sampleRate == 51200) {
            newSampleRate = 0xC800;
        }
        commandString += "0000001F," + String.format("%08X", newSampleRate) + ",";
        final String checksum = SignalUtils.checksum(commandString);
        final String command = commandString + checksum + "\r";

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Counters are cleared and running is set on the new thread, just before the
                // write, so a pollReceive call straight after beginReceive may still see the
                // previous run's values.
                packetCount = 0;
                packetOffset = 0;
                byteCount = 0;
                running = true;
                hasNewData = false;
                timedOut = false;
                cancelled = false;
                lastReceiveMs = lastTxMs = 0;
                link.writeText(command);
                runStartMs = SystemClock.elapsedRealtime();
                firstReceiveMs = 0;
            }
        }).start();
    }

	public void resetLink() {
		// Only SerialLink acts on this, toggling its chunk size; TcpLink keeps Link's no-op.
		link.reset();
	}
}
