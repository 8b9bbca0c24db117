/*
 * Robolectric tests of the Utilities screen: the first-start dialog that leads to it, the
 * metric-to-English conversion of the sensitivity and the limits, saving to setting.csv and
 * reading it back on the next start, input checks on OK, and the lock checkbox. The @Before step
 * puts known metric values into the static settings. The persistence test calls that step again
 * itself, so the second start can pass only by reading the saved file.
 */
package uk.co.syvemex.CardVibroBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.syvemex.CardVibroBase.settings.SettingsFile;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis.AccelerationUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesScreenTest {

	@Before
	public void metricSettings() {
		// Metric values whose English conversions are asserted below. For example, 2.25 becomes
		// "22.065", which matches 2.25 × 9.80665 ≈ 22.06496 rounded to three decimals.
		SettingsState.accelUnit = AccelerationUnit.ISOmps;
		SettingsState.sensitivity = 2.25;
		// Unlocked, so the fields start enabled, as the lock test checks first.
		SettingsFile.lockEnabled = false;
		// Low, mid and high limits for acceleration, velocity and displacement. The mid values 3,
		// 7.1 and 30 match the expected English "0.306" (3/9.80665 ≈ 0.3059), "0.28" (7.1/25.4 ≈
		// 0.2795) and "1.181" (30/25.4 ≈ 1.1811).
		SettingsFile.auLimitLow = 1; SettingsFile.auLimitMid = 3; SettingsFile.auLimitHigh = 6;
		SettingsFile.vuLimitLow = 2.8; SettingsFile.vuLimitMid = 7.1; SettingsFile.vuLimitHigh = 18;
		SettingsFile.duLimitLow = 10; SettingsFile.duLimitMid = 30; SettingsFile.duLimitHigh = 60;
	}

	/** Starts the app; on a first start it asks, and OK opens the Utilities screen. */
	private ActivityUtilitiesL firstStartToUtilities() {
		ActivityMainL main = Robolectric.buildActivity(ActivityMainL.class).setup().get();
		// No setting.csv yet, which is what makes this a first start that shows the sensor dialog.
		assertFalse(new File(SettingsFile.setupFolder, "setting.csv").exists());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.InitSensorDialogMessage), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polls until an activity start has been recorded after the positive button is pressed.
		Phone.waitFor("the utilities", 5, () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityUtilitiesL.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ActivityUtilitiesL.class, next).setup().get();
	}

	private static String text(ActivityUtilitiesL screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void unitsConvertAndTheSavedSettingsComeBackOnTheNextStart() {
		ActivityUtilitiesL utilities = firstStartToUtilities();
		// The metric sensitivity, before any conversion.
		assertEquals("2.25", text(utilities, R.id.UtilityTextSensorSensibilityL));
		((Spinner) utilities.findViewById(R.id.UtilitySpinnerUnitsSystemL)).setSelection(1);	// English
		// The velocity unit label switches to "[ips]" once conversion has happened; waiting for it
		// keeps the value checks from racing the spinner callback.
		Phone.waitFor("the conversion", 5, () -> text(utilities, R.id.UtilityLabelLimitGoodUpperLimitVUnitL).equals("[ips]"));
		assertEquals("22.065", text(utilities, R.id.UtilityTextSensorSensibilityL));
		assertEquals("0.306", text(utilities, R.id.UtilityTextEditLimitSatisfactoryUpperLimitAL));
		assertEquals("0.28", text(utilities, R.id.UtilityTextEditLimitSatisfactoryUpperLimitVL));
		assertEquals("1.181", text(utilities, R.id.UtilityTextEditLimitSatisfactoryUpperLimitDL));
		// OK (Left) closes the screen and writes setting.csv.
		utilities.findViewById(R.id.ButtonLeftL).performClick();
		assertTrue(utilities.isFinishing());
		assertTrue(new File(SettingsFile.setupFolder, "setting.csv").exists());

		// Puts the statics back to metric, so the assertions below can only pass if the next
		// ActivityMainL start reads the saved English settings from setting.csv.
		metricSettings();
		Robolectric.buildActivity(ActivityMainL.class).setup();
		assertEquals(AccelerationUnit.English, SettingsState.accelUnit);
		// Built without an intent this time; the values must come from the reloaded statics.
		ActivityUtilitiesL again = Robolectric.buildActivity(ActivityUtilitiesL.class).setup().get();
		assertEquals("English", ((Spinner) again.findViewById(R.id.UtilitySpinnerUnitsSystemL)).getSelectedItem());
		assertEquals("22.065", text(again, R.id.UtilityTextSensorSensibilityL));
		assertEquals("0.306", text(again, R.id.UtilityTextEditLimitSatisfactoryUpperLimitAL));
		assertEquals("0.28", text(again, R.id.UtilityTextEditLimitSatisfactoryUpperLimitVL));
		assertEquals("1.181", text(again, R.id.UtilityTextEditLimitSatisfactoryUpperLimitDL));
	}

	@Test
	public void okRefusesAnEmptyFieldAndLimitsOutOfOrder() {
		ActivityUtilitiesL utilities = Robolectric.buildActivity(ActivityUtilitiesL.class).setup().get();
		((EditText) utilities.findViewById(R.id.UtilityTextEditLimitSatisfactoryUpperLimitVL)).setText(" ");
		((EditText) utilities.findViewById(R.id.UtilityTextEditLimitAlertpperLimitDL)).setText("");
		utilities.findViewById(R.id.ButtonLeftL).performClick();
		assertEquals(String.format(utilities.getString(R.string.ErrorInputEmpty), utilities.getString(R.string.UtilityLabelEditLimitSatisfactoryUpperLimitVL)),
				ShadowToast.getTextOfLatestToast());
		assertFalse(utilities.isFinishing());

		((EditText) utilities.findViewById(R.id.UtilityTextEditLimitSatisfactoryUpperLimitVL)).setText("7.1");
		((EditText) utilities.findViewById(R.id.UtilityTextEditLimitAlertpperLimitDL)).setText("60");
		((EditText) utilities.findViewById(R.id.UtilityTextEditLimitGoodUpperLimitVL)).setText("8");
		utilities.findViewById(R.id.ButtonLeftL).performClick();
		assertEquals(utilities.getString(R.string.UtilityAlertVelocityL), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(utilities.isFinishing());
	}

	@Test
	public void aClearedFieldStaysEmptyWhenTheUnitsChange() {
		ActivityUtilitiesL utilities = Robolectric.buildActivity(ActivityUtilitiesL.class).setup().get();
		((EditText) utilities.findViewById(R.id.UtilityTextEditLimitGoodUpperLimitVL)).setText("");
		((Spinner) utilities.findViewById(R.id.UtilitySpinnerUnitsSystemL)).setSelection(1);	// English
		Phone.waitFor("the conversion", 5, () -> text(utilities, R.id.UtilityLabelLimitGoodUpperLimitVUnitL).equals("[ips]"));
		assertEquals("", text(utilities, R.id.UtilityTextEditLimitGoodUpperLimitVL));
		assertEquals("0.28", text(utilities, R.id.UtilityTextEditLimitSatisfactoryUpperLimitVL));
		assertEquals("22.065", text(utilities, R.id.UtilityTextSensorSensibilityL));
	}

	@Test
	public void theLockDisablesTheFields() {
		ActivityUtilitiesL utilities = Robolectric.buildActivity(ActivityUtilitiesL.class).setup().get();
		assertTrue(utilities.findViewById(R.id.UtilityTextSensorSensibilityL).isEnabled());
		// Locking disables the sensitivity, the limits and the point-settings button. The checkbox
		// itself stays enabled so the screen can be unlocked again.
		utilities.findViewById(R.id.UtilityCheckBoxLock).performClick();
		assertFalse(utilities.findViewById(R.id.UtilityTextSensorSensibilityL).isEnabled());
		assertFalse(utilities.findViewById(R.id.UtilityTextEditLimitAlertpperLimitDL).isEnabled());
		assertFalse(utilities.findViewById(R.id.UtilityButtonPointSettingL).isEnabled());
		assertTrue(utilities.findViewById(R.id.UtilityCheckBoxLock).isEnabled());
	}
}
