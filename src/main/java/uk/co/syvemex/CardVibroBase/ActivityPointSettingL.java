/*
 * Shows the plant name, the machine name and eight measurement points (each a name plus an attach
 * type) from the static SettingsFile fields, and lets the user edit them. The left (OK) button
 * validates the fields, writes them back into SettingsFile with named points packed to the front,
 * saves and finishes. The back and right (Cancel) buttons also need valid fields, but they finish
 * without writing anything. Touching any field shows a hint message for it. onCreate must run
 * before any button handler, because the handlers read the views it looks up.
 */
package uk.co.syvemex.CardVibroBase;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import uk.co.syvemex.CardVibroBase.transport.settings.AttachType;
import uk.co.syvemex.CardVibroBase.settings.SettingsFile;

/**
 * Activity for displaying and editing settings file.
 */
public class ActivityPointSettingL extends SignalActivity {
	
	/**
	 * Looked up in onCreate. The plant and machine fields must hold non-blank text before any
	 * button lets the activity finish.
	 */
	private EditText plantInput;
	private EditText machineInput;
	private EditText point1Input;
	private EditText point2Input;
	private EditText point3Input;
	private EditText point4Input;
	private EditText point5Input;
	private EditText point6Input;
	private EditText point7Input;
	private EditText point8Input;
	
	/**
	 * All eight spinners share one adapter over AttachType.labels(), so a selected position is
	 * turned back into a type with AttachType.fromIndex.
	 */
	private Spinner point1Spinner;
	private Spinner point2Spinner;
	private Spinner point3Spinner;
	private Spinner point4Spinner;
	private Spinner point5Spinner;
	private Spinner point6Spinner;
	private Spinner point7Spinner;
	private Spinner point8Spinner;
	
	/**
	 * Validates the inputs and, if they are valid, returns a result and finishes.
	 */
	@Override
	public void buttonBack_click(View v) {
		// Nothing is written to SettingsFile on this path, so edits are dropped, but a blank plant
		// or machine name still blocks leaving.
		if (validateInputs())
			returnResultAndFinish();
	}
	
	/**
	 * On valid input, replaces both SettingsFile arrays with new arrays of exactly eight entries,
	 * packs them, saves and returns.
	 */
	@Override
	public void buttonLeft_click(View v) {
		if (validateInputs()) {
			SettingsFile.plantName = plantInput.getText().toString();
			SettingsFile.machineName = machineInput.getText().toString();
			
			// Index 0 to 7 matches points 1 to 8, the same order onCreate reads back. Names are
			// stored untrimmed; blank points are moved to the end below.
			SettingsFile.pointNames = new String[] {
					point1Input.getText().toString(),
					point2Input.getText().toString(),
					point3Input.getText().toString(),
					point4Input.getText().toString(),
					point5Input.getText().toString(),
					point6Input.getText().toString(),
					point7Input.getText().toString(),
					point8Input.getText().toString(),
			};
			
			// Built in the same slot order as pointNames, so index i of both arrays describes one
			// point before packing.
			SettingsFile.attachTypes = new AttachType[] {
					AttachType.fromIndex(point1Spinner.getSelectedItemPosition()),
					AttachType.fromIndex(point2Spinner.getSelectedItemPosition()),
					AttachType.fromIndex(point3Spinner.getSelectedItemPosition()),
					AttachType.fromIndex(point4Spinner.getSelectedItemPosition()),
					AttachType.fromIndex(point5Spinner.getSelectedItemPosition()),
					AttachType.fromIndex(point6Spinner.getSelectedItemPosition()),
					AttachType.fromIndex(point7Spinner.getSelectedItemPosition()),
					AttachType.fromIndex(point8Spinner.getSelectedItemPosition())
			};
			
			// Named points move up over blank ones, each with its direction, so a slot matches
			// the point lists, which leave blanks out, and the saved file, which has no gaps.
			int filled = 0;
			for (int i = 0; i < 8; i++) {
				// The test is on the untrimmed text, so a name of only spaces counts as filled and
				// keeps its place. Example: with names "", "A", "", "B" and four blanks, i=1 swaps
				// slots 1 and 0 (filled=1), then i=3 swaps slots 3 and 1 (filled=2), giving "A",
				// "B" and then six blanks, with named points keeping their order.
				if (!SettingsFile.pointNames[i].equals("")) {
					String name = SettingsFile.pointNames[i];
					AttachType type = SettingsFile.attachTypes[i];
					// Swapping rather than copying moves each blank entry, together with its own
					// attach type, into the tail, so no slot is lost or duplicated.
					SettingsFile.pointNames[i] = SettingsFile.pointNames[filled];
					SettingsFile.attachTypes[i] = SettingsFile.attachTypes[filled];
					SettingsFile.pointNames[filled] = name;
					SettingsFile.attachTypes[filled++] = type;
				}
			}
			
			// Runs after packing, so the saved settings hold the packed order.
			SettingsFile.saveSettings();
			returnResultAndFinish();
		}
	}
	
	@Override
	public void buttonRight_click(View v) {
		// Cancel behaves like back: it leaves only when validation passes and does not save.
		buttonBack_click(v);
	}
	
	private void returnResultAndFinish() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Both button paths that leave return RESULT_OK with Direction set to 0, whether or not
		// the settings were saved.
		bundle.putInt("Direction", 0);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * The centre button is set to Gone in onCreate, so this handler is left empty.
	 */
	@Override
	public void buttonCenter_click(View v) {
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_pointsetting_l);
		
		updateHeader(
				getResources().getString(R.string.PointSettingLabelTitleL),
				Visibility.Active,
				Visibility.Active,
				Visibility.Hidden,
				Visibility.Active);
		updateButtons(
				Visibility.Active, 		// Left
				Visibility.Gone, 		// Center
				Visibility.Active);		// Right
		
		plantInput = (EditText)this.findViewById(R.id.PointSettingTextPlantInputL);
		plantInput.setText(SettingsFile.plantName);
		
		machineInput = (EditText)this.findViewById(R.id.PointSettingTextMachineInputL);
		machineInput.setText(SettingsFile.machineName);
		
		// One adapter serves all eight spinners. Its item positions are the values that fromIndex
		// takes and index() returns.
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				AttachType.labels());
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		point1Input = (EditText)this.findViewById(R.id.PointSettingTextPointInput1L);
		// Reads slots 0 to 7 of both SettingsFile arrays, so each array must already hold at least
		// eight entries and every attach type must be non-null, or opening the screen throws.
		point1Input.setText(SettingsFile.pointNames[0]);
		point1Spinner = (Spinner)this.findViewById(R.id.PointSettingSpinnerPointInput1L);
		point1Spinner.setAdapter(spinnerAdapter);
		point1Spinner.setSelection(SettingsFile.attachTypes[0].index());
		
		point2Input = (EditText)this.findViewById(R.id.PointSettingTextPointInput2L);
		point2Input.setText(SettingsFile.pointNames[1]);
		point2Spinner = (Spinner)this.findViewById(R.id.PointSettingSpinnerPointInput2L);
		point2Spinner.setAdapter(spinnerAdapter);
		point2Spinner.setSelection(SettingsFile.attachTypes[1].index());
		
		point3Input = (EditText)this.findViewById(R.id.PointSettingTextPointInput3L);
		point3Input.setText(SettingsFile.pointNames[2]);
		point3Spinner = (Spinner)this.findViewById(R.id.PointSettingSpinnerPointInput3L);
		point3Spinner.setAdapter(spinnerAdapter);
		point3Spinner.setSelection(SettingsFile.attachTypes[2].index());

		point4Input = (EditText)this.findViewById(R.id.PointSettingTextPointInput4L);
		point4Input.setText(SettingsFile.pointNames[3]);
		point4Spinner = (Spinner)this.findViewById(R.id.PointSettingSpinnerPointInput4L);
		point4Spinner.setAdapter(spinnerAdapter);
		point4Spinner.setSelection(SettingsFile.attachTypes[3].index());

		point5Input = (EditText)this.findViewById(R.id.PointSettingTextPointInput5L);
		point5Input.setText(SettingsFile.pointNames[4]);
		point5Spinner = (Spinner)this.findViewById(R.id.PointSettingSpinnerPointInput5L);
		point5Spinner.setAdapter(spinnerAdapter);
		point5Spinner.setSelection(SettingsFile.attachTypes[4].index());

		point6Input = (EditText)this.findViewById(R.id.PointSettingTextPointInput6L);
		point6Input.setText(SettingsFile.pointNames[5]);
		point6Spinner = (Spinner)this.findViewById(R.id.PointSettingSpinnerPointInput6L);
		point6Spinner.setAdapter(spinnerAdapter);
		point6Spinner.setSelection(SettingsFile.attachTypes[5].index());

		point7Input = (EditText)this.findViewById(R.id.PointSettingTextPointInput7L);
		point7Input.setText(SettingsFile.pointNames[6]);
		point7Spinner = (Spinner)this.findViewById(R.id.PointSettingSpinnerPointInput7L);
		point7Spinner.setAdapter(spinnerAdapter);
		point7Spinner.setSelection(SettingsFile.attachTypes[6].index());

		point8Input = (EditText)this.findViewById(R.id.PointSettingTextPointInput8L);
		point8Input.setText(SettingsFile.pointNames[7]);
		point8Spinner = (Spinner)this.findViewById(R.id.PointSettingSpinnerPointInput8L);
		point8Spinner.setAdapter(spinnerAdapter);
		point8Spinner.setSelection(SettingsFile.attachTypes[7].index());
		
		// Calling v.onTouchEvent inside the listener and returning its result lets the field still
		// take focus and place the cursor after the hint is shown, while the event is handled only
		// once.
		plantInput.setOnTouchListener(new View.OnTouchListener(){
		    @Override
		    public boolean onTouch(View v, MotionEvent me){
				showMessage(getResources().getString(R.string.PointSettingMessagePlantL));
		    	return v.onTouchEvent(me);
		    }
		});
		
		machineInput.setOnTouchListener(new View.OnTouchListener(){
		    @Override
		    public boolean onTouch(View v, MotionEvent me){
				showMessage(getResources().getString(R.string.PointSettingMessageMachineL));
		    	return v.onTouchEvent(me);
		    }
		});
		
		attachTouchMessages(point1Input, point1Spinner);
		attachTouchMessages(point2Input, point2Spinner);
		attachTouchMessages(point3Input, point3Spinner);
		attachTouchMessages(point4Input, point4Spinner);
		attachTouchMessages(point5Input, point5Spinner);
		attachTouchMessages(point6Input, point6Spinner);
		attachTouchMessages(point7Input, point7Spinner);
		attachTouchMessages(point8Input, point8Spinner);
		
		// The general hint for the screen is shown on opening; the per-field hints appear only
		// when a field is touched.
		showMessage(getResources().getString(R.string.PointSettingMessageTitleL));
		
		((Button)findViewById(R.id.ButtonLeftL)).setText(getString(R.string.ButtonOk));
		((Button)findViewById(R.id.ButtonRightL)).setText(getString(R.string.ButtonCancel));
	}
	
	/**
	 * Gives a name field the point hint and its spinner the attachment hint. The same two messages
	 * serve all eight points, with no point number in them.
	 */
	private void attachTouchMessages(View view1, View view2) {
		view1.setOnTouchListener(new View.OnTouchListener(){
		    @Override
		    public boolean onTouch(View v, MotionEvent me){
				showMessage(getResources().getString(R.string.PointSettingMessagePointL));
		    	return v.onTouchEvent(me);
		    }
		});

		view2.setOnTouchListener(new View.OnTouchListener(){
		    @Override
		    public boolean onTouch(View v, MotionEvent me){
				showMessage(getResources().getString(R.string.PointSettingMessageAttachmentL));
		    	return v.onTouchEvent(me);
		    }
		});
	}

	private boolean validateInputs() {
		
		// Zero means no error, since Android resource IDs are never 0. The first failing check, in
		// the order plant, machine, points, picks the message.
		int errorMessage = 0;
		
		// Text is trimmed here, so spaces alone count as empty. The point check fails only when
		// all eight are blank, so one filled point is enough.
		if ("".equals(plantInput.getText().toString().trim()))
			errorMessage = R.string.EditPlantHintName;
		else if ("".equals(machineInput.getText().toString().trim()))
			errorMessage = R.string.EditMachineHintName;
		else if ("".equals(point1Input.getText().toString().trim()) &&
				   "".equals(point2Input.getText().toString().trim()) &&
				   "".equals(point3Input.getText().toString().trim()) &&
				   "".equals(point4Input.getText().toString().trim()) &&
				   "".equals(point5Input.getText().toString().trim()) &&
				   "".equals(point6Input.getText().toString().trim()) &&
				   "".equals(point7Input.getText().toString().trim()) &&
				   "".equals(point8Input.getText().toString().trim()))
			errorMessage = R.string.EditPointHintName;
		
		if (errorMessage != 0) {
			// The Toast takes the string resource ID directly and shows the hint text for the
			// first missing field.
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return false;
		} else {
			return true;
		}
	}
}
