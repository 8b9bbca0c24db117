/*
 * Robolectric tests of the point-settings screen and the trend graph. Each test writes into its
 * own temporary root, setup and output folders, and a @Before step resets the static SettingsFile
 * and SettingsState fields, because those statics would otherwise carry over from one test to the
 * next in the same JVM. The trend tests first write a point CSV through pointCsv. They then build
 * ActivityTrendGraphL and check its spinners, message text, buttons and the file it saves.
 */
package uk.co.syvemex.CardVibroBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.syvemex.CardVibroBase.settings.SettingsFile;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis.AccelerationUnit;

@RunWith(RobolectricTestRunner.class)
public class PointAndTrendTest {
	/**
	 * A new temporary folder is created before each test and deleted after it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void folders() throws Exception {
		// Acceleration in g makes the expected measure labels read "A[g]".
		SettingsState.accelUnit = AccelerationUnit.ISOg;
		SettingsFile.rootFolder = folder.newFolder("root").getPath();
		SettingsFile.setupFolder = folder.newFolder("setup").getPath();
		SettingsFile.outputFolder = folder.newFolder("output").getPath();
		// Empty plant, machine and point names mean no point is chosen; the first test relies on
		// this to get the no-point dialog.
		SettingsFile.plantName = "";
		SettingsFile.machineName = "";
		// Clears every point slot, not only the first, so names written by an earlier test cannot
		// leak in.
		Arrays.fill(SettingsFile.pointNames, "");
	}

	/**
	 * Sets the text directly, without key events, so it bypasses any input filtering done by key
	 * listeners.
	 */
	private static void type(ActivityPointSettingL screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	@Test
	public void pointSettingsRefuseEmptyNamesThenSaveAndMakeTheFolder() throws Exception {
		ActivityOAVibMeasureL measure = Robolectric.buildActivity(ActivityOAVibMeasureL.class).setup().get();
		// The dialog shown while the measure screen was being set up.
		AlertDialog noPoint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(measure.getString(R.string.OAVibMeasureDialogNoPointMessage), shadowOf(noPoint).getMessage().toString());
		noPoint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polls until an activity start has been recorded, because the start may not be recorded
		// at the moment the click returns.
		Phone.waitFor("the point settings", 5, () -> shadowOf(measure).peekNextStartedActivity() != null);
		Intent next = shadowOf(measure).getNextStartedActivity();
		assertEquals(ActivityPointSettingL.class.getName(), next.getComponent().getClassName());
		// Built from the recorded intent so that any extras set by the measure screen reach the
		// point-settings screen.
		ActivityPointSettingL points = Robolectric.buildActivity(ActivityPointSettingL.class, next).setup().get();

		Button ok = points.findViewById(R.id.ButtonLeftL);
		// All fields are empty here, and the refusal names the plant first.
		ok.performClick();
		assertEquals(points.getString(R.string.EditPlantHintName), ShadowToast.getTextOfLatestToast());
		type(points, R.id.PointSettingTextPlantInputL, "Mill");
		type(points, R.id.PointSettingTextMachineInputL, "Fan 2");
		// A point name of only spaces is refused like an empty one; the toast changes to the point
		// hint and the screen stays open.
		type(points, R.id.PointSettingTextPointInput3L, "  ");
		ok.performClick();
		assertEquals(points.getString(R.string.EditPointHintName), ShadowToast.getTextOfLatestToast());
		assertFalse(points.isFinishing());

		type(points, R.id.PointSettingTextPointInput3L, "NDE");
		((Spinner) points.findViewById(R.id.PointSettingSpinnerPointInput3L)).setSelection(2);
		ok.performClick();
		assertTrue(points.isFinishing());
		List<String> saved = Files.readAllLines(new File(SettingsFile.setupFolder, "setting.csv").toPath(), StandardCharsets.UTF_8);
		assertTrue(saved.contains("Plant,Mill"));
		assertTrue(saved.contains("Machine,Fan 2"));
		assertTrue(saved.contains("Point,NDE"));
		assertTrue(saved.contains("AttachType,Axial"));
		// Saving also creates the folder rootFolder/plant/machine.
		assertTrue(new File(SettingsFile.rootFolder + "/Mill/Fan 2").isDirectory());
	}

	/** A point's CSV as the measure screen writes it. */
	private File pointCsv(String... rows) throws Exception {
		SettingsFile.plantName = "Mill";
		SettingsFile.machineName = "Fan 2";
		SettingsFile.pointNames[0] = "NDE";
		SettingsFile.currentFolder = folder.getRoot() + "/";
		StringBuilder csv = new StringBuilder("Manufacturer,IMV CORPORATION\r\nModel,VP-2012(A)\r\nVersion,1.00\r\nResolution,16bit\r\n"
				+ "SamplingFreq,51200\r\nPlant,Mill\r\nMachine,Fan 2\r\nPoint,NDE\r\nDirection,Vertical\r\n"
				+ "Day,Time,Range,SampleTime,A-rms,A-Peak,A-CF,V-rms,V-Peak,V-CF,D-Peak,E1-rms,E1-Peak,E1-CF,E2-rms,E2-Peak,E2-CF,E3-rms,E3-Peak,E3-CF,E4-rms,E4-Peak,E4-CF,Memo\r\n"
				+ "[Year/Month/Day],[Hour:Min:Sec],[X],[sec],[g],[g],[CF],[mm/s],[mm/s],[CF],[um],[gE],[gE],[CF],[gE],[gE],[CF],[gE],[gE],[CF],[gE],[gE],[CF],\r\n"
				+ "EndOfHeader\r\n");
		for (String row : rows)
			csv.append(row).append("\r\n");
		File file = new File(folder.getRoot(), "NDE.csv");
		Files.write(file.toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String row(String time, double arms) {
		// A-Peak is arms × 1.4 with a crest factor of 1.4. V and D are fixed. E1, E2 and E4 are
		// "<NUL>", and only E3 carries numbers (0.1, 0.2, 2.0). This is why the measure list holds
		// A, V, D and E3 and no other envelope. For example, row("11:00:00", 2.0) gives A-rms 2.0
		// and A-Peak 2.8.
		return "2026/12/01," + time + ",Auto,0.1," + arms + "," + arms * 1.4 + ",1.4,2.0,2.8,1.4,10.0,<NUL>,<NUL>,<NUL>,<NUL>,<NUL>,<NUL>,0.1,0.2,2.0,<NUL>,<NUL>,<NUL>,memo";
	}

	@Test
	public void trendGraphDrawsReloadsAndSavesTheChosenRange() throws Exception {
		pointCsv(row("10:00:00", 1.0), row("11:00:00", 2.0), row("12:00:00", 3.0));
		ActivityTrendGraphL trend = Robolectric.buildActivity(ActivityTrendGraphL.class).setup().get();
		Spinner measure = trend.findViewById(R.id.TrendGraphSpinnerMeasureL);
		// One label per measure that has values, in column order, with its unit.
		assertEquals(Arrays.asList("A[g]", "V[mm/s]", "D[um]", "E3[um]"), Arrays.asList(measure.getItemAtPosition(0).toString(),
				measure.getItemAtPosition(1).toString(), measure.getItemAtPosition(2).toString(), measure.getItemAtPosition(3).toString()));
		assertEquals(3, ((Spinner) trend.findViewById(R.id.TrendGraphSpinnerVerticalAxisL)).getCount());
		// With three rows, From offers two starts (10:00 and 11:00), so the last row is never a
		// start.
		assertEquals(2, ((Spinner) trend.findViewById(R.id.TrendGraphSpinnerFromL)).getCount());
		TextView message = trend.findViewById(R.id.LabelMessageL);
		// The message spans the first to the last row's date and time.
		assertEquals("2026/12/01 10:00:00\nto 2026/12/01 12:00:00", message.getText().toString());

		Spinner from = trend.findViewById(R.id.TrendGraphSpinnerFromL);
		from.setSelection(1);
		// Changing the range disables the save button (Right). The test waits for that, then
		// reloads with Left, which narrows the message to 11:00–12:00.
		Phone.waitFor("the range", 5, () -> !trend.findViewById(R.id.ButtonRightL).isEnabled());
		trend.findViewById(R.id.ButtonLeftL).performClick();
		assertEquals("2026/12/01 11:00:00\nto 2026/12/01 12:00:00", message.getText().toString());
		trend.findViewById(R.id.ButtonRightL).performClick();
		// Saving writes exactly one file into the otherwise empty output folder.
		File[] saved = new File(SettingsFile.outputFolder).listFiles();
		assertEquals(1, saved.length);
		// The saved file is read back as Shift-JIS.
		List<String> lines = Files.readAllLines(saved[0].toPath(), Charset.forName("SHIFT-JIS"));
		// The header is followed only by the rows in range: the 10:00 row is dropped, leaving
		// 11:00 (A-rms 2.0) and 12:00.
		assertEquals("EndOfHeader", lines.get(lines.size() - 3));
		assertTrue(lines.get(lines.size() - 2).startsWith("2026/12/01,11:00:00,Auto,0.1,2.0,"));
		assertTrue(lines.get(lines.size() - 1).startsWith("2026/12/01,12:00:00,"));
	}

	@Test
	public void zoomingBackOutToTheWholeTrendRedrawsIt() throws Exception {
		pointCsv(row("10:00:00", 1.0), row("11:00:00", 2.0), row("12:00:00", 3.0), row("13:00:00", 2.0), row("14:00:00", 1.0));
		ActivityTrendGraphL trend = Robolectric.buildActivity(ActivityTrendGraphL.class).setup().get();
		GraphViewL graph = trend.findViewById(R.id.TrendGraphGraphViewL);
		// Draws once onto a bitmap the size of the view, so the zooms below act on a graph that
		// has already been drawn.
		graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
		float centerX = graph.getWidth() / 2f, centerY = graph.getHeight() / 2f;
		// A negative first argument spreads the fingers (zoom in); width/8 is a small step about
		// the centre.
		graph.zoom(-graph.getWidth() / 8f, 0, centerX, centerY);	// spread: in
		assertTrue(shadowOf(graph).wasInvalidated());
		// Resetting the flag makes the next assertion depend only on the zoom-out.
		shadowOf(graph).clearWasInvalidated();
		// A pinch as wide as the view goes back to the whole trend, and that too must trigger a
		// redraw.
		graph.zoom(graph.getWidth(), 0, centerX, centerY);	// pinch: out to the whole trend
		assertTrue(shadowOf(graph).wasInvalidated());
	}

	@Test
	public void trendGraphWithOneRowSaysThereIsNoData() throws Exception {
		// A single row is not enough for a trend: the screen shows the no-data message and save
		// stays disabled.
		pointCsv(row("10:00:00", 1.0));
		ActivityTrendGraphL trend = Robolectric.buildActivity(ActivityTrendGraphL.class).setup().get();
		assertEquals(trend.getString(R.string.TrendGraphMessageNoDataL), ((TextView) trend.findViewById(R.id.LabelMessageL)).getText().toString());
		assertFalse(trend.findViewById(R.id.ButtonRightL).isEnabled());
	}
}
