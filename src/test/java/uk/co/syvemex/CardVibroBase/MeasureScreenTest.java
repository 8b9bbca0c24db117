/*
 * Runs the measurement screen end to end against a SensorStandIn. The @Before step sets the static
 * settings the screen reads, such as the network, g units, a sensitivity of 22.05, a single point
 * P1 and a temporary output folder, then builds the screen. measureAll taps Start and polls until
 * Save is enabled, collecting each message shown on the way; save enters a memo in the save dialog
 * and confirms it. Tests compare the shown figures with values derived from PEAK_G and read the
 * CSV rows written. lineThatLoses and pipe build a TCP relay that drops a chosen byte range, used
 * for the USB handshake tests.
 */
package uk.co.syvemex.CardVibroBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sensor.SensorStandIn;
import uk.co.syvemex.CardVibroBase.model.SignalProcessor;
import uk.co.syvemex.CardVibroBase.settings.SettingsFile;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis;

/**
 * The measure screen against the sensor stand-in over Wi-Fi: a 100 Hz sine of 10000 counts, which
 * the app scales by 1.5 / 32768 counts and its full range 1 / (22.05 mV/g / 1000).
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureScreenTest {
	/**
	 * Worked: 1000 / 22.05 = 45.35, times 1.5 is 68.03, times 10000 / 32768 is about 20.76 g peak,
	 * so the RMS is about 14.68 g.
	 */
	static final double PEAK_G = 1.5 * (1000 / 22.05) * 10000 / 32768;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ActivityOAVibMeasureL measure;
	/**
	 * A LinkedHashSet keeps messages in first-seen order and keeps each repeated message only
	 * once.
	 */
	private final Set<String> messages = new LinkedHashSet<String>();

	@Before
	public void openOnAPoint() throws Exception {
		Phone.sensor(100, 10000);
		Phone.joinWifi("AIR-II-0042");
		SettingsState.networkName = "AIR-II-0042";
		SettingsState.useUsb = false;
		SettingsState.accelUnit = VibrationAnalysis.AccelerationUnit.ISOg;
		SettingsState.sensitivity = 22.05;
		SettingsState.selectedMeasureOnly = false;
		SettingsFile.plantName = "Plant";
		SettingsFile.machineName = "Pump";
		// Every point name is blanked first, so only P1 is named.
		Arrays.fill(SettingsFile.pointNames, "");
		SettingsFile.pointNames[0] = "P1";
		SettingsFile.loadCount = 0;
		SettingsFile.currentFolder = folder.getRoot() + "/";
		SettingsFile.decimalPlaces = 2;	// envelope E3
		measure = Robolectric.buildActivity(ActivityOAVibMeasureL.class).setup().get();
	}

	@After
	public void unplugUsb() {
		System.clearProperty("usb.devices");
		SettingsState.useUsb = false;
	}

	private String text(int id) {
		return ((TextView) measure.findViewById(id)).getText().toString();
	}

	private void measureAll() {
		Button save = measure.findViewById(R.id.ButtonCenterL);
		measure.findViewById(R.id.ButtonLeftL).performClick();
		// The lambda records the current message on every poll, so statuses shown only briefly
		// during the measurement are still captured.
		Phone.waitFor("the measurement", 60, () -> {
			messages.add(text(R.id.LabelMessageL));
			return save.isEnabled();
		});
	}

	private void save(String memo) {
		measure.findViewById(R.id.ButtonCenterL).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.OASaveDialogEditText)).setText(memo);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The condition is true at once; this waits only as long as Phone.waitFor takes before its
		// first check.
		Phone.waitFor("the save", 5, () -> true);
	}

	@Test
	public void startMeasuresAccelerationVelocityDisplacementAndEnvelope() {
		// "-.---" is what the screen shows before any measurement.
		assertEquals("-.---", text(R.id.OAVibMeasureLabelARMSL));
		measureAll();
		// Formatted with the default locale, as the screen formats its label.
		assertEquals(String.format("%1.3f", PEAK_G / Math.sqrt(2)), text(R.id.OAVibMeasureLabelARMSL));
		assertEquals(String.format("%1.3f", PEAK_G), text(R.id.OAVibMeasureLabelAPeakL));
		// A sine's crest factor is peak / RMS = sqrt 2, shown as 1.414.
		assertEquals("1.414", text(R.id.OAVibMeasureLabelACFL));
		// Velocity peak = a / (2 pi f) with 9810 mm/s^2 per g: 20.76 × 9810 / 628.3 is about 324
		// mm/s, with 1% tolerance, and 2% for the RMS.
		double velocityPeak = PEAK_G * 9810 / (2 * Math.PI * 100);
		assertEquals(velocityPeak, Double.parseDouble(text(R.id.OAVibMeasureLabelVPeakL)), velocityPeak * 0.01);
		assertEquals(velocityPeak / Math.sqrt(2), Double.parseDouble(text(R.id.OAVibMeasureLabelVRMSL)), velocityPeak * 0.02);
		// Displacement peak-to-peak = 2 × 1000 × a / (2 pi f)^2: 203,700 / 394,800 mm is about
		// 0.516 mm, so about 1032.
		double displacementPeakToPeak = 2 * 1000 * PEAK_G * 9810 / Math.pow(2 * Math.PI * 100, 2);
		assertEquals(displacementPeakToPeak, Double.parseDouble(text(R.id.OAVibMeasureLabelDPeakL)), displacementPeakToPeak * 0.01);
		// a 100 Hz sine has nothing in the 500 Hz - 10 kHz band of E3
		assertEquals(0.0, Double.parseDouble(text(R.id.OAVibMeasureLabelEPeakL)), 0.01);
		// Both statuses must have appeared, the envelope one formatted with 3 for E3.
		assertTrue(messages.contains(measure.getString(R.string.OAVibMeasureStatusTakingMesurement)));
		assertTrue(messages.contains(String.format(measure.getString(R.string.OAVibMeasureStatusTakingSE), 3)));
		assertTrue(((Button) measure.findViewById(R.id.ButtonRightL)).isEnabled());
	}

	@Test
	public void saveAppendsARowAndWritesTheHeaderOnce() throws Exception {
		measureAll();
		save("first");
		save("second");
		List<String> lines = Files.readAllLines(new File(folder.getRoot(), "P1.csv").toPath(), StandardCharsets.UTF_8);
		// Two saves to the same point give one header and two data rows in P1.csv, named after the
		// point.
		assertEquals(1, lines.stream().filter(l -> l.equals("EndOfHeader")).count());
		assertEquals("Point,P1", lines.get(7));
		String[] row = lines.get(lines.size() - 1).split(",");
		// A row has the 24 columns of the header line: the memo is last, column 4 holds the
		// acceleration RMS and column 11 the literal "<NUL>".
		assertEquals(24, row.length);	// the columns of the header line
		assertEquals("second", row[23]);
		assertEquals(PEAK_G / Math.sqrt(2), Double.parseDouble(row[4]), 0.001);
		assertEquals("<NUL>", row[11]);
		assertTrue(lines.get(lines.size() - 2).endsWith(",first"));
	}

	@Test
	public void backAndSpinnersAreGuardedWhileMeasuring() {
		measure.findViewById(R.id.ButtonLeftL).performClick();
		// Back while measuring only opens a confirmation dialog; the screen does not finish.
		measure.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(measure.getString(R.string.MeasuringBackDialogMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(measure.isFinishing());
		Spinner range = measure.findViewById(R.id.OAVibMeasureSpinnerRangeL);
		MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
		// The range spinner's touch listener returns true while measuring, so the touch is
		// consumed.
		assertTrue("the touch is swallowed", shadowOf(range).getOnTouchListener().onTouch(range, down));
	}

	@Test
	public void judgeOpensTheJudgementWithTheResults() {
		measureAll();
		measure.findViewById(R.id.ButtonRightL).performClick();
		Intent next = shadowOf(measure).getNextStartedActivity();
		assertEquals(ActivityJudgementL.class.getName(), next.getComponent().getClassName());
		ActivityJudgementL judgement = Robolectric.buildActivity(ActivityJudgementL.class, next).setup().get();
		assertTrue(judgement.findViewById(R.id.JudgementButtonISOL).isEnabled());
		assertTrue(judgement.findViewById(R.id.JudgementButtonBearingL).isEnabled());
		assertTrue(judgement.findViewById(R.id.JudgementButtonUserL).isEnabled());
		// The judgement intent carries the acceleration RMS as "UserValueA".
		assertEquals(PEAK_G / Math.sqrt(2), next.getDoubleExtra("UserValueA", 0), 0.001);
	}

	@Test
	public void measuresOverUsbAfterTheHandshake() throws Exception {
		SensorStandIn serial = new SensorStandIn(0, true, 100, 10000);
		serial.start();
		System.setProperty("usb.sensor", "127.0.0.1," + serial.port());
		System.setProperty("usb.devices", "AIR-II-U7");
		System.setProperty("sensor.address", "127.0.0.1,1");	// nothing over Wi-Fi
		SettingsState.useUsb = true;
		SettingsState.usbDeviceIndex = 0;
		measureAll();
		assertEquals(String.format("%1.3f", PEAK_G / Math.sqrt(2)), text(R.id.OAVibMeasureLabelARMSL));
		assertEquals(String.format("%1.3f", PEAK_G), text(R.id.OAVibMeasureLabelAPeakL));
		// After the measurement the reader reports its USB link ready.
		assertTrue(MyApp.getReader().IsLinkReady());
	}

	/**
	 * A USB line to the sensor that loses the bytes from dropFrom to dropTo of what the sensor
	 * sends: "1" for the init, 47 bytes for "get mac" and "OK" for "~" come first.
	 */
	private static int lineThatLoses(SensorStandIn sensor, int dropFrom, int dropTo) throws IOException {
		// The server accepts one connection on a free loopback port; a backlog of 1 is enough for
		// that.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				Socket app = server.accept();
				// Each accepted app connection gets its own new connection to the sensor.
				Socket line = new Socket(InetAddress.getLoopbackAddress(), sensor.port());
				// With 0 and 0 nothing is dropped: at < 0 never holds and at >= 0 always does.
				pipe(app.getInputStream(), line.getOutputStream(), 0, 0);
				// Only the sensor-to-app direction loses bytes, those at offsets dropFrom up to
				// but not including dropTo.
				pipe(line.getInputStream(), app.getOutputStream(), dropFrom, dropTo);
			} catch (IOException e) {
			}
		});
		// As a daemon, the thread cannot keep the JVM alive after the tests end.
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	/**
	 * Copies on its own daemon thread until the input ends; "at" counts bytes over all reads, so
	 * the drop range is in absolute stream offsets.
	 */
	private static void pipe(InputStream in, OutputStream to, long dropFrom, long dropTo) {
		Thread copy = new Thread(() -> {
			try {
				OutputStream out = new BufferedOutputStream(to);
				byte[] buffer = new byte[4096];
				long at = 0;
				int n;
				while ((n = in.read(buffer)) > 0) {
					for (int i = 0; i < n; i++, at++)
						if (at < dropFrom || at >= dropTo)
							out.write(buffer[i]);
					// Flushing after every read passes short replies on at once instead of holding
					// them in the buffer.
					out.flush();
				}
			} catch (IOException e) {
			}
		});
		copy.setDaemon(true);
		copy.start();
	}

	@Test
	public void aUsbHandshakeReplyThatNeverComesIsAskedForAgain() throws Exception {
		SensorStandIn serial = new SensorStandIn(0, true, 100, 10000);
		serial.start();
		System.setProperty("usb.devices", "AIR-II-U7");
		System.setProperty("sensor.address", "127.0.0.1,1");
		SettingsState.useUsb = true;
		SettingsState.usbDeviceIndex = 0;
		// Range 1 to 48 covers the 47-byte MAC reply after the one-byte "1"; range 48 to 50 covers
		// the two bytes of "OK".
		int[][] lost = {{1, 48}, {48, 50}};	// the MAC reply, then the "~" reply
		for (int[] bytes : lost) {
			// Disconnecting makes the next measurement open a new link, through the newly set
			// relay port.
			MyApp.getReader().disconnect();
			System.setProperty("usb.sensor", "127.0.0.1," + lineThatLoses(serial, bytes[0], bytes[1]));
			measureAll();
			assertEquals(String.format("%1.3f", PEAK_G), text(R.id.OAVibMeasureLabelAPeakL));
		}
	}

	@Test
	public void turningTheScreenBeforeAMeasurementShowsNoResults() {
		ActivityController<ActivityOAVibMeasureL> screen = Robolectric.buildActivity(ActivityOAVibMeasureL.class).setup();
		// The recreated screen has not measured, so it must show the placeholder, not stale
		// values.
		measure = screen.recreate().get();
		assertEquals("-.---", text(R.id.OAVibMeasureLabelARMSL));
	}

	@Test
	public void aSaveThatCannotBeWrittenSaysSoAndKeepsSave() {
		measureAll();
		// "removed" is never created, so the write fails; the toast reports it and Save stays
		// enabled.
		SettingsFile.currentFolder = folder.getRoot() + "/removed/";
		save("lost");
		assertEquals(measure.getString(R.string.OASaveDialogSaveFailedL), ShadowToast.getTextOfLatestToast());
		assertTrue(measure.findViewById(R.id.ButtonCenterL).isEnabled());
	}

	@Test
	public void aClippedFrameIsReportedOverRange() throws Exception {
		Phone.sensor(100, 40000);	// beyond the 16-bit range: the samples clip at 32767
		measureAll();
		String overRange = measure.getString(R.string.WaveAnalysisStatusOverRange);
		// The over-range text ends one of the collected messages, so the wait must have seen it.
		assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.endsWith(overRange)));
	}

	@Test
	public void envelopesE1AndE2WeightASineInTheirBand() throws Exception {
		double[][] stages = {{0, 50, 0.72}, {1, 250, 0.862}};	// spinner position, sine Hz, weighting
		for (double[] stage : stages) {
			// The reader is disconnected so that it reconnects to the sensor Phone.sensor has just
			// started.
			MyApp.getReader().disconnect();
			Phone.sensor(stage[1], 10000);
			((Spinner) measure.findViewById(R.id.OAVibMeasureSpinnerETypeL)).setSelection((int) stage[0]);
			measureAll();
			assertEquals("", SignalProcessor.lastError);
			// Expected peaks: E1 at 50 Hz is 0.72 × 20.76, about 14.9; E2 at 250 Hz is 0.862 ×
			// 20.76, about 17.9; tolerance 10%.
			double peak = PEAK_G * stage[2];
			assertEquals(peak, Double.parseDouble(text(R.id.OAVibMeasureLabelEPeakL)), peak * 0.1);
		}
	}

	@Test
	public void aBlankPointBetweenNamesLeavesSaveTrendAndRelaunchOnTheNamedPoint() throws Exception {
		// Points 1 and 3 are named and point 2 is left blank; point 3's spinner position 2 yields
		// Direction Axial in the CSV.
		SettingsFile.rootFolder = folder.newFolder("root").getPath();
		SettingsFile.setupFolder = folder.newFolder("setup").getPath();
		ActivityPointSettingL points = Robolectric.buildActivity(ActivityPointSettingL.class).setup().get();
		((EditText) points.findViewById(R.id.PointSettingTextPlantInputL)).setText("Mill");
		((EditText) points.findViewById(R.id.PointSettingTextMachineInputL)).setText("Fan 2");
		((EditText) points.findViewById(R.id.PointSettingTextPointInput1L)).setText("DE-bearing");
		((EditText) points.findViewById(R.id.PointSettingTextPointInput3L)).setText("NDE-bearing");
		((Spinner) points.findViewById(R.id.PointSettingSpinnerPointInput3L)).setSelection(2);
		points.findViewById(R.id.ButtonLeftL).performClick();
		// Reloading reads back what the point settings screen saved.
		SettingsFile.loadSettings();	// as the next launch in the same process does

		measure = Robolectric.buildActivity(ActivityOAVibMeasureL.class).setup().get();
		Spinner point = measure.findViewById(R.id.SpinnerPointL);
		// The blank point is skipped, so two points remain and position 1 is NDE-bearing.
		assertEquals(2, point.getCount());
		point.setSelection(1);
		measureAll();
		save("first");
		save("second");
		List<String> lines = Files.readAllLines(new File(SettingsFile.currentFolder, "NDE-bearing.csv").toPath(), StandardCharsets.UTF_8);
		assertEquals(Arrays.asList("Point,NDE-bearing", "Direction,Axial"), lines.subList(7, 9));

		ActivityTrendGraphL trend = Robolectric.buildActivity(ActivityTrendGraphL.class).setup().get();
		((Spinner) trend.findViewById(R.id.SpinnerPointL)).setSelection(1);
		TextView message = trend.findViewById(R.id.LabelMessageL);
		// The trend message contains "\nto " once NDE-bearing's saved rows have been read.
		Phone.waitFor("the trend of NDE-bearing", 5, () -> message.getText().toString().contains("\nto "));
	}
}
