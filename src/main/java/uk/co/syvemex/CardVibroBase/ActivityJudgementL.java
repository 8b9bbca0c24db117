/*
 * Shows the judgement screen for results passed in by the calling screen: a velocity, a bearing
 * and three user values, each group with a flag saying whether it was taken. Each flag enables or
 * disables the button that opens the matching evaluation screen, and that button forwards the
 * group's values in a new bundle. The same fields are saved to and restored from instance state
 * under the extras' key names. The right button and the back button both end the screen through
 * one shared return path.
 */
package uk.co.syvemex.CardVibroBase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ActivityJudgementL extends SignalActivity 
{	
	/**
	 * Forwarded to the ISO evaluation screen; its button is usable only when velocityTaken is
	 * true.
	 */
	private double velocityValue;
		
	private boolean velocityTaken;
	
	private double bearingValue;
	
	private boolean bearingTaken;
	
	/**
	 * The three user values always travel together, sent as ValueA, ValueV and ValueD.
	 */
	private double userValueA;
	
	private double userValueV;
	
	private double userValueD;
	
	private boolean userTaken;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.activity_judgement_l);
                
        updateHeader(getResources().getString(R.string.JudgementTitleL), BaseActivity.Visibility.Active, BaseActivity.Visibility.Active, BaseActivity.Visibility.Hidden, BaseActivity.Visibility.Active);
        
        updateButtons(BaseActivity.Visibility.Hidden, BaseActivity.Visibility.Gone, BaseActivity.Visibility.Active);
        
        final Button buttonISO = (Button)findViewById(R.id.JudgementButtonISOL);
    	final Button buttonUser = (Button)findViewById(R.id.JudgementButtonUserL);
        final Button buttonBearing = (Button)findViewById(R.id.JudgementButtonBearingL);

        Bundle extras = getIntent().getExtras();

        // Without extras every field keeps its Java default of 0.0 or false, so all three
        // evaluation buttons end up disabled.
        if (extras != null) 
        {
        	velocityValue = extras.getDouble("VelocityValue");
    		velocityTaken = extras.getBoolean("VelocityTaken");
    		
    		bearingValue = extras.getDouble("BearingValue");
    		bearingTaken = extras.getBoolean("BearingTaken");
    		
    		userValueA = extras.getDouble("UserValueA");
    		userValueV = extras.getDouble("UserValueV");
    		userValueD = extras.getDouble("UserValueD");
    		userTaken = extras.getBoolean("UserTaken");
        }

        // Button enabled/disabled by whether results are available
        buttonISO.setEnabled(velocityTaken);
        buttonBearing.setEnabled(bearingTaken);
		buttonUser.setEnabled(userTaken);

        ((Button)findViewById(R.id.ButtonRightL)).setText(getString(R.string.LabelBackL));
        
        showMessage(getString(R.string.JudgementLStartMessage));
	}

	/**
	 * Both the right and back handlers call this, so the caller gets RESULT_OK with Direction 0
	 * whichever button was used.
	 */
	private void setResultAndFinish()
	{
		// Set the return value
		Intent data = new Intent();
        Bundle resultBundle = new Bundle();
        resultBundle.putInt("Direction", 0);
        data.putExtras(resultBundle);
        setResult(RESULT_OK, data);
        
        finish();		
	}
			
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Keys match the extras read in onCreate, so renaming one means changing it here, in
		// onCreate and in onRestoreInstanceState.
		outState.putDouble("VelocityValue", velocityValue);
		outState.putBoolean("VelocityTaken", velocityTaken);
		
		outState.putDouble("BearingValue", bearingValue);
		outState.putBoolean("BearingTaken", bearingTaken);

		outState.putDouble("UserValueA", userValueA);
		outState.putDouble("UserValueV", userValueV);
		outState.putDouble("UserValueD", userValueD);
		outState.putBoolean("UserTaken", userTaken);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
				
		// This runs after onCreate, so restored values replace those read from the extras, but the
		// buttons' enabled state was already set from the extras in onCreate.
		velocityValue = savedInstanceState.getDouble("VelocityValue");
		velocityTaken = savedInstanceState.getBoolean("VelocityTaken");
		
		bearingValue = savedInstanceState.getDouble("BearingValue");
		bearingTaken = savedInstanceState.getBoolean("BearingTaken");

		userValueA = savedInstanceState.getDouble("UserValueA");
		userValueV = savedInstanceState.getDouble("UserValueV");
		userValueD = savedInstanceState.getDouble("UserValueD");
		userTaken = savedInstanceState.getBoolean("UserTaken");
	}
				
	@Override
	public void buttonLeft_click(View v)
	{
		// Left button not available right now
	}
			
	@Override
	public void buttonCenter_click(View v)
	{
		// Center button is not shown on this screen
	}
			
	@Override
	public void buttonRight_click(View v)
	{
		setResultAndFinish();
	}
		
	@Override
	public void buttonBack_click(View v)
	{
		setResultAndFinish();		
	}
	
	public void buttonISO_click(View v)
	{
		// Start a new activity.
		Intent intent = new Intent(getApplicationContext(), ActivityISOEvaluationL.class);

        Bundle mBundle = new Bundle();
        // Velocity is sent under the plain key "Value", the same key the bearing handler uses for
        // its own value.
        mBundle.putDouble("Value", velocityValue);
        intent.putExtras(mBundle);
        // Started with startActivity rather than for a result, so nothing is returned from the
        // evaluation screen.
        startActivity(intent);
	}
	
	public void buttonUser_click(View v)
	{
		// Start a new activity.
		Intent intent = new Intent(getApplicationContext(), ActivityUserEvaluationL.class);

        Bundle mBundle = new Bundle();
        // Keys drop the "User" prefix used in this screen's own extras.
        mBundle.putDouble("ValueA", userValueA);
        mBundle.putDouble("ValueV", userValueV);
        mBundle.putDouble("ValueD", userValueD);
        intent.putExtras(mBundle);
        startActivity(intent);
	}
	
	public void buttonBearing_click(View v)
	{
		// Start a new activity.
		Intent intent = new Intent(getApplicationContext(), ActivityBearingEvaluationL.class);

        Bundle mBundle = new Bundle();
        mBundle.putDouble("Value", bearingValue);
        intent.putExtras(mBundle);
        startActivity(intent);
	}
}
