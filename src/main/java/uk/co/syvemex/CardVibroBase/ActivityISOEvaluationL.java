/*
 * Shows a measured velocity value, passed in as the "Value" extra, against four zones for one of
 * four machine classes, and highlights the zone that holds it. onCreate reads the value, writes it
 * with the current velocity unit, fills the machine spinner and attaches a listener. Each
 * selection shows a message for that position, then calls updateRangeLabels, which loads the
 * machineZones table for the position, writes the range texts and colours the matching zone label.
 * The back, left and right handlers close the screen with RESULT_OK and a "Direction" extra of 0.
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

public class ActivityISOEvaluationL extends SignalActivity
{
	private Spinner severitySpinner;
	private TextView goodRangeLabel;
	private TextView fairRangeLabel;
	private TextView cautionRangeLabel;
	private TextView dangerRangeLabel;
	/**
	 * Indexed in step with levelColors and the zone table: 0 good, 1 fair, 2 caution, 3 danger.
	 */
	private TextView [] zoneLabels;
	private int [] levelColors;
	/**
	 * Stays 0.0 when the intent carries no extras.
	 */
	private double measuredValue = 0.0;
	
	VibrationAnalysis.Zone [] ranges;

	/**
	 * Hands a "Direction" extra of 0 back to the caller before the activity closes.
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
		// The order of these four labels sets the positions 0–3 that select both the zone table
		// and the message.
		String[] namesOfClasses = { getString(R.string.ISOEvaluationLabelSmallMachine),
				getString(R.string.ISOEvaluationLabelMediumMachine),
				getString(R.string.ISOEvaluationLabelLargeMachineA),
				getString(R.string.ISOEvaluationLabelLargeMachineB) };
		ArrayAdapter<String> dataAdapterX = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, namesOfClasses); 

		dataAdapterX.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		severitySpinner.setAdapter(dataAdapterX);
		// Always enabled, since the array holds four names.
		severitySpinner.setEnabled(namesOfClasses.length > 0);
	}
	
	private void updateRangeLabels()
	{
		// The spinner position (0–3) is widened to long for machineZones. The writes below assume
		// at least four zones, and the loop assumes no more zones than zoneLabels has entries.
		ranges = VibrationAnalysis.ZoneTables.machineZones((long) severitySpinner.getSelectedItemPosition());
		goodRangeLabel.setText(String.format(getString(R.string.LabelRange), ranges[0].min, ranges[0].max));
		fairRangeLabel.setText(String.format(getString(R.string.LabelRange), ranges[1].min, ranges[1].max));
		cautionRangeLabel.setText(String.format(getString(R.string.LabelRange), ranges[2].min, ranges[2].max));
		// The top zone is shown only by its lower bound, as an open-ended range.
		dangerRangeLabel.setText(String.format(getString(R.string.LabelRangeOver), ranges[3].min));
		boolean wasZoneFound = false;
		int labelIdx = 0;
		for(VibrationAnalysis.Zone r : ranges)
		{
			// The first matching zone wins, so a value on a shared bound lights only the lower
			// zone. A value outside every zone leaves all labels black.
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
		setContentView(R.layout.activity_isoevaluation_l);
		updateHeader(getResources().getString(R.string.ISOEvaluationTitle), BaseActivity.Visibility.Active, BaseActivity.Visibility.Active, BaseActivity.Visibility.Hidden, BaseActivity.Visibility.Active);
		updateButtons(BaseActivity.Visibility.Hidden, BaseActivity.Visibility.Gone, BaseActivity.Visibility.Active);
		// This local TextView shadows the measuredValue field, which is why the field is read as
		// this.measuredValue.
		TextView measuredValue = (TextView) findViewById(R.id.ISOEvaluationLabelMeasuredValueL);
		severitySpinner = (Spinner) findViewById(R.id.ISOEvaluationSpinnerSeverityL);
		TextView unitsLabel = (TextView) findViewById(R.id.ISOEvaluationLabelUnitsL);

		goodRangeLabel = (TextView) findViewById(R.id.ISOEvaluationLabelGoodRangeL);
		TextView goodLabel = (TextView) findViewById(R.id.ISOEvaluationLabelGoodL);
		fairRangeLabel = (TextView) findViewById(R.id.ISOEvaluationLabelFairRangeL);
		TextView fairLabel = (TextView) findViewById(R.id.ISOEvaluationLabelFairL);
		cautionRangeLabel = (TextView) findViewById(R.id.ISOEvaluationLabelCautionRangeL);
		TextView cautionLabel = (TextView) findViewById(R.id.ISOEvaluationLabelCautionL);
		dangerRangeLabel = (TextView) findViewById(R.id.ISOEvaluationLabelDangerRangeL);
		TextView dangerLabel = (TextView) findViewById(R.id.ISOEvaluationLabelDangerL);
		
		zoneLabels = new TextView[]{goodLabel, fairLabel, cautionLabel, dangerLabel};
		levelColors = new int[] { Color.rgb(90, 175, 139), Color.rgb(235, 228, 36), Color.rgb(235, 186, 36), Color.rgb(235, 78, 36) };
		
		Bundle b = getIntent().getExtras();
		if(b != null)
		{
			// Bundle.getDouble returns 0.0 when "Value" is missing.
			this.measuredValue = b.getDouble("Value");
		}
		measuredValue.setText(String.format("%s %s", 
											String.format(getResources().getString(R.string.ISOEvaluationLabelMeasuredValue), this.measuredValue),
											UnitConversions.currentVelocityUnit()));
		// Only the class 0 table is preloaded. The labels themselves are written only by
		// updateRangeLabels, which runs from the listener.
		ranges = VibrationAnalysis.ZoneTables.machineZones(0L);
		unitsLabel.setText(String.format("%s (RMS)", UnitConversions.currentVelocityUnit()));
		populateSeveritySpinner(this);
		severitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
					{
						// Any position beyond 2 falls to the last message.
						switch (position)
						{
							case 0:	showMessage(getString(R.string.ISOEvaluationLMiddleRigid)); break;
							case 1:	showMessage(getString(R.string.ISOEvaluationLMiddleFlexible)); break;
							case 2:	showMessage(getString(R.string.ISOEvaluationLHighRigid)); break;
							default: showMessage(getString(R.string.ISOEvaluationLHighFlexible));
						}
						updateRangeLabels();
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) { }
			});

		Button btnConnect = (Button) findViewById(R.id.ButtonLeftL);
		btnConnect.setText(getString(R.string.ButtonOk));
		// The left button is hidden, leaving back and right as the visible exits.
		btnConnect.setVisibility(View.INVISIBLE);
		Button btnBack = (Button) findViewById(R.id.ButtonRightL);
		btnBack.setText(getString(R.string.LabelBackL));
	}
}
