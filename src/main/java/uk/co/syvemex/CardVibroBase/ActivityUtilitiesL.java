/*
 * Settings screen for a sensor, its sensitivity, a unit system and acceleration unit, two filter
 * choices, and good, satisfactory and alert upper limits for acceleration, velocity and
 * displacement. onCreate fills the widgets from SettingsState and SettingsFile, then calls
 * onUnitsChanged with currentUnits primed to ISOmps, so the labels and currentUnits match the
 * restored spinners without rescaling anything. Each later change of either unit spinner runs
 * convertLimits, which rescales the shown numbers from currentUnits to the newly selected unit
 * before onUnitsChanged records that unit. OK saves only after checkInputsFilled and
 * checkLimitOrder both pass. Cancel and the back handler leave after a confirmation without
 * saving, and the lock checkbox enables or disables the editable widgets.
 */
package uk.co.syvemex.CardVibroBase;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.syvemex.CardVibroBase.BaseActivity.Visibility;
import uk.co.syvemex.CardVibroBase.settings.SettingsFile;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;
import uk.co.syvemex.CardVibroBase.settings.UnitConversions;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis.AccelerationUnit;
import uk.co.syvemex.CardVibroBase.transport.settings.CutoffLevel;
import uk.co.syvemex.CardVibroBase.transport.settings.SampleRate;
import uk.co.syvemex.CardVibroBase.transport.settings.SensorType;
import uk.co.syvemex.CardVibroBase.transport.settings.UnitSystem;

/**
 * 数値設定画面(Light)に関するクラスです。
 */
public class ActivityUtilitiesL extends SignalActivity {

	/**
	 * センサー選択 : Spinner
	 */
	private Spinner sensorSpinner;
	
	/**
	 * センサー感度 : テキスト項目
	 */
	private EditText sensibilityText;

	/**
	 * センサー感度 : 単位
	 */
	private TextView sensorUnitLabel;

	/**
	 * 単位系 : アダプタ
	 */
	private ArrayAdapter<String> unitsSystemAdapter;
	/**
	 * 単位系 : Spinner
	 */
	private Spinner unitsSystemSpinner;

	/**
	 * 加速度単位 : アダプタ
	 */
	private ArrayAdapter<String> accelerationAdapter;
	/**
	 * 加速度単位 : Spinner
	 */
	private Spinner accelerationSpinner;

	/**
	 * 加速度 Fmax : L-pass
	 */
	private Spinner lowPassSpinner;

	/**
	 * 加速度 Fmax : H-pass
	 */
	private Spinner highPassSpinner;

	/**
	 * ポイント設定 : ボタン
	 */
	private Button pointSettingButton;

	/**
	 * 加速度 : Good upper limit 値項目
	 */
	private EditText goodLimitA;

	/**
	 * 加速度 : Satisfactory upper limit 値項目
	 */
	private EditText satisfactoryLimitA;

	/**
	 * 加速度 : Alert upper limit 値項目
	 */
	private EditText alertLimitA;

	/**
	 * 加速度 : Good upper limit 単位項目
	 */
	private TextView goodLimitAUnit;

	/**
	 * 加速度 : Satisfactory upper limit 単位項目
	 */
	private TextView satisfactoryLimitAUnit;

	/**
	 * 加速度 : Alert upper limit 単位項目
	 */
	private TextView alertLimitAUnit;

	/**
	 * 速度 : Good upper limit 値項目
	 */
	private EditText goodLimitV;

	/**
	 * 速度 : Satisfactory upper limit 値項目
	 */
	private EditText satisfactoryLimitV;

	/**
	 * 速度 : Alert upper limit 値項目
	 */
	private EditText alertLimitV;

	/**
	 * 速度 : Good upper limit 単位項目
	 */
	private TextView goodLimitVUnit;

	/**
	 * 速度 : Satisfactory upper limit 単位項目
	 */
	private TextView satisfactoryLimitVUnit;

	/**
	 * 速度 : Alert upper limit 単位項目
	 */
	private TextView alertLimitVUnit;

	/**
	 * 変位 : Good upper limit 値項目
	 */
	private EditText goodLimitD;

	/**
	 * 変位 : Satisfactory upper limit 値項目
	 */
	private EditText satisfactoryLimitD;

	/**
	 * 変位 : Alert upper limit 値項目
	 */
	private EditText alertLimitD;

	/**
	 * 変位 : Good upper limit 単位項目
	 */
	private TextView goodLimitDUnit;

	/**
	 * 変位 : Satisfactory upper limit 単位項目
	 */
	private TextView satisfactoryLimitDUnit;

	/**
	 * 変位 : Alert upper limit 単位項目
	 */
	private TextView alertLimitDUnit;

	/**
	 * センサー確認 : ボタン
	 */
	private Button deviceSetupButton;

	/**
	 * 制限 : CheckBox
	 */
	private CheckBox lockCheckBox;
	
	/**
	 * The unit that the numbers in the fields are currently expressed in. convertLimits compares
	 * it with the unit the spinners now show to decide what to rescale. Only onUnitsChanged
	 * updates it, and only after the rescale, because an earlier update would make the conversion
	 * see no change.
	 */
	private AccelerationUnit currentUnits;


	/**
	 * 単位換算します。
	 */
	private void convertLimits() {
		// A field left blank stays blank: it is converted as 0 here and cleared again at the end.
		java.util.List<EditText> blankFields = new java.util.ArrayList<EditText>();
		// Double.valueOf throws NumberFormatException on an empty string, which is why the
		// temporary 0 is needed. A field holding other non-numeric text is not caught here and
		// still reaches the parse below.
		for (EditText field : new EditText[] { sensibilityText, goodLimitA, satisfactoryLimitA, alertLimitA,
				goodLimitV, satisfactoryLimitV, alertLimitV, goodLimitD, satisfactoryLimitD, alertLimitD }) {
			// trim() makes whitespace-only text count as blank, the same test checkInputsFilled
			// uses.
			if ("".equals(field.getText().toString().trim())) {
				blankFields.add(field);
				field.setText("0");
			}
		}
		// Derives the newly selected unit from the spinners. It is English unless the unit-system
		// spinner shows the Metric label; with Metric it is ISOmps when the acceleration spinner
		// shows the ms2 label and ISOg otherwise. onUnitsChanged repeats this rule, so the two
		// must change together.
		AccelerationUnit units = AccelerationUnit.English;
		if (unitsSystemSpinner.getSelectedItem().equals(UnitSystem.Metric.label())) {
			if (accelerationSpinner.getSelectedItem().equals(UnitSystem.ms2.label())) {
				units = AccelerationUnit.ISOmps;
			}
			else {
				units = AccelerationUnit.ISOg;
			}
		}

		// Sensitivity and acceleration limits change only between a g-based unit (ISOg or English)
		// and ISOmps; ISOg to English leaves them as they are. Going to ISOmps multiplies the
		// three limits by 9.80665 and divides sensitivity by it, because sensitivity is mV per
		// acceleration unit (see updateUnitLabels) and scales inversely. Example: sensitivity 100
		// becomes 100 / 9.80665 = 10.19716 and a limit of 2 becomes 19.6133, each before
		// roundThreePlaces is applied.
		if (currentUnits == AccelerationUnit.ISOg || currentUnits == AccelerationUnit.English) {
			if (units == AccelerationUnit.ISOmps) {
				sensibilityText.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(sensibilityText.getText().toString()) / 9.80665).toString(), "%f"));

				goodLimitA.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(goodLimitA.getText().toString()) * 9.80665).toString(), "%f"));

				satisfactoryLimitA.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitA.getText().toString()) * 9.80665).toString(), "%f"));

				alertLimitA.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(alertLimitA.getText().toString()) * 9.80665).toString(), "%f"));
			}
		}
		else if (currentUnits == AccelerationUnit.ISOmps) {
			// This is the reverse direction, from ISOmps to either g-based unit: limits are
			// divided by 9.80665 and sensitivity is multiplied by it, so a limit of 19.6133
			// becomes 2 again. Each conversion rounds, so repeated switching can drift slightly
			// from the first value.
			if ((units == AccelerationUnit.English) || (units == AccelerationUnit.ISOg)) {
				sensibilityText.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(sensibilityText.getText().toString()) * 9.80665).toString(), "%f"));

				goodLimitA.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(goodLimitA.getText().toString()) / 9.80665).toString(), "%f"));

				satisfactoryLimitA.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitA.getText().toString()) / 9.80665).toString(), "%f"));

				alertLimitA.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(alertLimitA.getText().toString()) / 9.80665).toString(), "%f"));
			}
		}

		// Velocity and displacement limits change only when crossing between English and a metric
		// unit; ISOmps to ISOg leaves them alone. From English to metric all six are multiplied by
		// 25.4, e.g. 0.5 becomes 12.7.
		if (currentUnits == AccelerationUnit.English) {
			if ((units == AccelerationUnit.ISOmps) || (units == AccelerationUnit.ISOg)) {
				goodLimitV.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(goodLimitV.getText().toString()) * 25.4).toString(), "%f"));

				satisfactoryLimitV.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitV.getText().toString()) * 25.4).toString(), "%f"));

				alertLimitV.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(alertLimitV.getText().toString()) * 25.4).toString(), "%f"));

				goodLimitD.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(goodLimitD.getText().toString()) * 25.4).toString(), "%f"));

				satisfactoryLimitD.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitD.getText().toString()) * 25.4).toString(), "%f"));

				alertLimitD.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(alertLimitD.getText().toString()) * 25.4).toString(), "%f"));
			}
		}
		else if ((currentUnits == AccelerationUnit.ISOmps) || (currentUnits == AccelerationUnit.ISOg) ) {
			// From either metric unit to English all six are divided by 25.4, e.g. 12.7 becomes
			// 0.5.
			if (units == AccelerationUnit.English) {
				goodLimitV.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(goodLimitV.getText().toString()) / 25.4).toString(), "%f"));

				satisfactoryLimitV.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitV.getText().toString()) / 25.4).toString(), "%f"));

				alertLimitV.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(alertLimitV.getText().toString()) / 25.4).toString(), "%f"));

				goodLimitD.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(goodLimitD.getText().toString()) / 25.4).toString(), "%f"));

				satisfactoryLimitD.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitD.getText().toString()) / 25.4).toString(), "%f"));

				alertLimitD.setText(String.format(
					UnitConversions.roundThreePlaces(Double.valueOf(alertLimitD.getText().toString()) / 25.4).toString(), "%f"));
			}
		}

		// Still seeing the old currentUnits, onUnitsChanged relabels the fields, re-rounds the
		// fields just converted, and only then stores the new unit. It parses those fields again,
		// which is why the temporary zeros are cleared only after it returns. When the spinners
		// already match currentUnits, no branch above fires and this call only refreshes labels.
		onUnitsChanged();
		// A blank field therefore stays blank across a unit change, and checkInputsFilled still
		// reports it when OK is pressed.
		for (EditText field : blankFields) {
			field.setText("");
		}
	}


	/**
	 * 単位が変わる項目の値を丸めて再表示します。
	 */
	private void reformatValues(AccelerationUnit units) {

		// Uses the same branch conditions as convertLimits but only re-rounds, without scaling, so
		// it touches exactly the fields that a change from currentUnits to units would convert.
		// With equal units it touches nothing. Example from onCreate, where currentUnits is
		// ISOmps: a restored English unit re-rounds all ten fields, ISOg only sensitivity and the
		// acceleration limits, and ISOmps none. Every touched field must hold parseable text.
		if (currentUnits == AccelerationUnit.ISOg || currentUnits == AccelerationUnit.English) {
			if (units == AccelerationUnit.ISOmps) {
				sensibilityText.setText(String
						.format(UnitConversions.roundThreePlaces(Double.valueOf(sensibilityText.getText().toString())).toString(), "%f"));
				goodLimitA.setText(String
						.format(UnitConversions.roundThreePlaces(Double.valueOf(goodLimitA.getText().toString())).toString(), "%f"));
				satisfactoryLimitA.setText(String.format(
						UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitA.getText().toString())).toString(), "%f"));
				alertLimitA.setText(String
						.format(UnitConversions.roundThreePlaces(Double.valueOf(alertLimitA.getText().toString())).toString(), "%f"));
			}
		} else if (currentUnits == AccelerationUnit.ISOmps) {
			if ((units == AccelerationUnit.English) || (units == AccelerationUnit.ISOg)) {
				sensibilityText.setText(String
						.format(UnitConversions.roundThreePlaces(Double.valueOf(sensibilityText.getText().toString())).toString(), "%f"));
				goodLimitA.setText(String
						.format(UnitConversions.roundThreePlaces(Double.valueOf(goodLimitA.getText().toString())).toString(), "%f"));
				satisfactoryLimitA.setText(String.format(
						UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitA.getText().toString())).toString(), "%f"));
				alertLimitA.setText(String
						.format(UnitConversions.roundThreePlaces(Double.valueOf(alertLimitA.getText().toString())).toString(), "%f"));
			}
		}

		// Velocity and displacement are re-rounded only across the English and metric boundary,
		// matching the scaling rule in convertLimits.
		if (currentUnits == AccelerationUnit.English) {
			if ((units == AccelerationUnit.ISOmps) || (units == AccelerationUnit.ISOg)) {
				goodLimitV.setText(String.format(UnitConversions.roundThreePlaces(Double.valueOf(goodLimitV.getText().toString())).toString(), "%f"));
				satisfactoryLimitV.setText(String.format(
						UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitV.getText().toString())).toString(), "%f"));
				alertLimitV.setText(String.format(UnitConversions.roundThreePlaces(Double.valueOf(alertLimitV.getText().toString())).toString(), "%f"));
				goodLimitD.setText(String.format(UnitConversions.roundThreePlaces(Double.valueOf(goodLimitD.getText().toString())).toString(), "%f"));
				satisfactoryLimitD.setText(String.format(
						UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitD.getText().toString())).toString(), "%f"));
				alertLimitD.setText(String.format(UnitConversions.roundThreePlaces(Double.valueOf(alertLimitD.getText().toString())).toString(), "%f"));
			}
		} else if ((currentUnits == AccelerationUnit.ISOmps) || (currentUnits == AccelerationUnit.ISOg)) {
			if (units == AccelerationUnit.English) {
				goodLimitV.setText(String.format(UnitConversions.roundThreePlaces(Double.valueOf(goodLimitV.getText().toString())).toString(), "%f"));
				satisfactoryLimitV.setText(String.format(
						UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitV.getText().toString())).toString(), "%f"));
				alertLimitV.setText(String.format(UnitConversions.roundThreePlaces(Double.valueOf(alertLimitV.getText().toString())).toString(), "%f"));
				goodLimitD.setText(String.format(UnitConversions.roundThreePlaces(Double.valueOf(goodLimitD.getText().toString())).toString(), "%f"));
				satisfactoryLimitD.setText(String.format(
						UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitD.getText().toString())).toString(), "%f"));
				alertLimitD.setText(String.format(UnitConversions.roundThreePlaces(Double.valueOf(alertLimitD.getText().toString())).toString(), "%f"));
			}
		}
	}


	/**
	 * フィールドの有効化
	 * @param isUnmodifiable {@code true}なら無効にします、{@code false}なら有効にします。
	 */
	private void setFieldsEnabled(boolean isUnmodifiable) {
		// A true argument, from the checkbox or the stored lock, disables every widget listed
		// here. lockCheckBox is not in the list, so a locked screen can still be unlocked; the
		// footer OK and cancel buttons are not touched either.
		sensorSpinner.setEnabled(!isUnmodifiable);
		sensibilityText.setEnabled(!isUnmodifiable);

		unitsSystemSpinner.setEnabled(!isUnmodifiable);
		accelerationSpinner.setEnabled(!isUnmodifiable);
		lowPassSpinner.setEnabled(!isUnmodifiable);
		highPassSpinner.setEnabled(!isUnmodifiable);
		pointSettingButton.setEnabled(!isUnmodifiable);

		goodLimitA.setEnabled(!isUnmodifiable);
		satisfactoryLimitA.setEnabled(!isUnmodifiable);
		alertLimitA.setEnabled(!isUnmodifiable);

		goodLimitV.setEnabled(!isUnmodifiable);
		satisfactoryLimitV.setEnabled(!isUnmodifiable);
		alertLimitV.setEnabled(!isUnmodifiable);

		goodLimitD.setEnabled(!isUnmodifiable);
		satisfactoryLimitD.setEnabled(!isUnmodifiable);
		alertLimitD.setEnabled(!isUnmodifiable);

		deviceSetupButton.setEnabled(!isUnmodifiable);;
	}

	
	/**
	 * 呼び出し元の画面に戻ります。
	 */
	private void returnToCaller() {
		// Both OK (after saving) and the confirmed back dialog end here. The caller receives
		// RESULT_OK with Direction 0 either way, so it cannot tell from the result whether
		// anything was saved.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("Direction", 0);
		intent.putExtras(bundle);
		// setResult has to run before finish for the result to reach the calling activity.
		setResult(RESULT_OK, intent);
		finish();
	}


	/**
	 * 単位ラベルを更新します。
	 */
	private void updateUnitLabels(AccelerationUnit units) {

		// Only ISOmps puts the acceleration unit in parentheses after "mV / "; ISOg and English
		// append it bare. Every label here goes through the FormatUnit string resource, with the
		// unit text as its one argument.
		if (units == AccelerationUnit.ISOmps)
			sensorUnitLabel.setText(getString(R.string.FormatUnit, "mV / (" + UnitConversions.accelerationUnitFor(units) + ")"));
		else
			sensorUnitLabel.setText(getString(R.string.FormatUnit, "mV / " + UnitConversions.accelerationUnitFor(units)));

		// Each row of three limit labels takes its unit text from UnitConversions for the given
		// unit: acceleration, then velocity, then displacement.
		goodLimitAUnit.setText(getString(R.string.FormatUnit, UnitConversions.accelerationUnitFor(units)));
		satisfactoryLimitAUnit.setText(getString(R.string.FormatUnit, UnitConversions.accelerationUnitFor(units)));
		alertLimitAUnit.setText(getString(R.string.FormatUnit, UnitConversions.accelerationUnitFor(units)));
		goodLimitVUnit.setText(getString(R.string.FormatUnit, UnitConversions.velocityUnitFor(units)));
		satisfactoryLimitVUnit.setText(getString(R.string.FormatUnit, UnitConversions.velocityUnitFor(units)));
		alertLimitVUnit.setText(getString(R.string.FormatUnit, UnitConversions.velocityUnitFor(units)));
		goodLimitDUnit.setText(getString(R.string.FormatUnit, UnitConversions.displacementUnitFor(units)));
		satisfactoryLimitDUnit.setText(getString(R.string.FormatUnit, UnitConversions.displacementUnitFor(units)));
		alertLimitDUnit.setText(getString(R.string.FormatUnit, UnitConversions.displacementUnitFor(units)));
	}


	/**
	 * 単位が変化した時に行われる処理です。
	 */
	private void onUnitsChanged() {

		// 単位系、単位
		AccelerationUnit units = AccelerationUnit.English;
		// The spinner items are compared with equals against label strings, so they must be
		// exactly the labels added in onCreate and in the unit-system listener.
		if (unitsSystemSpinner.getSelectedItem().equals(UnitSystem.Metric.label())) {
			if (accelerationSpinner.getSelectedItem().equals(UnitSystem.ms2.label())) {
				units = AccelerationUnit.ISOmps;
			}
			else {
				units = AccelerationUnit.ISOg;
			}
		}

		// Labels first, then reformatValues, which needs the old currentUnits to choose the fields
		// to re-round. currentUnits is overwritten only after that call.
		updateUnitLabels(units);
		reformatValues(units);

		// 単位を保持
		currentUnits = units;
	}


	/**
	 * 各上限値の大小関係が正しいか確認します。
	 * @return 正しければ{@code true}を返します。
	 */
	private boolean checkLimitOrder() {

		// Checks acceleration, then velocity, then displacement, each requiring good ≤
		// satisfactory ≤ alert; equal values pass. At the first failing quantity it shows that
		// quantity's dialog and returns false without checking the rest. Example: acceleration 1,
		// 1, 2 passes, while 2, 1, 3 stops at acceleration. All nine fields must be non-blank,
		// because Double.valueOf throws on an empty string.
		if (Double.valueOf(goodLimitA.getText().toString()) <= Double.valueOf(satisfactoryLimitA.getText().toString())
				&& Double.valueOf(satisfactoryLimitA.getText().toString()) <= Double.valueOf(alertLimitA.getText().toString()))
		{
			if (Double.valueOf(goodLimitV.getText().toString()) <= Double.valueOf(satisfactoryLimitV.getText().toString())
					&& Double.valueOf(satisfactoryLimitV.getText().toString()) <= Double.valueOf(alertLimitV.getText().toString()))
			{
				if (Double.valueOf(goodLimitD.getText().toString()) <= Double.valueOf(satisfactoryLimitD.getText().toString())
						&& Double.valueOf(satisfactoryLimitD.getText().toString()) <= Double.valueOf(alertLimitD.getText().toString()))
				{
					return true;
				}
				// The dialog does not block, so the false result is what stops buttonLeft_click
				// before saveSettings.
				new AlertDialog.Builder(this).setMessage(getString(R.string.UtilityAlertDisplacementL)).setPositiveButton("OK", null).show();
				return false;
			}
			else {
				new AlertDialog.Builder(this).setMessage(getString(R.string.UtilityAlertVelocityL)).setPositiveButton("OK", null).show();
				return false;
			}
		}
		else {
			new AlertDialog.Builder(this).setMessage(getString(R.string.UtilityAlertAccelerationL)).setPositiveButton("OK", null).show();
			return false;
		}
	}


	/**
	 * 処理を続けるための値がすべて入力されているのか確認します。
	 * @return すべて入力されていれば{@code true}を返します。
	 */
	private boolean checkInputsFilled() {
		// Checks in a fixed order: sensitivity, then the acceleration, velocity and displacement
		// limits, each in good, satisfactory, alert order. Only the first blank field is reported,
		// in a long Toast, and false is returned. Whitespace-only text counts as blank because of
		// trim().
		if (!"".equals(sensibilityText.getText().toString().trim())) {
			if (!"".equals(goodLimitA.getText().toString().trim())) {
				if (!"".equals(satisfactoryLimitA.getText().toString().trim())) {
					if (!"".equals(alertLimitA.getText().toString().trim())) {
						if (!"".equals(goodLimitV.getText().toString().trim())) {
							if (!"".equals(satisfactoryLimitV.getText().toString().trim())) {
								if (!"".equals(alertLimitV.getText().toString().trim())) {
									if (!"".equals(goodLimitD.getText().toString().trim())) {
										if (!"".equals(satisfactoryLimitD.getText().toString().trim())) {
											if (!"".equals(alertLimitD.getText().toString().trim())) {
												return true;
											}
											// Each limit field's message fills the ErrorInputEmpty
											// format with that field's own label string.
											Toast.makeText(this,
												String.format(getString(R.string.ErrorInputEmpty), getString(R.string.UtilityLabelEditLimitAlertpperLimitDL)), Toast.LENGTH_LONG).show();
											return false;
										}
										Toast.makeText(this,
											String.format(getString(R.string.ErrorInputEmpty), getString(R.string.UtilityLabelEditLimitSatisfactoryUpperLimitDL)), Toast.LENGTH_LONG).show();
										return false;
									}
									Toast.makeText(this,
										String.format(getString(R.string.ErrorInputEmpty), getString(R.string.UtilityLabelEditLimitGoodUpperLimitDL)), Toast.LENGTH_LONG).show();
									return false;
								}
								Toast.makeText(this,
									String.format(getString(R.string.ErrorInputEmpty), getString(R.string.UtilityLabelEditLimitAlertpperLimitVL)), Toast.LENGTH_LONG).show();
								return false;
							}
							Toast.makeText(this,
								String.format(getString(R.string.ErrorInputEmpty), getString(R.string.UtilityLabelEditLimitSatisfactoryUpperLimitVL)), Toast.LENGTH_LONG).show();
							return false;
						}
						Toast.makeText(this,
							String.format(getString(R.string.ErrorInputEmpty), getString(R.string.UtilityLabelEditLimitGoodUpperLimitVL)), Toast.LENGTH_LONG).show();
						return false;
					}
					Toast.makeText(this,
						String.format(getString(R.string.ErrorInputEmpty), getString(R.string.UtilityLabelEditLimitAlertpperLimitAL)), Toast.LENGTH_LONG).show();
					return false;
				}
				Toast.makeText(this,
					String.format(getString(R.string.ErrorInputEmpty), getString(R.string.UtilityLabelEditLimitSatisfactoryUpperLimitAL)), Toast.LENGTH_LONG).show();
				return false;
			}
			Toast.makeText(this,
				String.format(getString(R.string.ErrorInputEmpty), getString(R.string.UtilityLabelEditLimitGoodUpperLimitAL)), Toast.LENGTH_LONG).show();
			return false;
		}
		// A blank sensitivity shows the SensorHintSensitivity text directly, not through
		// ErrorInputEmpty.
		Toast.makeText(this,
			getString(R.string.SensorHintSensitivity), Toast.LENGTH_LONG).show();
		return false;

	}


	/**
	 * 処理を続ける為に、設定値を保存します。
	 */
	private void saveSettings() {
		// fromIndex receives the spinner position, and onCreate selects by pickupModel.index().
		// Positions and indices therefore line up only while the adapter holds selectableLabels in
		// that order.
		SettingsState.pickupModel = SensorType.fromIndex(sensorSpinner.getSelectedItemPosition());

		// 単位系、単位
		if (unitsSystemSpinner.getSelectedItem().equals(UnitSystem.labelOf(UnitSystem.Metric))) {
			if (accelerationSpinner.getSelectedItem().equals(UnitSystem.labelOf(UnitSystem.ms2))) {
				SettingsState.accelUnit = AccelerationUnit.ISOmps;
			}
			else {
				SettingsState.accelUnit = AccelerationUnit.ISOg;
			}
			// Sensitivity goes to SettingsState, while the nine limits go to SettingsFile.
			SettingsState.sensitivity = UnitConversions.roundThreePlaces(Double.valueOf(sensibilityText.getText().toString()));
			SettingsFile.auLimitLow = UnitConversions.roundThreePlaces(Double.valueOf(goodLimitA.getText().toString()));
			SettingsFile.auLimitMid = UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitA.getText().toString()));
			SettingsFile.auLimitHigh = UnitConversions.roundThreePlaces(Double.valueOf(alertLimitA.getText().toString()));
			SettingsFile.vuLimitLow = UnitConversions.roundThreePlaces(Double.valueOf(goodLimitV.getText().toString()));
			SettingsFile.vuLimitMid = UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitV.getText().toString()));
			SettingsFile.vuLimitHigh = UnitConversions.roundThreePlaces(Double.valueOf(alertLimitV.getText().toString()));
			SettingsFile.duLimitLow = UnitConversions.roundThreePlaces(Double.valueOf(goodLimitD.getText().toString()));
			SettingsFile.duLimitMid = UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitD.getText().toString()));
			SettingsFile.duLimitHigh = UnitConversions.roundThreePlaces(Double.valueOf(alertLimitD.getText().toString()));
		}
		else {
			SettingsState.accelUnit = AccelerationUnit.English;
			SettingsState.sensitivity = UnitConversions.roundThreePlaces(Double.valueOf(sensibilityText.getText().toString()));
			SettingsFile.auLimitLow = UnitConversions.roundThreePlaces(Double.valueOf(goodLimitA.getText().toString()));
			SettingsFile.auLimitMid = UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitA.getText().toString()));
			SettingsFile.auLimitHigh = UnitConversions.roundThreePlaces(Double.valueOf(alertLimitA.getText().toString()));
			SettingsFile.vuLimitLow = UnitConversions.roundThreePlaces(Double.valueOf(goodLimitV.getText().toString()));
			SettingsFile.vuLimitMid = UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitV.getText().toString()));
			SettingsFile.vuLimitHigh = UnitConversions.roundThreePlaces(Double.valueOf(alertLimitV.getText().toString()));
			SettingsFile.duLimitLow = UnitConversions.roundThreePlaces(Double.valueOf(goodLimitD.getText().toString()));
			SettingsFile.duLimitMid = UnitConversions.roundThreePlaces(Double.valueOf(satisfactoryLimitD.getText().toString()));
			SettingsFile.duLimitHigh = UnitConversions.roundThreePlaces(Double.valueOf(alertLimitD.getText().toString()));
		}

		// Filter choices are stored as spinner positions, the same values onCreate passes to
		// setSelection.
		SettingsState.lowPassIndex = lowPassSpinner.getSelectedItemPosition();
		SettingsState.highPassIndex = highPassSpinner.getSelectedItemPosition();

		// The lock is stored only here. Ticking the checkbox changes the widgets at once but not
		// SettingsFile.lockEnabled, and the file write comes last, after every value above is
		// assigned.
		SettingsFile.lockEnabled = lockCheckBox.isChecked();
		// 設定ファイルに保存
		SettingsFile.saveSettings();
	}


	/**
	 * Builds the screen in an order that later steps depend on. The unit spinners are filled and
	 * selected and the limit fields given text before onUnitsChanged runs at the end, since it
	 * reads both. The unit spinner listeners are attached before their setSelection calls, and
	 * each one swallows its first callback.
	 */
	@Override
	@SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate and setContentView have to come before any findViewById below, or the
		// lookups find no views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_utilities_l);

		// ヘッダー・フッター
		updateHeader(getResources().getString(R.string.UtilityLabelTitleL),
			Visibility.Active, Visibility.Active, Visibility.Hidden, Visibility.Active);
		updateButtons(Visibility.Active, Visibility.Gone, Visibility.Active);

		// センサー選択
		sensorSpinner = (Spinner)findViewById(R.id.UtilitySpinnerSensorSensorsL);
		// センサー感度：テキストを取得
		sensibilityText = (EditText)findViewById(R.id.UtilityTextSensorSensibilityL);
		// センサー感度：単位
		sensorUnitLabel = (TextView)findViewById(R.id.UtilityLabelSensorUnitL);

		// センサー選択スピナーに要素を追加
		ArrayAdapter<String> sensorAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		sensorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sensorSpinner.setAdapter(sensorAdapter);
		for (String sensorLabel : SensorType.selectableLabels())
		{
			sensorAdapter.add(sensorLabel);
		}
		// The selection is set after the items are added, so the stored index falls within the
		// list.
		sensorSpinner.setSelection(SettingsState.pickupModel.index());

		// Kept so that the listener set further down, which replaces this one, still calls it.
		final OnItemSelectedListener icpWarning = new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The check uses the stored SettingsState.pickupModel, not the item just chosen,
				// so the alert appears whenever position 2 is picked while the saved sensor is not
				// ICP. The dialog's button handler is empty and only closes it.
				if ((SettingsState.pickupModel != SensorType.ICP) && (position == 2))
				{
					new AlertDialog.Builder(ActivityUtilitiesL.this)
					.setMessage(getString(R.string.AlertICPSensor))
					.setPositiveButton(getString(R.string.ButtonOk), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}})
					.show();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				//何も選択されなかった時
			}
		};
		sensorSpinner.setOnItemSelectedListener(icpWarning);

		// センサー感度：Textに値を設定
		sensibilityText.setText(String.format(UnitConversions.roundThreePlaces(SettingsState.sensitivity).toString(), "%f"));

		// 単位系、単位
		unitsSystemSpinner = (Spinner)findViewById(R.id.UtilitySpinnerUnitsSystemL);
		accelerationSpinner = (Spinner)findViewById(R.id.UtilitySpinnerUnitsAccelerationL);
		// 単位系スピナーに要素を追加
		unitsSystemAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		unitsSystemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		unitsSystemSpinner.setAdapter(unitsSystemAdapter);
		// Metric is position 0 and English position 1; code elsewhere looks both up by label, not
		// by position.
		unitsSystemAdapter.add(UnitSystem.Metric.label());
		unitsSystemAdapter.add(UnitSystem.English.label());
		// 加速度単位スピナーに要素を追加
		accelerationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		accelerationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accelerationSpinner.setAdapter(accelerationAdapter);
		// The ms2 choice is offered only while a metric unit is stored, and g is added last in
		// every case, so in English mode the acceleration spinner holds g alone. The unit-system
		// listener rebuilds this list by the same rule.
		if ((SettingsState.accelUnit == AccelerationUnit.ISOmps) || (SettingsState.accelUnit == AccelerationUnit.ISOg)) {
			accelerationAdapter.add(UnitSystem.ms2.label());
		}
		accelerationAdapter.add(UnitSystem.g.label());

		// Absorb a freakish selection/onItemSelected when the screen is first shown
		unitsSystemSpinner.setFocusable(false);
		unitsSystemSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// focusable was set false just above, so the first callback only flips it to true
				// and skips conversion. Every later callback rebuilds the acceleration list and
				// calls convertLimits.
				if (unitsSystemSpinner.isFocusable())
				{
					// English keeps only g, while Metric gets ms2 then g, the same order onCreate
					// uses. Clearing the list can move the acceleration spinner's selection and
					// fire its listener as well; convertLimits then finds the spinners equal to
					// currentUnits and only refreshes labels.
					if (position == unitsSystemAdapter.getPosition(UnitSystem.English.label())) {
						accelerationAdapter.clear();
					}
					else {
						accelerationAdapter.clear();
						accelerationAdapter.add(UnitSystem.ms2.label());
					}
					accelerationAdapter.add(UnitSystem.g.label());
					convertLimits();
				}
				else
					unitsSystemSpinner.setFocusable(true);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {} 
		});

		// Absorb a freakish selection/onItemSelected when the screen is first shown
		accelerationSpinner.setFocusable(false);
		accelerationSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// This is the same first-callback guard as on the unit-system spinner. After it,
				// picking ms2 or g rescales sensitivity and the acceleration limits through
				// convertLimits.
				if (accelerationSpinner.isFocusable())
				{
					convertLimits();
				}
				else
					accelerationSpinner.setFocusable(true);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {} 
		});

		// Restores the spinners to the stored unit. Positions are looked up by label because the
		// length of the acceleration list depends on the unit: ms2 is position 0 when present, and
		// g is position 0 in English mode.
		switch (SettingsState.accelUnit) {
		case ISOmps:
			unitsSystemSpinner.setSelection(unitsSystemAdapter.getPosition(UnitSystem.Metric.label()));
			accelerationSpinner.setSelection(accelerationAdapter.getPosition(UnitSystem.ms2.label()));
			break;
		case ISOg:
			unitsSystemSpinner.setSelection(unitsSystemAdapter.getPosition(UnitSystem.Metric.label()));
			accelerationSpinner.setSelection(accelerationAdapter.getPosition(UnitSystem.g.label()));
			break;
		case English:
			unitsSystemSpinner.setSelection(unitsSystemAdapter.getPosition(UnitSystem.English.label()));
			accelerationSpinner.setSelection(accelerationAdapter.getPosition(UnitSystem.g.label()));
			break;
		}

		// 周波数
		lowPassSpinner = (Spinner)findViewById(R.id.UtilitySpinnerAccelFmaxLPFL);
		highPassSpinner = (Spinner)findViewById(R.id.UtilitySpinnerAccelFmaxHPFL);

		// 要素を追加
		ArrayAdapter<CharSequence> adapter_lpf = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapter_lpf.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lowPassSpinner.setAdapter(adapter_lpf);
		for (String sampleRate : SampleRate.labels())
		{
			adapter_lpf.add(sampleRate);
		}
		// lowPassIndex is a position in the SampleRate.labels() list, the same value saveSettings
		// writes back.
		lowPassSpinner.setSelection(SettingsState.lowPassIndex);

		// 要素を追加
		ArrayAdapter<CharSequence> adapter_hpf = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapter_hpf.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		highPassSpinner.setAdapter(adapter_hpf);
		// Adds one item per CutoffLevel in enum order, so highPassIndex is both a spinner position
		// and an ordinal. In the Light variant only the text changes: ordinals 1 and 2 get their
		// own labels and every other ordinal, including 0, gets "(High)30".
		for (final CutoffLevel cutoff: CutoffLevel.values()) {
			String label = cutoff.toString();
			if (MyApp.getVariant() == MyApp.AppVariant.Light) {
				switch (cutoff.ordinal()) {
				case 1:
					label = "(Middle)20";
					break;
				case 2:
					label = "(Low)10";
					break;
				default:
					label = "(High)30";
					break;
				}
			}
			adapter_hpf.add(label);
		}
		highPassSpinner.setSelection(SettingsState.highPassIndex);

		// ポイント設定：ボタン
		pointSettingButton = (Button)findViewById(R.id.UtilityButtonPointSettingL);

		// 限界値A
		goodLimitA = (EditText)findViewById(R.id.UtilityTextEditLimitGoodUpperLimitAL);
		satisfactoryLimitA = (EditText)findViewById(R.id.UtilityTextEditLimitSatisfactoryUpperLimitAL);
		alertLimitA = (EditText)findViewById(R.id.UtilityTextEditLimitAlertpperLimitAL);

		// 限界値V
		goodLimitV = (EditText)findViewById(R.id.UtilityTextEditLimitGoodUpperLimitVL);
		satisfactoryLimitV = (EditText)findViewById(R.id.UtilityTextEditLimitSatisfactoryUpperLimitVL);
		alertLimitV = (EditText)findViewById(R.id.UtilityTextEditLimitAlertpperLimitVL);

		// 限界値D
		goodLimitD = (EditText)findViewById(R.id.UtilityTextEditLimitGoodUpperLimitDL);
		satisfactoryLimitD = (EditText)findViewById(R.id.UtilityTextEditLimitSatisfactoryUpperLimitDL);
		alertLimitD = (EditText)findViewById(R.id.UtilityTextEditLimitAlertpperLimitDL);

		// 限界値A単位
		goodLimitAUnit = (TextView)findViewById(R.id.UtilityLabelLimitGoodUpperLimitAUnitL);
		satisfactoryLimitAUnit = (TextView)findViewById(R.id.UtilityLabelLimitSatisfactoryUpperLimitAUnitL);
		alertLimitAUnit = (TextView)findViewById(R.id.UtilityLabelLimitAlertpperLimitAUnitL);

		// 限界値V単位
		goodLimitVUnit = (TextView)findViewById(R.id.UtilityLabelLimitGoodUpperLimitVUnitL);
		satisfactoryLimitVUnit = (TextView)findViewById(R.id.UtilityLabelLimitSatisfactoryUpperLimitVUnitL);
		alertLimitVUnit = (TextView)findViewById(R.id.UtilityLabelLimitAlertpperLimitVUnitL);

		// 限界値D単位
		goodLimitDUnit = (TextView)findViewById(R.id.UtilityLabelLimitGoodUpperLimitDUnitL);
		satisfactoryLimitDUnit = (TextView)findViewById(R.id.UtilityLabelLimitSatisfactoryUpperLimitDUnitL);
		alertLimitDUnit = (TextView)findViewById(R.id.UtilityLabelLimitAlertpperLimitDUnitL);

		// 限界値Aを設定
		goodLimitA.setText(String.format(UnitConversions.roundThreePlaces(SettingsFile.auLimitLow).toString(), "%f"));
		satisfactoryLimitA.setText(String.format(UnitConversions.roundThreePlaces(SettingsFile.auLimitMid).toString(), "%f"));
		alertLimitA.setText(String.format(UnitConversions.roundThreePlaces(SettingsFile.auLimitHigh).toString(), "%f"));

		// 限界値Vを設定
		goodLimitV.setText(String.format(UnitConversions.roundThreePlaces(SettingsFile.vuLimitLow).toString(), "%f"));
		satisfactoryLimitV.setText(String.format(UnitConversions.roundThreePlaces(SettingsFile.vuLimitMid).toString(), "%f"));
		alertLimitV.setText(String.format(UnitConversions.roundThreePlaces(SettingsFile.vuLimitHigh).toString(), "%f"));

		// 限界値Dを設定
		goodLimitD.setText(String.format(UnitConversions.roundThreePlaces(SettingsFile.duLimitLow).toString(), "%f"));
		satisfactoryLimitD.setText(String.format(UnitConversions.roundThreePlaces(SettingsFile.duLimitMid).toString(), "%f"));
		alertLimitD.setText(String.format(UnitConversions.roundThreePlaces(SettingsFile.duLimitHigh).toString(), "%f"));

		// センサー確認
		deviceSetupButton = (Button)findViewById(R.id.UtilityButtonDeviceSetupL);

		// 制限
		lockCheckBox = (CheckBox)findViewById(R.id.UtilityCheckBoxLock);

		// The stored lock is applied to the widgets and mirrored in the checkbox. In this class,
		// only checkboxLock_click changes the enabled state after this.
		setFieldsEnabled(SettingsFile.lockEnabled);
		lockCheckBox.setChecked(SettingsFile.lockEnabled);

		// 各項目、タッチ時に説明表示
		sensorSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showMessage(getResources().getString(R.string.UtilityMessageSensorAssortmentL));
				// Shows the help text, then hands the event to the view's own onTouchEvent and
				// returns its result; when that is true the platform does not call onTouchEvent
				// again, so the widget still reacts once. The message is set on every event of a
				// touch, whether down, move or up. The platform skips touch listeners on disabled
				// views, so a locked screen shows none of these messages. Each listener below
				// works the same way.
				return v.onTouchEvent(event);
			}
		});
		sensibilityText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showMessage(getResources().getString(R.string.UtilityMessageSensorSensibilityL));
				return v.onTouchEvent(event);
			}
		});
		unitsSystemSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showMessage(getResources().getString(R.string.UtilityMessageUnitsSystemL));
				return v.onTouchEvent(event);
			}
		});
		accelerationSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showMessage(getResources().getString(R.string.UtilityMessageUnitsAccelerationL));
				return v.onTouchEvent(event);
			}
		});
		lowPassSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showMessage(getResources().getString(R.string.UtilityMessageAccelFmaxLPFL));
				return v.onTouchEvent(event);
			}
		});
		highPassSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showMessage(getResources().getString(R.string.UtilityMessageAccelFmaxHPFL));
				return v.onTouchEvent(event);
			}
		});
		pointSettingButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showMessage(getResources().getString(R.string.UtilityMessagePointsL));
				return v.onTouchEvent(event);
			}
		});
		goodLimitA.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showMessage(getResources().getString(R.string.UtilityMessageEditLimitGoodUpperLimitAL));
				return v.onTouchEvent(event);
			}
		});
		satisfactoryLimitA.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showMessage(getResources().getString(R.string.UtilityMessageEditLimitSatisfactoryUpperLimitAL));
				return v.onTouchEvent(event);
			}
		});
		alertLimitA.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showMessage(getResources().getString(R.string.UtilityMessageEditLimitAlertpperLimitAL));
				return v.onTouchEvent(event);
			}
		});
		goodLimitV.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showMessage(getResources().getString(R.string.UtilityMessageEditLimitGoodUpperLimitVL));
				return v.onTouchEvent(event);
			}
		});
		satisfactoryLimitV.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showMessage(getResources().getString(R.string.UtilityMessageEditLimitSatisfactoryUpperLimitVL));
				return v.onTouchEvent(event);
			}
		});
		alertLimitV.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showMessage(getResources().getString(R.string.UtilityMessageEditLimitAlertpperLimitVL));
				return v.onTouchEvent(event);
			}
		});
		goodLimitD.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showMessage(getResources().getString(R.string.UtilityMessageEditLimitGoodUpperLimitDL));
				return v.onTouchEvent(event);
			}
		});
		satisfactoryLimitD.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showMessage(getResources().getString(R.string.UtilityMessageEditLimitSatisfactoryUpperLimitDL));
				return v.onTouchEvent(event);
			}
		});
		alertLimitD.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showMessage(getResources().getString(R.string.UtilityMessageEditLimitAlertpperLimitDL));
				return v.onTouchEvent(event);
			}
		});
		deviceSetupButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showMessage(getResources().getString(R.string.UtilityMessageDeviceSetupL));
				return v.onTouchEvent(event);
			}
		});

		sensorSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 gets one message and every other position gets the other. The call to
				// icpWarning then keeps the ICP check that this listener replaced.
				if (position == 0) {
					showMessage(getString(R.string.UtilitySelectedVP2012A));
				}
				else {
					showMessage(getString(R.string.UtilitySelectedVP2012SP1));
				}
				icpWarning.onItemSelected(parent, view, position, id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> paret) {

			}
		});

		//	フッタのメッセージ初期値
		showMessage(getResources().getString(R.string.UtilityMessageTitleL));
		((Button)findViewById(R.id.ButtonLeftL)).setText(getString(R.string.ButtonOk));
		((Button)findViewById(R.id.ButtonRightL)).setText(getString(R.string.ButtonCancel));

		// Priming currentUnits to ISOmps lets onUnitsChanged set the labels and currentUnits from
		// the restored spinners without scaling, because reformatValues only re-rounds. It has to
		// run after the spinner selections and the field texts above, since it reads both.
		currentUnits = AccelerationUnit.ISOmps;
		onUnitsChanged();

		// アプリバージョン情報
		TextView version = (TextView)findViewById(R.id.UtilityVersionL);
		version.setText(String.format(getString(R.string.LabelVersion), MyApp.getVersionName()));
	}


	@Override
	public void buttonCenter_click(View v) {

	}


	/**
	 * Blank fields are checked first because checkLimitOrder parses all nine limits and would
	 * throw on an empty one. Settings are saved and the screen closed only when both checks pass;
	 * a failed check leaves the screen open with its Toast or dialog.
	 */
	@Override
	public void buttonLeft_click(View v) {
		// Check if all inputs are filled
		if (!checkInputsFilled()) {
			return;
		}
		// Check if order of upper limits is correct
		if (!checkLimitOrder()) {
			return;
		}

		// 閉じる処理
		saveSettings();
		returnToCaller();
		return;
	}


	/**
	 * Cancel goes through the same confirmation as back, so neither one saves.
	 */
	@Override
	public void buttonRight_click(View v) {
		// 閉じる処理
		buttonBack_click(v);
	}

	
	/**
	 * ポイント設定：{@code pointSettingButton}クリック時のイベントです。<br/>
	 * ポイント設定画面(ActivityPointSettingL)を開きます。
	 * @param v <ul>
	 *     <li>対象のView(無視して構いません)</li></ul>
	 */
	public void buttonPointSetting_click(View v) {
		// The screen is opened with startActivity, not for a result. Edits made on this screen are
		// not saved first and remain only in its fields while the other screen is shown.
		Intent intent = new Intent(getApplicationContext(), ActivityPointSettingL.class);
		startActivity(intent);
	}


	/**
	 * センサー確認：{@code deviceSetupButton}クリック時のイベントです。<br/>
	 * システム確認画面(ActivityDeviceSetupL)を開きます。
	 * @param v <ul>
	 *     <li>対象のView(無視して構いません)</li></ul>
	 */
	public void buttonDeviceSetup_click(View v) {
		// As with the point setting button, nothing is written to the settings before the device
		// setup screen opens.
		Intent intent = new Intent(getApplicationContext(), ActivityDeviceSetupL.class);
		startActivity(intent);
	}


	/**
	 * 「戻る」クリック時のイベントです。<br/>
	 * 確認ダイアログで肯定した場合、{@link #returnToCaller()}を呼び戻ります。
	 * @param v <ul>
	 *     <li>対象のView(無視して構いません)</li></ul>
	 */
	@Override
	public void buttonBack_click(View v) {

		// The dialog does not block, so this method returns at once. Only the positive button
		// leaves, through returnToCaller without saveSettings; the negative button just closes the
		// dialog.
		new AlertDialog.Builder(this)
		.setMessage(getString(R.string.UtilityBackMessage))
		.setPositiveButton(getString(R.string.MeasuringBackDialogPositiveButtonLabel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				returnToCaller();
			}
		})
		.setNegativeButton(getString(R.string.MeasuringBackDialogNegativeButtonLabel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}


	/**
	 * 制限：{@code lockCheckBox}クリック時のイベントです。<br/>
	 * 有効/無効を切り替えます。
	 * @param v <ul>
	 *     <li>対象のView(無視して構いません)</li></ul>
	 */
	public void checkboxLock_click(View v) {
		// Applies the lock to the widgets immediately, but SettingsFile.lockEnabled changes only
		// when OK runs saveSettings, so leaving through back or cancel discards the change.
		setFieldsEnabled(lockCheckBox.isChecked());
	}

}
