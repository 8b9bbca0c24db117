/*
 * Shows a trend graph of vibration readings stored in one measuring point's CSV file, and lets the
 * user pick a measure, a vertical axis and a record range, then save that range to a new CSV.
 * reloadGraph reads the file through loadCsv, which fills the measure, axis and range spinners.
 * drawGraph then turns the chosen records into scaled values for GraphViewL. drawGraph records
 * what it drew in the static Selection fields, and saveCsv later writes those same filteredRecords
 * rows, so any change to a spinner disables the save button until the graph is drawn again. Touch
 * events inside the graph are passed to gesture and scale detectors that pan and zoom the view.
 */
package uk.co.syvemex.CardVibroBase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import uk.co.syvemex.CardVibroBase.transport.settings.AmplitudeMeasure;
import uk.co.syvemex.CardVibroBase.transport.settings.DisplayUnit;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;
import uk.co.syvemex.CardVibroBase.settings.SettingsFile;
import uk.co.syvemex.CardVibroBase.settings.UnitConversions;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis.AccelerationUnit;

public class ActivityTrendGraphL
    extends SignalActivity
    implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

	private LinearLayout graphArea;
	private GraphViewL graphView;
	private Spinner measureSpinner;
	private Spinner fromSpinner;
	private Spinner toSpinner;
	private Spinner pointSpinner;
	private Spinner verticalAxisSpinner;

	/**
	 * Kept as a field so the from-spinner listener can rebuild the to-list in place whenever the
	 * start record changes.
	 */
	private ArrayAdapter<String> toAdapter;

	/**
	 * Pinch focus captured in onScaleBegin, with y made relative to graphView, and reused for
	 * every zoom step of the same gesture.
	 */
	private float focusX;
	private float focusY;
	/**
	 * True while a pinch is in progress, or when a touch began outside the graph; while it is set,
	 * onScroll does not pan.
	 */
	private boolean scaleActive = false;

	/**
	 * Second field of the source file's SamplingFreq header line, copied unchanged into the header
	 * of a saved CSV.
	 */
	private String samplingFreq;

	/**
	 * Order matches the data columns of the point CSV: loadCsv reads the first 23 tokens by
	 * position into these keys, and saveCsv writes the keys back in the same order.
	 */
	private String[] csvColumns = {
			"date",
			"time",
			"range",
			"sampleTimes",
			"arms",
			"apeak",
			"acf",
			"vrms",
			"vpeak",
			"vcf",
			"dpeak", "e1rms",
			"e1peak", "e1cf", "e2rms", "e2peak", "e2cf", "e3rms", "e3peak", "e3cf", "e4rms", "e4peak", "e4cf", "memo"
	};

	/**
	 * Every data row of the current point's file, each row keyed by csvColumns.
	 */
	private ArrayList<Map<String, String>> allRecords;
	/**
	 * Subset of allRecords valid for the selected measure; spinner positions, Selection indices
	 * and drawGraph all index into this list.
	 */
	private ArrayList<Map<String, String>> filteredRecords;

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;


	/**
	 * The y range always includes zero because both bounds start at 0, and it is widened by 20%.
	 * For example, ydata {2, 5, 3} gives bounds 0 and 5, so the axis runs 0 to 6. All-zero data
	 * would give an empty range, so maxY becomes 1. Null or single-point data returns before xdata
	 * is touched, which is why reloadGraph can pass null, null.
	 */
	private void plotData(double[] ydata, String[] xdata) {
		if (ydata == null || ydata.length <= 1) return;

		// X positions are plain record indices 0..n-1, while xdata supplies each point's date and
		// time label.
		double[] xdouble = new double[xdata.length];
		for (int i = 0; i < xdata.length; i++) xdouble[i] = i;

		double minX = 0;
		double maxX = 0;
		for (double d : ydata) {
			if (d < minX) minX = d;
			else
			if (d > maxX) maxX = d;
		}

		double minY = minX * 1.2;
		double maxY = maxX * 1.2;
		if (maxY == minY) maxY = 1;

		graphView.setData(
				xdouble,
				ydata,
				xdata,
				"",
				"",
				0,
				ydata.length - 1,
				minY,
				maxY
				);

	}

	/**
	 * Returns RESULT_OK to the caller with a Direction extra of 0.
	 */
	private void finishWithResult() {
		Intent data =  new Intent();
		Bundle param = new Bundle();
		param.putInt("Direction", 0);
		data.putExtras(param);
		this.setResult(Activity.RESULT_OK, data);
		this.finish();
	}


    /**
     * Passes the written file to UnitConversions.scanFile as text/plain with a listener that does
     * nothing; a failure is only logged.
     */
    private void scanMediaFile(String fileName) {
		final MediaScannerConnection.OnScanCompletedListener onScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {

			@Override
			public void onScanCompleted(String path, Uri uri) {
			}
        };

        new File(fileName);
		try {
			uk.co.syvemex.CardVibroBase.settings.UnitConversions.scanFile(fileName,"text/plain",onScanCompletedListener);
        } catch(Exception e) {
          Log.e("test", e.getMessage(), e);
        }
    }

	/**
	 * On success only the draw button is enabled; the save button stays as the callers left it. On
	 * failure both buttons are disabled and the no-data message is shown twice, once as a dialog
	 * and once through showMessage.
	 */
	private void reloadGraph() {
		if (loadCsv()) {
			drawGraph();
		    ((Button)findViewById(R.id.ButtonLeftL)).setEnabled(true);
		}
		else {
			plotData(null, null);
			new AlertDialog.Builder(this)
				.setMessage(getString(R.string.TrendGraphMessageNoDataL))
				.setPositiveButton("OK", null)
				.show();

		    ((Button)findViewById(R.id.ButtonLeftL)).setEnabled(false);
		    ((Button)findViewById(R.id.ButtonRightL)).setEnabled(false);
			showMessage(getString(R.string.TrendGraphMessageNoDataL));

		}
	}

	/**
	 * Reads header lines until EndOfHeader, then one record per non-empty line, and returns false
	 * if the file is missing or holds fewer than two records. A trend needs at least two points.
	 */
	private boolean loadCsv() {
		int pointIndex = pointSpinner.getSelectedItemPosition();
		final File file =
			new File(
				SettingsFile.currentFolder +
				SettingsFile.pointNames[pointIndex] + ".csv");

		if(!file.exists()) {
			return false;
		}

		allRecords = new ArrayList<Map<String, String>>();

		try {
			FileInputStream fi = new FileInputStream(file);
			InputStreamReader osw = new InputStreamReader(fi, "UTF-8");
			BufferedReader br = new BufferedReader(osw);
			String buff;
			while ((buff = br.readLine()) != null) {
				if(buff.contains("SamplingFreq")) {
					StringTokenizer tokenizer = new StringTokenizer(buff, ",");
					tokenizer.nextToken();
					samplingFreq = tokenizer.nextToken();
				}
				// The header loop stops at the marker; the second loop then reads the same reader
				// from the first data line onward.
				if (buff.equals("EndOfHeader")) break;
			}
			while ((buff = br.readLine()) != null) {
				StringTokenizer tokenizer = new StringTokenizer(buff, ",");
				if (tokenizer.hasMoreTokens()) {
					Map<String, String> record = new HashMap<String, String>();
					// Only the first 23 columns are read by position; memo, if present, is the
					// next token and defaults to "".
					for (int _j = 0; _j < csvColumns.length - 1; _j++) {
						String column = csvColumns[_j];
						String value = tokenizer.nextToken();

						record.put(column, value);
					}
					if (tokenizer.hasMoreTokens()){
						record.put("memo", tokenizer.nextToken());
					}
					else {
						record.put("memo", "");
					}
					allRecords.add(record);
				}
			}
			br.close();
		}
		catch(IOException e){
			e.printStackTrace();
		}

		// An IOException is only printed, so a partly read file still counts when it produced two
		// or more records.
		if (allRecords.size() < 2) return false;

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// A, V and D are always offered. Each entry carries its unit in brackets, and
		// selectedMeasure cuts the label off at the "[".
		spinnerAdapter.add(DisplayUnit.A.label() + "[" + UnitConversions.currentAccelerationUnit() + "]");
		spinnerAdapter.add(DisplayUnit.V.label() + "[" + UnitConversions.currentVelocityUnit() + "]");
		spinnerAdapter.add(DisplayUnit.D.label() + "[" + UnitConversions.currentDisplacementUnit() + "]");

		String[] samples = {"e1rms", "e2rms", "e3rms", "e4rms"};
		int[] sampleCounts = {0, 0, 0, 0};
	    // Counts, for each envelope channel, the rows whose rms value is not "<NUL>".
	    for (Map<String, String> point: allRecords) {
			for (int _i = 0; _i < sampleCounts.length; _i++) {
				if ("<NUL>".equals(point.get(samples[_i]))) continue;
				sampleCounts[_i]++;
			}
		}
	    // An envelope measure appears only when more than one row has data, so the filtered list
	    // for it always holds the two records the range spinners need.
	    if(sampleCounts[0] > 1) spinnerAdapter.add(DisplayUnit.E1.label() + "[" + UnitConversions.currentDisplacementUnit() + "]");
	    if(sampleCounts[1] > 1) spinnerAdapter.add(DisplayUnit.E2.label() + "[" + UnitConversions.currentDisplacementUnit() + "]");
	    if(sampleCounts[2] > 1) spinnerAdapter.add(DisplayUnit.E3.label() + "[" + UnitConversions.currentDisplacementUnit() + "]");
	    if(sampleCounts[3] > 1) spinnerAdapter.add(DisplayUnit.E4.label() + "[" + UnitConversions.currentDisplacementUnit() + "]");

		measureSpinner.setAdapter(spinnerAdapter);

		populateRangeSpinners();
		measureSpinner.setSelection(0);
		verticalAxisSpinner.setSelection(0);

		return true;
	}

	/**
	 * The axis list is rebuilt first because its choices depend on the selected measure.
	 * filteredRecords is then rebuilt. For an E measure it keeps rows whose matching rms column,
	 * e.g. "e2rms" for "E2", is not "<NUL>". A, V and D keep every row. The from-list holds
	 * records 0..n-2 and the to-list records 1..n-1, so the end always comes after the start; with
	 * n = 2 each list has a single entry.
	 */
	private void populateRangeSpinners() {
		populateAxisSpinner();
		final String selectedMeasure = selectedMeasure();
		filteredRecords = new ArrayList<Map<String, String>>();
		if(selectedMeasure.indexOf("E") == 0) {
			for (Map<String, String> record : allRecords) {
				if (!"<NUL>".equals(record.get(selectedMeasure.toLowerCase() + "rms"))) {
					filteredRecords.add(record);
				}
			}
		}
		else {
			for (Map<String, String> record : allRecords) {
				filteredRecords.add(record);
			}
		}

		ArrayAdapter<String> fromAdapter;

		fromAdapter =
				new ArrayAdapter<String>(
						this, android.R.layout.simple_spinner_item);
		fromAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.fromSpinner.setAdapter(fromAdapter);
		for (int _i = 0; _i <= filteredRecords.size() - 2; _i++) {
			Map<String, String> point = filteredRecords.get(_i);
			fromAdapter.add(point.get("date") + " " + point.get("time"));
		}
		this.fromSpinner.setSelection(0);

		toAdapter =
				new ArrayAdapter<String>(
						ActivityTrendGraphL.this, android.R.layout.simple_spinner_item);
		toAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.toSpinner.setAdapter(toAdapter);
		for (int _i = 1; _i <= filteredRecords.size() - 1; _i++) {
			Map<String, String> point = filteredRecords.get(_i);
			toAdapter.add(point.get("date") + " " + point.get("time"));
		}
		// Selecting the last entry makes the default range cover every filtered record.
		this.toSpinner.setSelection(toAdapter.getCount() - 1);
	}

	private String selectedMeasure() {
    	// For example, an item "E1[...]" yields "E1", which matches the prefixes tested by
    	// populateRangeSpinners and drawGraph.
    	String rangeItem = measureSpinner.getItemAtPosition(measureSpinner.getSelectedItemPosition()).toString();
    	String selectedLabel = rangeItem.substring(0, rangeItem.indexOf("[")).trim().toUpperCase();
		return selectedLabel;
	}

	private String selectedAxis() {
    	String item = verticalAxisSpinner.getItemAtPosition(verticalAxisSpinner.getSelectedItemPosition()).toString();
    	String selectedLabel = item.trim().toLowerCase();
		return selectedLabel;
	}
	private void populateAxisSpinner() {
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// D offers only the second amplitude label, so its axis choice is always position 0 of
		// this list.
		if("D".equals(selectedMeasure())) {
			// Only peak
			spinnerAdapter.add(AmplitudeMeasure.labels()[1]);
		}
		else {
			spinnerAdapter.addAll(AmplitudeMeasure.labels());
		}

		verticalAxisSpinner.setAdapter(spinnerAdapter);
	}

	/**
	 * The record index comes from the to-spinner position. With n filtered records and start f,
	 * the to-list holds n-1-f entries, so index = (n-1) - (n-1-f) + 1 + pos = f + 1 + pos. For
	 * example, n = 5, f = 1 and pos 2 give record 4.
	 */
	private boolean drawGraph() {
		int selectedFrom = fromSpinner.getSelectedItemPosition();
		// The to-spinner starts later than the from-spinner, so convert its position into a record index.
		int selectedTo = fromSpinner.getCount() - toSpinner.getCount() + 1 + toSpinner.getSelectedItemPosition();

		// Measure and axis labels are joined into a csvColumns key; e.g. "V" and "rms" give
		// "vrms".
		String columnName = selectedMeasure().toLowerCase() + selectedAxis();

		Selection.pointIndex = pointSpinner.getSelectedItemPosition();
		Selection.startIndex = selectedFrom;
		Selection.endIndex = selectedTo;

		// For A, V and the E measures, axis position 2 keeps the factor at 1 and other positions
		// apply the unit scale. D is always scaled with the displacement factor. Envelope measures
		// fall through to the acceleration branch.
		double multiplier = 1;
		if("v".equals(selectedMeasure().toLowerCase())) {
			if(verticalAxisSpinner.getSelectedItemPosition() != 2) { multiplier = uk.co.syvemex.CardVibroBase.settings.UnitConversions.velocityScale(); }
		}
		else if("d".equals(selectedMeasure().toLowerCase())) {
			multiplier = uk.co.syvemex.CardVibroBase.settings.UnitConversions.displacementScale();
		}
		else {
			if(verticalAxisSpinner.getSelectedItemPosition() != 2) { multiplier = uk.co.syvemex.CardVibroBase.settings.UnitConversions.accelerationScale(); }
		}

		double[] vdata = new double[selectedTo - selectedFrom + 1];
		String[] xdata = new String[vdata.length];

		for (int _i = selectedFrom; _i <= selectedTo; _i++) {
			Map<String, String> point = filteredRecords.get(_i);
			String value = point.get(columnName);
			vdata[_i - selectedFrom] = Double.parseDouble(value) * multiplier;

			xdata[_i - selectedFrom] = point.get("date") + "\n" + point.get("time");
		}
		plotData(vdata, xdata);

		// The message shows the first and last labels on one line each, with the label's own line
		// break turned into a space.
		showMessage(
				xdata[0].replace("\n", " ") + "\n" +
				"to " + xdata[xdata.length -1].replace("\n", " "));

		return true;
	}

	private void disableRightButton() {
	    ((Button)findViewById(R.id.ButtonRightL)).setEnabled(false);
	}

	/**
	 * Appends to a file named from the current time, yyyyMMddHHmmss, in the output folder. A
	 * header is written only when that file does not exist yet. The rows written are
	 * filteredRecords from Selection.startIndex to endIndex inclusive, in csvColumns order, with
	 * CRLF line endings.
	 */
	public void saveCsv() {
	      	StringBuilder buff = new StringBuilder("");
	      	SimpleDateFormat dateString = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN);
	  		final File file = new File(
	                SettingsFile.outputFolder +
	                "/" +
	                dateString.format(new Date()) +
	                ".csv");

	  		if (!file.exists()) {
		  		// The header always states the units in the ISO g system.
		  		AccelerationUnit currentUnits = SettingsState.accelUnit;
		  		// The unit strings are read while the setting is ISOg, and the user's unit setting
		  		// is restored straight away.
		  		SettingsState.accelUnit = AccelerationUnit.ISOg;
		  		String accelunits = UnitConversions.currentAccelerationUnit();
		  		String vunits = UnitConversions.currentVelocityUnit();
		  		String dunits = UnitConversions.currentDisplacementUnit();
		  		String eunits = UnitConversions.envelopeUnit();
			    SettingsState.accelUnit = currentUnits;

		      buff.append("Manufacturer,EXAMPLE INSTRUMENTS INC\r\n");
		      buff.append(String.format("Model,%s\r\n", SettingsState.pickupName));
		      buff.append("Version,1.00\r\n");
		      buff.append("Resolution,16bit\r\n");
		      buff.append(String.format("SamplingFreq,%s\r\n", samplingFreq));
		      buff.append(String.format("Plant,%s\r\n", SettingsFile.plantName));
		      buff.append(String.format("Machine,%s\r\n", SettingsFile.machineName));
		      buff.append(String.format("Point,%s\r\n", SettingsFile.pointNames[Selection.pointIndex]));
		      buff.append(String.format("Direction,%s\r\n", SettingsFile.attachTypes[Selection.pointIndex].label()));
		      buff.append("Day,Time,Range,SampleTime,A-rms,A-Peak,A-CF,V-rms,V-Peak,V-CF,D-Peak,E1-rms,E1-Peak,E1-CF,E2-rms,E2-Peak,E2-CF,E3-rms,E3-Peak,E3-CF,E4-rms,E4-Peak,E4-CF,Memo\r\n");
		      buff.append(
		        String.format(
		          "[Year/Month/Day],[Hour:Min:Sec],[X],[sec],[%s],[%s],[CF],[%s],[%s],[CF],[%s],[%s],[%s],[CF],[%s],[%s],[CF],[%s],[%s],[CF],[%s],[%s],[CF]," + "\r\n",
		          accelunits,
		          accelunits,
			      vunits,
				  vunits,
				  dunits,
				  eunits,
				  eunits,
				  eunits,
				  eunits,
				  eunits,
				  eunits,
				  eunits,
				  eunits));
		      buff.append("EndOfHeader\r\n");
	  		}


	      	FileOutputStream fo = null;
	      	PrintWriter save = null;
	        try {
	            // Opened in append mode, so a second save within the same second adds rows to the
	            // same file without a second header.
	            fo = new FileOutputStream(file, true);
	            OutputStreamWriter osw = new OutputStreamWriter(fo, "SHIFT-JIS");
	            save = new PrintWriter(osw);
	            // buff is empty when the file already existed, so no header is written in that
	            // case.
	            if(buff.length() > 0) save.write(buff.toString());
				for(int _j = Selection.startIndex; _j <= Selection.endIndex; _j++) {
					Map<String, String> record = filteredRecords.get(_j);
					buff = new StringBuilder("");
					for (String column: csvColumns) {
						if (buff.length() != 0) buff.append(",");
						buff.append(record.get(column));
					}
					save.write(buff.toString()+"\r\n");
				}
				// PrintWriter keeps write errors to itself; checkError flushes and reports them.
				if (!save.checkError()) new AlertDialog.Builder(this)
					.setMessage(getString(R.string.TrendGraphMessageCompletedSaveCSV))
					.setPositiveButton("OK", null)
					.show();
	        } catch(Exception e) {
	          Log.e("test", e.getMessage(), e);
	        } finally {
	          // The writer is closed before the media scan so the scanned file holds every row.
	          try {
	              if(save != null) {save.close();}
	              scanMediaFile(file.getAbsolutePath());
	          } catch(Exception e) {
	            Log.e("test", e.getMessage(), e);
	          }
	          try {if(fo  != null) {fo.close();}} catch(Exception e) {Log.e("test", e.getMessage(), e);}
	        }
	}


	@Override
	public void buttonBack_click(View view) { finishWithResult(); }

	@Override
	public void buttonCenter_click(View view) {}

	@Override
	public void buttonLeft_click(View view) {
		// Redraws from the current spinner values and re-enables saving, because Selection now
		// matches what is shown.
		drawGraph();
		((Button)findViewById(R.id.ButtonRightL)).setEnabled(true);
	}

	@Override
	public void buttonRight_click(View view) { saveCsv(); }

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_trendgraph_l);

		String label = getResources().getString(R.string.HierarchyLabelPoint);
		updateHeader(
				label,
				BaseActivity.Visibility.Active,
				BaseActivity.Visibility.Active,
				BaseActivity.Visibility.Active,
				BaseActivity.Visibility.Active);

		updateButtons(BaseActivity.Visibility.Active, BaseActivity.Visibility.Gone, BaseActivity.Visibility.Active);

		this.verticalAxisSpinner = (Spinner)findViewById(R.id.TrendGraphSpinnerVerticalAxisL);
		this.verticalAxisSpinner.setFocusable(false);
		// Each spinner starts non-focusable. Its first onItemSelected call, fired for the initial
		// selection, only makes it focusable and returns, so only later user choices run the
		// listener body.
		this.verticalAxisSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener () {

					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						if(!ActivityTrendGraphL.this.verticalAxisSpinner.isFocusable()) {
							ActivityTrendGraphL.this.verticalAxisSpinner.setFocusable(true);
							return;
						}
						disableRightButton();
					}

					public void onNothingSelected(AdapterView<?> adpaterview) {
					}
				});

		this.measureSpinner = (Spinner)findViewById(R.id.TrendGraphSpinnerMeasureL);
		this.measureSpinner.setFocusable(false);
		this.measureSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener () {

					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						if(!ActivityTrendGraphL.this.measureSpinner.isFocusable()) {
							ActivityTrendGraphL.this.measureSpinner.setFocusable(true);
							return;
						}
						disableRightButton();
						// A new measure can change which records are valid, so the range spinners
						// are rebuilt from scratch.
						populateRangeSpinners();
					}

					public void onNothingSelected(AdapterView<?> adpaterview) {
					}
				});

		this.graphArea = (LinearLayout)findViewById(R.id.TrendGraphGraphAreaL);
		this.graphView = (GraphViewL)findViewById(R.id.TrendGraphGraphViewL);

		this.fromSpinner = (Spinner)findViewById(R.id.TrendGraphSpinnerFromL);
		this.fromSpinner.setFocusable(false);
		this.fromSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener () {

					public void onItemSelected(AdapterView<?> parent, View view, int itemIndex, long int1) {
						if(!ActivityTrendGraphL.this.fromSpinner.isFocusable()) {
							ActivityTrendGraphL.this.fromSpinner.setFocusable(true);
							return;
						}
						// Rebuilds the to-list with the records after the new start and shifts the
						// selection by the change in count, so the same end record stays selected.
						// For example, start 0 with pos 3 of 4 entries (record 4), then start 2
						// leaves 2 entries and pos 3 + 2 - 4 = 1, which is still record 4. If the
						// old end is no longer after the start, the position clamps to 0.
						int previousSelection = toSpinner.getSelectedItemPosition();
						int previousCount = toAdapter.getCount();

						toAdapter.clear();
						for (int _i = fromSpinner.getSelectedItemPosition() + 1; _i < filteredRecords.size(); _i++) {
							Map<String, String> point = filteredRecords.get(_i);
							toAdapter.add(point.get("date") + " " + point.get("time"));
						}
						previousSelection += toAdapter.getCount() - previousCount;
						if(previousSelection < 0) previousSelection = 0;

						toSpinner.setSelection(previousSelection);
				        disableRightButton();
					}

					public void onNothingSelected(AdapterView<?> adpaterview) {
					}
				});


		this.toSpinner = (Spinner)findViewById(R.id.TrendGraphSpinnerToL);
		this.toSpinner.setFocusable(false);
		this.toSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener () {

					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						if(!ActivityTrendGraphL.this.toSpinner.isFocusable()) {
							ActivityTrendGraphL.this.toSpinner.setFocusable(true);
							return;
						}
						disableRightButton();
					}

					public void onNothingSelected(AdapterView<?> adpaterview) {
					}
				});

	    ((Button)findViewById(R.id.ButtonLeftL)).setText(getString(R.string.TrendGraphButtonReloadL));
	    ((Button)findViewById(R.id.ButtonRightL)).setText(getString(R.string.TrendGraphButtonSaveL));


		// Point selection.

		// From 1 to 8.
		this.pointSpinner = (Spinner)findViewById(R.id.SpinnerPointL);
		ArrayAdapter<String> pointSpinnerAdapter =
			new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		pointSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.pointSpinner.setAdapter(pointSpinnerAdapter);
		// Lists the non-empty names among the first eight point names.
		for (int _i = 0; _i < 8; _i++) {
			if (!SettingsFile.pointNames[_i].equals(""))
				pointSpinnerAdapter.add(SettingsFile.pointNames[_i]);
		}
		this.pointSpinner.setSelection(0);
		this.pointSpinner.setFocusable(false);
		this.pointSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener () {

					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						if(!ActivityTrendGraphL.this.pointSpinner.isFocusable()) {
							ActivityTrendGraphL.this.pointSpinner.setFocusable(true);
							return;
						}
						disableRightButton();
						// A different point means a different CSV file, so every list and the
						// graph are rebuilt.
						reloadGraph();
					}

					public void onNothingSelected(AdapterView<?> adpaterview) {
					}
				});

		gestureDetector = new GestureDetector(this, this);
		scaleDetector = new ScaleGestureDetector(this, this);

		reloadGraph();
	}

	/***************
	 * Touch events
	 ***************/

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Panning is skipped during a pinch or after a touch that started outside the graph.
		if (!scaleActive) {
			graphView.setMoveChart(true);
			graphView.scroll(distanceX, distanceY);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scaleFactor = detector.getScaleFactor();

		float directionX = 0;
		float directionY = 0;
		// Pinching in (factor below 1) passes positive span changes and spreading out passes
		// negative ones; a factor of exactly 1 passes zeros.
		if(scaleFactor < 1) {
			directionX = Math.abs(detector.getCurrentSpanX() - detector.getPreviousSpanX());
			directionY = Math.abs(detector.getCurrentSpanY() - detector.getPreviousSpanY());
		}
		else if(scaleFactor > 1) {
			directionX = -Math.abs(detector.getCurrentSpanX() - detector.getPreviousSpanX());
			directionY = -Math.abs(detector.getCurrentSpanY() - detector.getPreviousSpanY());
		}
		graphView.zoom(directionX, directionY, focusX, focusY);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		focusX = detector.getFocusX();
		// The y focus is shifted by the same offsets onTouchEvent uses, so both work in graphView
		// coordinates.
		focusY = detector.getFocusY() - graphArea.getTop() - graphView.getTop();
		graphView.setMoveChart(true);
		scaleActive = true;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		graphView.setMoveChart(false);
		graphView.invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Converts the touch to graphView coordinates. Only touches inside the graph reach the
		// detectors. Up or cancel ends any pan or zoom and redraws.
		float touchedX = ev.getX();
		float touchedY = ev.getY() - graphArea.getTop() - graphView.getTop();

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// A gesture that begins off the graph sets scaleActive, which blocks panning if the
			// finger later moves onto the graph.
			scaleActive = !graphView.containsPoint(touchedX, touchedY);
		}

		if (graphView.containsPoint(touchedX, touchedY)) {
			gestureDetector.onTouchEvent(ev);
			scaleDetector.onTouchEvent(ev);
		}

		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			scaleActive = false;
			graphView.setMoveChart(false);
			graphView.invalidate();
		}

		return false;
	}




	// Point and record range of the last drawn graph, used when saving the CSV.
	public static class Selection {
		/**
		 * startIndex and endIndex are inclusive positions in filteredRecords, not in allRecords,
		 * and they stay valid only until filteredRecords is rebuilt.
		 */
		public static int pointIndex;
		public static int startIndex;
		public static int endIndex;
	}

}
