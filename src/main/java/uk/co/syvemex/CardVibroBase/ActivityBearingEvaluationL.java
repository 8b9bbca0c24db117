/*
 * Shows a measured envelope value, passed in as the "Value" extra, against four severity zones for
 * a chosen class, and highlights the zone that holds it. onCreate reads the value, writes the
 * value and unit texts, fills the class spinner and attaches a listener. Each selection shows that
 * class's message, then calls updateRangeLabels, which loads the zone table for the selected
 * position, writes the four range texts and colours the matching level label. The back, left and
 * right handlers close the screen with RESULT_OK and a "Direction" extra of 0.
 */
package uk.co.syvemex.CardVibroBase;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import uk.co.syvemex.CardVibroBase.settings.UnitConversions;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis;

public class ActivityBearingEvaluationL extends SignalActivity
{
	private Spinner severitySpinner;
	private TextView goodRangeLabel;
	private TextView satisfactoryRangeLabel;
	private TextView alertRangeLabel;
	private TextView dangerRangeLabel;
	/**
	 * Indexed in step with levelColors and with the zone table: 0 good, 1 satisfactory, 2 alert, 3
	 * danger.
	 */
	private TextView [] levelLabels;
	private int [] levelColors;
	/**
	 * Stays 0.0 when the intent carries no extras.
	 */
	private double measuredValue = 0.0;
	
	/**
	 * Replaced by updateRangeLabels on each spinner selection.
	 */
	VibrationAnalysis.Zone [] ranges;

	/**
	 * Returns a "Direction" extra of 0 to the caller before the activity closes.
	 */
	private void finishWithResult()
	{
		Intent data = new Intent();
		Bundle b = new Bundle();
        b.putInt("Direction", 0);
        data.putExtras(b);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	private void populateSeveritySpinner(Context context)
	{
		String[] namesOfClasses = { "Class 1", "Class 2", "Class 3" };
		ArrayAdapter<String> dataAdapterX = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item , namesOfClasses); 

		dataAdapterX.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		severitySpinner.setAdapter(dataAdapterX);
		// Always enabled here, because the name array is fixed at three entries.
		severitySpinner.setEnabled(namesOfClasses.length > 0);
	}
	
	private void updateRangeLabels()
	{
		// The spinner position (0–2) selects the table. The writes below assume at least four
		// zones, and the loop assumes no more zones than levelLabels has entries.
		ranges = VibrationAnalysis.ZoneTables.generalZones(severitySpinner.getSelectedItemPosition());
		goodRangeLabel.setText(String.format(getString(R.string.LabelRange), ranges[0].min, ranges[0].max));
		satisfactoryRangeLabel.setText(String.format(getString(R.string.LabelRange), ranges[1].min, ranges[1].max));
		alertRangeLabel.setText(String.format(getString(R.string.LabelRange), ranges[2].min, ranges[2].max));
		// The top zone shows only its lower bound, as an open-ended "over" range.
		dangerRangeLabel.setText(String.format(getString(R.string.LabelRangeOver), ranges[3].min));
		boolean wasZoneFound = false;
		int labelIdx = 0;
		for(VibrationAnalysis.Zone r : ranges)
		{
			// The first matching zone wins. If zone 0 ends at 2.0 and zone 1 starts at 2.0, a
			// value of 2.0 colours only the good label. A value outside every zone leaves all four
			// labels black.
			if(!wasZoneFound && measuredValue >= r.min && measuredValue <= r.max)
			{
				levelLabels[labelIdx].setBackgroundColor(levelColors[labelIdx]);
				wasZoneFound = true;
			}
			else
			{
				levelLabels[labelIdx].setBackgroundColor(Color.BLACK);
			}
			labelIdx++;
		}
	}

	@Override
	public void buttonBack_click(View v) 
	{
		finishWithResult();
	}

	@Override
	public void buttonCenter_click(View v) 
	{
		
	}

	@Override
	public void buttonLeft_click(View v) 
	{
		finishWithResult();
	}

	@Override
	public void buttonRight_click(View v) 
	{
		finishWithResult();
	}

	
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bearingevaluation_l);
		updateHeader(getResources().getString(R.string.BearingEvaluationTitle), BaseActivity.Visibility.Active, BaseActivity.Visibility.Active, BaseActivity.Visibility.Hidden, BaseActivity.Visibility.Active);
		updateButtons(BaseActivity.Visibility.Hidden, BaseActivity.Visibility.Gone, BaseActivity.Visibility.Active);
		// This local TextView shadows the measuredValue field, which is why the field is reached
		// through this.measuredValue.
		TextView measuredValue = (TextView) findViewById(R.id.BearingEvaluationLabelMeasuredValueL);
		severitySpinner = (Spinner) findViewById(R.id.BearingEvaluationSpinnerSeverityL);
		TextView unitsLabel = (TextView) findViewById(R.id.BearingEvaluationLabelUnitsL);

		goodRangeLabel = (TextView) findViewById(R.id.BearingEvaluationLabelGoodRangeL);
		TextView goodLabel = (TextView) findViewById(R.id.BearingEvaluationLabelGoodL);
		satisfactoryRangeLabel = (TextView) findViewById(R.id.BearingEvaluationLabelSatisfactoryRangeL);
		TextView satisfactoryLabel = (TextView) findViewById(R.id.BearingEvaluationLabelSatisfactoryL);
		alertRangeLabel = (TextView) findViewById(R.id.BearingEvaluationLabelAlertRangeL);
		TextView alertLabel = (TextView) findViewById(R.id.BearingEvaluationLabelAlertL);
		dangerRangeLabel = (TextView) findViewById(R.id.BearingEvaluationLabelDangerRangeL);
		TextView dangerLabel = (TextView) findViewById(R.id.BearingEvaluationLabelDangerL);
		
		levelLabels = new TextView[]{goodLabel, satisfactoryLabel, alertLabel, dangerLabel};
		levelColors = new int[] { Color.rgb(90, 175, 139), Color.rgb(235, 228, 36), Color.rgb(235, 186, 36), Color.rgb(235, 78, 36) };
		
		Bundle b = getIntent().getExtras();
		if(b != null)
		{
			// Bundle.getDouble yields 0.0 when "Value" is absent.
			this.measuredValue = b.getDouble("Value");
		}
		measuredValue.setText(String.format("%s %s", 
											String.format(getResources().getString(R.string.BearingEvaluationLabelMeasuredValue), this.measuredValue),
											UnitConversions.envelopeUnit()));
		// Only the class 0 table is loaded here. The range texts and highlight are written only by
		// updateRangeLabels, which runs from the listener.
		ranges = VibrationAnalysis.ZoneTables.generalZones(0);
		unitsLabel.setText(String.format("%s (PEAK)", UnitConversions.envelopeUnit()));
		populateSeveritySpinner(this);
		// Every selection, including the initial one, refreshes the message and the zone display.
		severitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
					{
						switch (position)
						{
							case 0:	showMessage(getString(R.string.BearingEvaluationLClass1)); break;
							case 1:	showMessage(getString(R.string.BearingEvaluationLClass2)); break;
							default: showMessage(getString(R.string.BearingEvaluationLClass3));
						}
						updateRangeLabels();
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) { }
			});

		Button btnConnect = (Button) findViewById(R.id.ButtonLeftL);
		btnConnect.setText(getString(R.string.ButtonOk));
		// The left button is kept in the layout but hidden, so only back and right are visible
		// exits.
		btnConnect.setVisibility(View.INVISIBLE);
		Button btnBack = (Button) findViewById(R.id.ButtonRightL);
		btnBack.setText(getString(R.string.LabelBackL));
	}
}
