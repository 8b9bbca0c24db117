/*
 * Checks that each evaluation screen places a value in one of four zones. A screen is opened with
 * its value as intent extras; the severity spinner switches the limit table; colouredZone then
 * finds the single label whose background is not black. ISO units and a fresh temporary root
 * folder are set before each test, so limit.txt exists only when a test writes it.
 */
package uk.co.syvemex.CardVibroBase;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.syvemex.CardVibroBase.settings.SettingsFile;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis.AccelerationUnit;

/** The zone that holds the value is coloured, green to red; the others stay black. */
@RunWith(RobolectricTestRunner.class)
public class EvaluationTest {
	/**
	 * Expected colours by zone index, from good to danger; colouredZone compares them by position,
	 * so this order must match the order of every zones array.
	 */
	static final int[] ZONE_COLOURS = {Color.rgb(90, 175, 139), Color.rgb(235, 228, 36), Color.rgb(235, 186, 36), Color.rgb(235, 78, 36)};

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	@Before
	public void isoUnits() {
		SettingsState.accelUnit = AccelerationUnit.ISOmps;
		// rootFolder is a static setting, and each test points it at its own empty temporary
		// folder.
		SettingsFile.rootFolder = root.getRoot().getPath();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent values) {
		// The class name is set on the caller's intent, so the extras it already carries reach the
		// screen.
		return Robolectric.buildActivity(screen, values.setClassName("uk.co.syvemex.CardVibroBase", screen.getName())).setup().get();
	}

	private static void select(Activity screen, int spinner, int position) {
		((Spinner) screen.findViewById(spinner)).setSelection(position);
		// The condition is true at once, so this waits only as long as Phone.waitFor takes before
		// its first check, giving the screen that chance to respond to the selection.
		Phone.waitFor("the rating", 5, () -> true);
	}

	/** The index of the one coloured zone label. */
	private static int colouredZone(Activity screen, int... zoneLabels) {
		int found = -1;
		for (int i = 0; i < zoneLabels.length; i++) {
			// The cast needs every zone label to have a ColorDrawable background; any other
			// drawable throws ClassCastException.
			int colour = ((ColorDrawable) screen.findViewById(zoneLabels[i]).getBackground()).getColor();
			if (colour != Color.BLACK) {
				assertEquals("zone colour", ZONE_COLOURS[i], colour);
				// A second coloured zone fails here; when no zone is coloured the method returns
				// -1.
				assertEquals("one zone only", -1, found);
				found = i;
			}
		}
		return found;
	}

	@Test
	public void isoRatesTheVelocityByMachineGroup() {
		ActivityISOEvaluationL iso = open(ActivityISOEvaluationL.class, new Intent().putExtra("Value", 3.0));
		int[] zones = {R.id.ISOEvaluationLabelGoodL, R.id.ISOEvaluationLabelFairL, R.id.ISOEvaluationLabelCautionL, R.id.ISOEvaluationLabelDangerL};
		assertEquals(2, colouredZone(iso, zones));	// small machines: 2.8 - 4.5 mm/s
		assertEquals("4.5 or more", ((TextView) iso.findViewById(R.id.ISOEvaluationLabelDangerRangeL)).getText().toString());
		// Position 3 is the large-machine class whose good zone reaches 3.5 mm/s, so 3.0 moves
		// down to zone 0.
		select(iso, R.id.ISOEvaluationSpinnerSeverityL, 3);
		assertEquals(0, colouredZone(iso, zones));	// large machine B: up to 3.5 mm/s
		assertEquals(iso.getString(R.string.ISOEvaluationLHighFlexible), ((TextView) iso.findViewById(R.id.LabelMessageL)).getText().toString());
	}

	@Test
	public void bearingRatesTheEnvelopePeakByClass() {
		ActivityBearingEvaluationL bearing = open(ActivityBearingEvaluationL.class, new Intent().putExtra("Value", 12.0));
		int[] zones = {R.id.BearingEvaluationLabelGoodL, R.id.BearingEvaluationLabelSatisfactoryL, R.id.BearingEvaluationLabelAlertL, R.id.BearingEvaluationLabelDangerL};
		assertEquals(2, colouredZone(bearing, zones));	// class 1 in m/s^2: 10 - 20
		select(bearing, R.id.BearingEvaluationSpinnerSeverityL, 2);
		assertEquals(1, colouredZone(bearing, zones));	// class 3: 10 - 40
	}

	@Test
	public void userRatesAgainstLimitTxtOrTheDefaults() throws Exception {
		// Severity positions 0, 1 and 2 select the A, V and D values: with the default limits, A
		// 2.5 lies in 1 to 3 (zone 1) and D 65 is at least 60 (zone 3).
		Intent values = new Intent().putExtra("ValueA", 2.5).putExtra("ValueV", 4.5).putExtra("ValueD", 65.0);
		int[] zones = {R.id.UserEvaluationLabelGoodL, R.id.UserEvaluationLabelSatisfactoryL, R.id.UserEvaluationLabelAlertL, R.id.UserEvaluationLabelDangerL};
		ActivityUserEvaluationL defaults = open(ActivityUserEvaluationL.class, values);
		assertEquals(1, colouredZone(defaults, zones));	// A: 1 - 3 m/s^2
		select(defaults, R.id.UserEvaluationSpinnerSeverityL, 2);
		assertEquals(3, colouredZone(defaults, zones));	// D: 60 and up

		// A line starting with "//" is skipped, then each line gives three limits for A and then
		// V: A "2 2.4 3" puts 2.5 in 2.4 to 3, and V "1 4 5" puts 4.5 in 4 to 5, both zone 2.
		Files.write(new File(root.getRoot(), "limit.txt").toPath(),
				"// A, V and D limits\n2 2.4 3\n1 4 5\n".getBytes(StandardCharsets.US_ASCII));
		ActivityUserEvaluationL fromFile = open(ActivityUserEvaluationL.class, values);
		assertEquals(2, colouredZone(fromFile, zones));	// A: 2.4 - 3
		// Ranges from the file are shown with three decimals and an en dash between them.
		assertEquals("2.400 – 3.000", ((TextView) fromFile.findViewById(R.id.UserEvaluationLabelAlertRangeL)).getText().toString());
		select(fromFile, R.id.UserEvaluationSpinnerSeverityL, 1);
		assertEquals(2, colouredZone(fromFile, zones));	// V: 4 - 5
		select(fromFile, R.id.UserEvaluationSpinnerSeverityL, 2);
		assertEquals(3, colouredZone(fromFile, zones));	// D has no line: its defaults, 60 and up
	}
}
