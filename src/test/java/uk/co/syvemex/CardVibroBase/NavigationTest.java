/*
 * Checks that screens open from their buttons and how the main screen starts up. button searches
 * the decor view depth-first for a Button by its visible text, ignoring case. open taps that
 * button, takes the intent the activity started, checks the target class, builds the new screen
 * with that same intent and requires one view of its own layout. The judgement screen is built
 * directly from extras that mark the velocity, bearing and user results as taken. The other tests
 * cover the image tap message and the permission request on first resume.
 */
package uk.co.syvemex.CardVibroBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/** The button showing the text, as a user finds it. */
	static View button(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	/**
	 * The first match in layout order wins; null comes back when no Button has the text, and open
	 * then fails on it.
	 */
	private static View find(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the button and opens the screen it starts, as Android would, checking one of its views. */
	static <T extends Activity> T open(Activity from, View button, Class<T> screen, int ownView) {
		assertTrue(button.isEnabled());
		button.performClick();
		// getNextStartedActivity removes the intent it returns, so each open checks only the
		// activity started by its own tap.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Building with the same intent passes its extras to the new screen, as Android would.
		T opened = Robolectric.buildActivity(screen, intent).setup().get();
		assertNotNull(opened.findViewById(ownView));
		return opened;
	}

	@Test
	public void everyScreenOpensFromItsButton() {
		ActivityMainL main = Robolectric.buildActivity(ActivityMainL.class).setup().get();
		open(main, button(main, "Measure"), ActivityOAVibMeasureL.class, R.id.OAVibMeasureSpinnerETypeL);
		open(main, button(main, "Trend graph"), ActivityTrendGraphL.class, R.id.TrendGraphGraphViewL);
		ActivityUtilitiesL utilities = open(main, button(main, "Utilities"), ActivityUtilitiesL.class, R.id.UtilitySpinnerSensorSensorsL);
		open(utilities, utilities.findViewById(R.id.UtilityButtonPointSettingL), ActivityPointSettingL.class, R.id.PointSettingTextPointInput8L);
		open(utilities, utilities.findViewById(R.id.UtilityButtonDeviceSetupL), ActivityDeviceSetupL.class, R.id.DeviceSetupSpinnerChannelL);

		// The "Taken" extras enable the judgement buttons, and the values are what the evaluation
		// screens then rate.
		Intent results = new Intent(main, ActivityJudgementL.class)
				.putExtra("VelocityTaken", true).putExtra("VelocityValue", 3.0)
				.putExtra("BearingTaken", true).putExtra("BearingValue", 0.7)
				.putExtra("UserTaken", true).putExtra("UserValueA", 2.0);
		ActivityJudgementL judgement = Robolectric.buildActivity(ActivityJudgementL.class, results).setup().get();
		ActivityISOEvaluationL iso = open(judgement, judgement.findViewById(R.id.JudgementButtonISOL), ActivityISOEvaluationL.class, R.id.ISOEvaluationLabelDangerRangeL);
		assertEquals(iso.getString(R.string.ISOEvaluationTitle), ((TextView) iso.findViewById(R.id.LabelTitleL)).getText().toString());
		open(judgement, judgement.findViewById(R.id.JudgementButtonBearingL), ActivityBearingEvaluationL.class, R.id.BearingEvaluationLabelAlertRangeL);
		open(judgement, judgement.findViewById(R.id.JudgementButtonUserL), ActivityUserEvaluationL.class, R.id.UserEvaluationLabelAlertRangeL);
	}

	@Test
	public void tapOnTheImageShowsItsMessage() {
		ActivityMainL main = Robolectric.buildActivity(ActivityMainL.class).setup().get();
		// Every touchable ImageView on the main screen is clicked, and the result must be the
		// YellMessage text.
		for (View v : main.getWindow().getDecorView().getTouchables())
			if (v instanceof android.widget.ImageView)
				v.performClick();
		assertEquals(main.getString(R.string.YellMessage), ((TextView) main.findViewById(R.id.LabelMessageL)).getText().toString());
	}

	@Test
	public void firstResumeAsksForPermissionsAndRefusalOpensTheSettings() {
		ActivityMainL main = Robolectric.buildActivity(ActivityMainL.class).setup().get();
		// setup's first resume has already requested storage and coarse location permissions.
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		// With both permissions denied, the screen opens the application details settings for its
		// own package.
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + main.getPackageName(), settings.getData().toString());
	}
}
