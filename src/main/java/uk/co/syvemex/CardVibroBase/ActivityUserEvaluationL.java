/*
 * Shows one measured vibration value against four severity zones. The launching intent supplies
 * the values as the extras "ValueA", "ValueV" and "ValueD". onCreate binds the views, reads those
 * extras, fills the three-item spinner and installs its listener. Each selection shows a message
 * and calls showEvaluation, which reloads the zone table for that position, converts its limits to
 * the configured units, fills the range labels and highlights the zone holding the value. The
 * back, left and right handlers all close the screen with RESULT_OK through finishWithResult.
 */
package uk.co.syvemex.CardVibroBase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import uk.co.syvemex.CardVibroBase.BaseActivity.Visibility;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis.AccelerationUnit;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis.Zone;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis.ZoneTables;

public class ActivityUserEvaluationL
		extends SignalActivity {
	private TextView labelMeasuredValue;
	private Spinner severitySpinner;
	private TextView unitsLabel;
	private TextView goodRangeLabel;
	private TextView satisfactoryRangeLabel;
	private TextView alertRangeLabel;
	private TextView dangerRangeLabel;

	/**
	 * Parallel to levelColors and to the zone table by index. showEvaluation reads ranges[0] to
	 * ranges[3] and indexes these arrays for every zone, so the table needs exactly four zones.
	 */
	private TextView[] levelLabels;

	private int[] levelColors;

	private Zone[] ranges;

	/**
	 * These stay 0 when the intent has no extras.
	 */
	private double valueA = 0;
	private double valueV = 0;
	private double valueD = 0;

	/**
	 * Every exit path returns the same result, with "Direction" fixed at 0.
	 */
	private void finishWithResult() {
		Intent returnIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("Direction", 0);
		returnIntent.putExtras(bundle);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private void setupSeveritySpinner(Context context) {
		String[] severityNames = new String[] { "A", "V", "D" };
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
				context,
				android.R.layout.simple_spinner_item,
				severityNames);
		spinnerAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		severitySpinner.setAdapter(spinnerAdapter);
		// The array always has three entries, so the spinner is always enabled.
		severitySpinner.setEnabled(severityNames.length > 0);
	}

	/**
	 * The listener passes the same position as both severityIdx and the spinner selection read
	 * into idx. idx picks the zone table and its units, and severityIdx picks the measured value.
	 */
	private void showEvaluation(int severityIdx) {
		int idx = severitySpinner.getSelectedItemPosition();
		double sourceValue = 0;
		String units = "";
		// The divisions below change these Zone objects in place, so the table is fetched again on
		// each call before converting. For example, with idx 0 and a non-ISOmps unit, a limit of
		// 19.6133 becomes 2.000. With idx above 0 and English units, 2.8 becomes 0.110.
		ranges = ZoneTables.zonesFromFile(idx);
		// Convert the zone limits into the units selected in the settings
		if ((idx == 0) && (SettingsState.accelUnit != AccelerationUnit.ISOmps)) {
			for (Zone z : ranges) {
				z.min /= 9.80665;
				z.max /= 9.80665;
			}
		} else if ((idx > 0) && (SettingsState.accelUnit == AccelerationUnit.English)) {
			for (Zone z : ranges) {
				z.min /= 25.4;
				z.max /= 25.4;
			}
		}
		goodRangeLabel
				.setText(String
						.format(getString(R.string.LabelRange),
								String.format("%1.3f", ranges[0].min),
								String.format("%1.3f", ranges[0].max)));
		satisfactoryRangeLabel
				.setText(String
						.format(getString(R.string.LabelRange),
								String.format("%1.3f", ranges[1].min),
								String.format("%1.3f", ranges[1].max)));
		alertRangeLabel
				.setText(String
						.format(getString(R.string.LabelRange),
								String.format("%1.3f", ranges[2].min),
								String.format("%1.3f", ranges[2].max)));
		// The last zone shows only its lower bound, as an open-ended range.
		dangerRangeLabel
				.setText(String
						.format(getString(R.string.LabelRangeOver),
								String.format("%1.3f", ranges[3].min)));
		// An index outside 0 to 2 leaves the value at 0 and the units empty.
		switch (severityIdx) {
			case 0:
				sourceValue = valueA;
				units = VibrationAnalysis.accelerationUnit();
				break;
			case 1:
				sourceValue = valueV;
				units = VibrationAnalysis.velocityUnit();
				break;
			case 2:
				sourceValue = valueD;
				units = VibrationAnalysis.displacementUnit();
				break;
		}
		String labelText = String.format(getResources().getString(
				R.string.UserEvaluationLabelMeasuredValue),
				sourceValue);
		labelMeasuredValue.setText(String.format("%s %s", labelText, units));
		unitsLabel.setText(units);
		// i tracks the zone position, to pick the matching label and colour.
		int i = 0;
		boolean levelFound = false;
		// Highlight only the first zone that contains the measured value
		for (Zone z : ranges) {
			if (!levelFound && (sourceValue >= z.min)
					&& (sourceValue <= z.max)) {
				levelLabels[i].setBackgroundColor(levelColors[i]);
				levelFound = true;
			} else {
				levelLabels[i].setBackgroundColor(Color.BLACK);
			}
			i++;
		}
	}

	@Override
	public void buttonBack_click(View v) {
		finishWithResult();
	}

	@Override
	public void buttonRight_click(View v) {
		finishWithResult();
	}

	@Override
	public void buttonLeft_click(View v) {
		finishWithResult();
	}

	/**
	 * The centre button has no action on this screen.
	 */
	@Override
	public void buttonCenter_click(View v) {
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userevaluation_l);
		updateHeader(
				getResources().getString(
						R.string.UserEvaluationTitle),
				Visibility.Active, Visibility.Active,
				Visibility.Hidden, Visibility.Active);
		updateButtons(Visibility.Hidden, Visibility.Gone,
				Visibility.Active);
		labelMeasuredValue = (TextView) findViewById(R.id.UserEvaluationLabelMeasuredValueL);
		severitySpinner = (Spinner) findViewById(R.id.UserEvaluationSpinnerSeverityL);
		unitsLabel = (TextView) findViewById(R.id.UserEvaluationLabelUnitsL);
		goodRangeLabel = (TextView) findViewById(R.id.UserEvaluationLabelGoodRangeL);
		TextView goodLabel = (TextView) findViewById(R.id.UserEvaluationLabelGoodL);
		satisfactoryRangeLabel = (TextView) findViewById(R.id.UserEvaluationLabelSatisfactoryRangeL);
		TextView satisfactoryLabel = (TextView) findViewById(R.id.UserEvaluationLabelSatisfactoryL);
		alertRangeLabel = (TextView) findViewById(R.id.UserEvaluationLabelAlertRangeL);
		TextView alertLabel = (TextView) findViewById(R.id.UserEvaluationLabelAlertL);
		dangerRangeLabel = (TextView) findViewById(R.id.UserEvaluationLabelDangerRangeL);
		TextView dangerLabel = (TextView) findViewById(R.id.UserEvaluationLabelDangerL);
		levelLabels = new TextView[] { goodLabel, satisfactoryLabel,
				alertLabel, dangerLabel };
		levelColors = new int[] { Color.rgb(90, 175, 139),
				Color.rgb(235, 228, 36), Color.rgb(235, 186, 36),
				Color.rgb(235, 78, 36) };
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			valueA = extras.getDouble("ValueA");
			valueV = extras.getDouble("ValueV");
			valueD = extras.getDouble("ValueD");
		}
		// This preloads table 0. showEvaluation replaces it on every selection.
		ranges = ZoneTables.zonesFromFile(0);
		setupSeveritySpinner(this);
		// Android normally reports the initial selection (position 0) after layout, so the first
		// evaluation appears without user input.
		severitySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(android.widget.AdapterView<?> parent,
							View view, int position, long id) {
						switch (position) {
							case 1:
								showMessage(getString(R.string.UserEvaluationLV));
								break;
							case 2:
								showMessage(getString(R.string.UserEvaluationLD));
								break;
							default:
								showMessage(getString(R.string.UserEvaluationLA));
								break;
						}
						showEvaluation(position);
					}

					@Override
					public void onNothingSelected(android.widget.AdapterView<?> arg0) {

					}
				});
		// The left button gets its text but stays invisible. The right button is relabelled as
		// back, and both finish through finishWithResult.
		Button btnLeft = (Button) findViewById(R.id.ButtonLeftL);
		btnLeft.setText(getString(R.string.ButtonOk));
		btnLeft.setVisibility(View.INVISIBLE);
		Button btnRight = (Button) findViewById(R.id.ButtonRightL);
		btnRight.setText(getString(R.string.LabelBackL));
	}
}
