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

/**
 * Rates the measured velocity against the four zones of the selected machine group. Only the first
 * zone that holds the value is coloured.
 */
public class ActivityISOEvaluationL extends SignalActivity
{
	private Spinner severitySpinner;
	private TextView goodRangeLabel;
	private TextView fairRangeLabel;
	private TextView cautionRangeLabel;
	private TextView dangerRangeLabel;
	/**
	 * zoneLabels and levelColors are indexed together by zone order. machineZones must therefore
	 * return exactly four zones, or the loop overruns the arrays or leaves labels unset.
	 */
	private TextView [] zoneLabels;
	private int [] levelColors;
	private double measuredValue = 0.0;
	
	VibrationAnalysis.Zone [] ranges;

	/**
	 * Back, left and right all leave through here with RESULT_OK and Direction 0.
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
		String[] namesOfClasses = { getString(AppResources.Strings.ISOEvaluationLabelSmallMachine),
				getString(AppResources.Strings.ISOEvaluationLabelMediumMachine),
				getString(AppResources.Strings.ISOEvaluationLabelLargeMachineA),
				getString(AppResources.Strings.ISOEvaluationLabelLargeMachineB) };
		ArrayAdapter<String> dataAdapterX = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, namesOfClasses); 

		dataAdapterX.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		severitySpinner.setAdapter(dataAdapterX);
		severitySpinner.setEnabled(namesOfClasses.length > 0);
	}
	
	private void updateRangeLabels()
	{
		// The spinner position, 0 to 3, is the machine group index passed to machineZones.
		ranges = VibrationAnalysis.ZoneTables.machineZones((long) severitySpinner.getSelectedItemPosition());
		goodRangeLabel.setText(String.format(getString(AppResources.Strings.LabelRange), ranges[0].min, ranges[0].max));
		fairRangeLabel.setText(String.format(getString(AppResources.Strings.LabelRange), ranges[1].min, ranges[1].max));
		cautionRangeLabel.setText(String.format(getString(AppResources.Strings.LabelRange), ranges[2].min, ranges[2].max));
		// The highest zone is shown as open-ended, from its min upward.
		dangerRangeLabel.setText(String.format(getString(AppResources.Strings.LabelRangeOver), ranges[3].min));
		boolean wasZoneFound = false;
		int labelIdx = 0;
		for(VibrationAnalysis.Zone r : ranges)
		{
			// Zones are checked in order and the first hit wins. A boundary value shared by two
			// zones colours only the earlier one. A value in no zone leaves every label black.
			if(!wasZoneFound && measuredValue >= r.min && measuredValue <= r.max)
			{
				zoneLabels[labelIdx].setBackgroundColor(levelColors[labelIdx]);
				wasZoneFound = true;
			}
			else
			{
				zoneLabels[labelIdx].setBackgroundColor(Color.BLACK);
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
		setContentView(AppResources.Layouts.activity_isoevaluation_l);
		updateHeader(getResources().getString(AppResources.Strings.ISOEvaluationTitle), ScreenControls.Visibility.Active, ScreenControls.Visibility.Active, ScreenControls.Visibility.Hidden, ScreenControls.Visibility.Active);
		updateButtons(ScreenControls.Visibility.Hidden, ScreenControls.Visibility.Gone, ScreenControls.Visibility.Active);
		// This view shadows the field, which is therefore written as this.measuredValue.
		TextView measuredValue = (TextView) findViewById(AppResources.Ids.ISOEvaluationLabelMeasuredValueL);
		severitySpinner = (Spinner) findViewById(AppResources.Ids.ISOEvaluationSpinnerSeverityL);
		TextView unitsLabel = (TextView) findViewById(AppResources.Ids.ISOEvaluationLabelUnitsL);

		goodRangeLabel = (TextView) findViewById(AppResources.Ids.ISOEvaluationLabelGoodRangeL);
		TextView goodLabel = (TextView) findViewById(AppResources.Ids.ISOEvaluationLabelGoodL);
		fairRangeLabel = (TextView) findViewById(AppResources.Ids.ISOEvaluationLabelFairRangeL);
		TextView fairLabel = (TextView) findViewById(AppResources.Ids.ISOEvaluationLabelFairL);
		cautionRangeLabel = (TextView) findViewById(AppResources.Ids.ISOEvaluationLabelCautionRangeL);
		TextView cautionLabel = (TextView) findViewById(AppResources.Ids.ISOEvaluationLabelCautionL);
		dangerRangeLabel = (TextView) findViewById(AppResources.Ids.ISOEvaluationLabelDangerRangeL);
		TextView dangerLabel = (TextView) findViewById(AppResources.Ids.ISOEvaluationLabelDangerL);
		
		zoneLabels = new TextView[]{goodLabel, fairLabel, cautionLabel, dangerLabel};
		levelColors = new int[] { Color.rgb(90, 175, 139), Color.rgb(235, 228, 36), Color.rgb(235, 186, 36), Color.rgb(235, 78, 36) };
		
		Bundle b = getIntent().getExtras();
		if(b != null)
		{
			// A missing "Value" key yields 0.0. If the intent has no extras, the field stays 0.0.
			this.measuredValue = b.getDouble("Value");
		}
		measuredValue.setText(String.format("%s %s", 
											String.format(getResources().getString(AppResources.Strings.ISOEvaluationLabelMeasuredValue), this.measuredValue),
											UnitConversions.currentVelocityUnit()));
		// Group 0 zones are loaded first. The labels are written only when the spinner listener
		// fires updateRangeLabels.
		ranges = VibrationAnalysis.ZoneTables.machineZones(0L);
		unitsLabel.setText(String.format("%s (RMS)", UnitConversions.currentVelocityUnit()));
		populateSeveritySpinner(this);
		severitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
					{
						switch (position)
						{
							case 0:	showMessage(getString(AppResources.Strings.ISOEvaluationLMiddleRigid)); break;
							case 1:	showMessage(getString(AppResources.Strings.ISOEvaluationLMiddleFlexible)); break;
							case 2:	showMessage(getString(AppResources.Strings.ISOEvaluationLHighRigid)); break;
							// The default branch covers position 3, the fourth machine group.
							default: showMessage(getString(AppResources.Strings.ISOEvaluationLHighFlexible));
						}
						updateRangeLabels();
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) { }
			});

		Button btnConnect = (Button) findViewById(AppResources.Ids.ButtonLeftL);
		btnConnect.setText(getString(AppResources.Strings.ButtonOk));
		// OK is hidden on this screen, and the right button reads as back.
		btnConnect.setVisibility(View.INVISIBLE);
		Button btnBack = (Button) findViewById(AppResources.Ids.ButtonRightL);
		btnBack.setText(getString(AppResources.Strings.LabelBackL));
	}
}
