/*
 * Runs an overall vibration measurement screen: Start asks the device controller to connect,
 * getConfig supplies acquisition settings for the current stage, and onStateChanged receives
 * progress and, at ConnectionEnd, takes the samples from SampleHolder, computes figures and
 * refreshes the labels. Without SettingsState.selectedMeasureOnly one run chains acceleration,
 * then velocity and displacement, then one envelope band chosen by the envelope spinner, calling
 * restartReceiving between stages; otherwise only the stage for the selected graph is taken. The
 * fields results, stage, rawWave and dataReady are shared between these callbacks, and
 * decimationFactor is written by buildEnvelopeSettings and read by computeEnvelopeWave. Finished
 * figures can be appended to a per-point CSV file or passed to the judgement screen, and the
 * samples survive recreation through instance state.
 */
package uk.co.syvemex.CardVibroBase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.syvemex.CardVibroBase.BaseActivity.Visibility;
import uk.co.syvemex.CardVibroBase.model.AnalysisSettings;
import uk.co.syvemex.CardVibroBase.model.FilterDesign;
import uk.co.syvemex.CardVibroBase.model.SignalProcessor;
import uk.co.syvemex.CardVibroBase.model.types.DetectionMode;
import uk.co.syvemex.CardVibroBase.model.types.Domain;
import uk.co.syvemex.CardVibroBase.model.types.Quantity;
import uk.co.syvemex.CardVibroBase.model.types.Scale;
import uk.co.syvemex.CardVibroBase.device.Config;
import uk.co.syvemex.CardVibroBase.device.DeviceController;
import uk.co.syvemex.CardVibroBase.device.VibrationReader.Measure;
import uk.co.syvemex.CardVibroBase.transport.settings.ConnectionState;
import uk.co.syvemex.CardVibroBase.transport.settings.GainRange;
import uk.co.syvemex.CardVibroBase.listeners.StateListener;
import uk.co.syvemex.CardVibroBase.connection.NetworkHelper;
import uk.co.syvemex.CardVibroBase.session.SessionHandle;
import uk.co.syvemex.CardVibroBase.settings.SampleHolder;
import uk.co.syvemex.CardVibroBase.settings.SettingsFile;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;
import uk.co.syvemex.CardVibroBase.settings.UnitConversions;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis.AccelerationUnit;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis.Measurement;

public class ActivityOAVibMeasureL extends SignalActivity implements StateListener {
    /**
     * Measurement stages in run order: A analyses acceleration, VD takes velocity and displacement
     * from one waveform, and E1 to E4 are the four envelope bands of buildEnvelopeSettings and
     * computeEnvelopeWave.
     */
    private enum Stage {
        A,
        VD,
        E1,
        E2,
        E3,
        E4;

        /**
         * Maps a stored or computed index to a stage: 0 to 4 give A to E3, and any other value,
         * including negatives and values above 5, falls through to E4. onStateChanged steps from
         * VD into the envelope bands by adding the spinner position to an index.
         */
        public static Stage fromIndex(int index) {
            if (index == 0) {
                return Stage.A;
            } else if (index == 1) {
                return Stage.VD;
            } else if (index == 2) {
                return Stage.E1;
            } else if (index == 3) {
                return Stage.E2;
            } else if(index == 4) {
                return Stage.E3;
            }
            return Stage.E4;
        }

        /**
         * Inverse of fromIndex: A is 0, VD is 1, and E1 to E4 are 2 to 5. An index below 2 marks a
         * non-envelope stage, which onStateChanged uses to decide whether to chain another stage.
         */
        public int toIndex() {
            switch( this ) {
                case A:
                    return 0;
                case VD:
                    return 1;
                case E1:
                    return 2;
                case E2:
                    return 3;
                case E3:
                    return 4;
                default:
                    return 5;
            }
        }
    };

    /**
     * Caption and value labels for each group; captions receive unit names in updateLabels, and
     * value labels receive either three-decimal figures or dashes.
     */
    private TextView accelerationLabel;
    private TextView accelerationRmsLabel;
    private TextView accelerationPeakLabel;
    private TextView accelerationCrestLabel;
    private TextView velocityLabel;
    private TextView velocityRmsLabel;
    private TextView velocityPeakLabel;
    private TextView velocityCrestLabel;
    private TextView displacementLabel;
    private TextView displacementRmsLabel;
    private TextView displacementPeakLabel;
    private TextView displacementCrestLabel;
    private Spinner envelopeTypeSpinner;
    private TextView envelopeRmsLabel;
    private TextView envelopePeakLabel;
    private TextView envelopeCrestLabel;
    /**
     * Range and duration spinners write SettingsState.rangeIndex and durationIndex, which the
     * build methods read; their selected labels also go into each CSV row.
     */
    private Spinner rangeSpinner;
    private Spinner durationSpinner;
    /**
     * Device controller, created on demand in onRestoreInstanceState or onResume and null until
     * then, which is why onPause checks it.
     */
    DeviceController sensor;
    /**
     * Selected measuring point; its position picks the CSV file in saveCsv.
     */
    private Spinner pointSpinner;

    /**
     * Only checked in onResume: while it is null, the controller's timer is started with 700.
     */
    private SessionHandle sessionHandle = null;
    /**
     * Figures of the current run. It is replaced by a fresh Measurement on Start and when the user
     * confirms discarding results; computeResults fills it stage by stage, and updateLabels,
     * saveCsv and buttonRight_click read it.
     */
    private Measurement results = new Measurement();
    /**
     * Stage whose settings getConfig builds and whose samples computeResults analyses; set in
     * buttonLeft_click and advanced in onStateChanged.
     */
    private Stage stage = Stage.A;
    /**
     * Set only by buildEnvelopeSettings and passed to the signal processor in computeEnvelopeWave,
     * so an envelope analysis uses the value from the last envelope configuration built.
     */
    private int decimationFactor = 0;
    /**
     * False from Start until the run ends; while false, Back asks for confirmation and spinner
     * touches are swallowed. It is kept in instance state.
     */
    private boolean dataReady = true;
    /**
     * Samples of the last finished stage, taken from SampleHolder at ConnectionEnd and kept in
     * instance state so that results can be rebuilt after recreation.
     */
    private double[] rawWave = null;
    /**
     * Last status shown; onStateChanged calls showMessage only when a new status differs from it.
     */
    private String lastStatus = "";

    /**
     * Ends the screen with RESULT_OK and an extras Bundle holding Direction 0; no measurement
     * figures are returned this way.
     */
    private void returnToCaller() {
        /***************** Send Values ***************/
        Intent intent = new Intent();
        Bundle data = new Bundle();
        data.putInt("Direction", 0);
        intent.putExtras(data);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    /**
     * Analyses rawWave for the current stage and stores the figures in results. The branches are
     * tested in order and only the first match runs: stage A, stage VD, then the four envelope
     * branches. Because && binds tighter than ||, each envelope condition reads as (envelope graph
     * selected and spinner at position n) or (stage is band n+1). Envelope figures come from
     * computeEnvelopeWave when autoScale is on, and otherwise from the controller's own spectra
     * values.
     */
    private void computeResults() {
        // Unit factor applied to the autoScale envelope RMS and peak; the crest factor is a ratio
        // and is stored unscaled. saveCsv divides by the same factor before writing.
        float scale = (float) UnitConversions.accelerationScale();
        if (stage == Stage.A) {
            double[] normalized = UnitConversions.copyArray(rawWave);
            VibrationAnalysis.analyze(results, normalized, sensor.getSampleRate(), Quantity.Acceleration, false);
            // With selectedMeasureOnly, only the figure for the selected graph (selectedMeasure 0, 1
            // or 2) is marked taken, so the others show dashes.
            results.accelerationTaken = SettingsState.selectedMeasureOnly ? SettingsState.selectedMeasure == 0 : true;
        } else if (stage == Stage.VD) {
            // Velocity and displacement are both derived from the single waveform of the VD stage,
            // and each analysis gets its own array from UnitConversions.copyArray.
            double[] normalized = UnitConversions.copyArray(rawWave);
            VibrationAnalysis.analyze(results, normalized, sensor.getSampleRate(), Quantity.Velocity, false);
            normalized = UnitConversions.copyArray(rawWave);
            VibrationAnalysis.analyze(results, normalized, sensor.getSampleRate(), Quantity.Displacement, false);
            results.velocityTaken = SettingsState.selectedMeasureOnly ? SettingsState.selectedMeasure == 1 : true;
            results.displacementTaken = SettingsState.selectedMeasureOnly ? SettingsState.selectedMeasure == 2 : true;
        } else if (isEnvelopeSelected() && envelopeTypeSpinner.getSelectedItemPosition() == 0 || stage == Stage.E1) {
            // The taken flag is set in both the autoScale branch and the device branch, so
            // updateEnvelopeLabels shows this group whenever the spinner is at position 0.
            results.envelope1Taken = true;
            if (SettingsState.autoScale) {
                double[] rmsPeakCrest = computeEnvelopeWave(1);
                results.envelope1Rms = rmsPeakCrest[0] * scale;
                results.envelope1Peak = rmsPeakCrest[1] * scale;
                results.envelope1Crest = rmsPeakCrest[2];
            } else {
                // Without autoScale, the controller's spectra overall, peak and crest values are
                // stored as read, without the scale factor.
                results.envelope1Rms = sensor.getValue(Measure.SpectraOverall);
                results.envelope1Peak = sensor.getValue(Measure.SpectraPeak);
                results.envelope1Crest = sensor.getValue(Measure.SpectraCrestFactor);
            }
            Log.d("OAResults", "Env. RMS: " + results.envelope1Rms + ", PK:" + results.envelope1Peak);
       } else if (isEnvelopeSelected() && envelopeTypeSpinner.getSelectedItemPosition() == 1 || stage == Stage.E2) {
            results.envelope2Taken = true;
            if (SettingsState.autoScale) {
                double[] rmsPeakCrest = computeEnvelopeWave(2);
                results.envelope2Rms = rmsPeakCrest[0] * scale;
                results.envelope2Peak = rmsPeakCrest[1] * scale;
                results.envelope2Crest = rmsPeakCrest[2];
            } else {
                results.envelope2Rms = sensor.getValue(Measure.SpectraOverall);
                results.envelope2Peak = sensor.getValue(Measure.SpectraPeak);
                results.envelope2Crest = sensor.getValue(Measure.SpectraCrestFactor);
            }
            Log.d("OAResults", "Env2. RMS: " + results.envelope2Rms + ", PK:" + results.envelope2Peak);
        } else if (isEnvelopeSelected() && envelopeTypeSpinner.getSelectedItemPosition() == 2 || stage == Stage.E3) {
            results.envelope3Taken = true;
            if (SettingsState.autoScale) {
                double[] rmsPeakCrest = computeEnvelopeWave(3);
                results.envelope3Rms = rmsPeakCrest[0] * scale;
                results.envelope3Peak = rmsPeakCrest[1] * scale;
                results.envelope3Crest = rmsPeakCrest[2];
            } else {
                results.envelope3Rms = sensor.getValue(Measure.SpectraOverall);
                results.envelope3Peak = sensor.getValue(Measure.SpectraPeak);
                results.envelope3Crest = sensor.getValue(Measure.SpectraCrestFactor);
            }
            Log.d("OAResults", "Env3. RMS: " + results.envelope3Rms + ", PK:" + results.envelope3Peak);
        } else if (isEnvelopeSelected() && envelopeTypeSpinner.getSelectedItemPosition() == 3 || stage == Stage.E4) {
            results.envelope4Taken = true;
            if (SettingsState.autoScale) {
                double[] rmsPeakCrest = computeEnvelopeWave(4);
                results.envelope4Rms = rmsPeakCrest[0] * scale;
                results.envelope4Peak = rmsPeakCrest[1] * scale;
                results.envelope4Crest = rmsPeakCrest[2];
            } else {
                results.envelope4Rms = sensor.getValue(Measure.SpectraOverall);
                results.envelope4Peak = sensor.getValue(Measure.SpectraPeak);
                results.envelope4Crest = sensor.getValue(Measure.SpectraCrestFactor);
            }
            Log.d("OAResults", "Env4. RMS: " + results.envelope4Rms + ", PK:" + results.envelope4Peak);
        }
    }

    /**
     * Band-pass processes rawWave for envelope band 1 to 4 and returns rms, peak and crest factor
     * in that order. Bands 1, 2 and 3 pick their own limits, and any other band value gets the
     * 5000 to 20000 limits. The waveform is then zeroed at both ends, and only its first 1/1.28
     * part enters the statistics.
     */
    private double[] computeEnvelopeWave(int band) {
         double[] pkRmsPkCF = new double[3];
        //Recast time waveform
        AnalysisSettings config = new AnalysisSettings();
        config.samples = UnitConversions.copyArray(rawWave);
        config.unit = Quantity.Acceleration;
        config.resolution = sensor.getSampleRate();
        config.displayMode = Scale.Normal;
        config.waveform = Domain.TimeWaveform;
        config.detectionMode = DetectionMode.Normal;
        // bandEnd equals the maxValue that buildEnvelopeSettings uses for the same band, so the
        // top of the pass band matches an acquisition rate of 2.56 times it.
        double bandStart, bandEnd;
        int minValue;
        int maxValue;
        if (band == 1) {
            bandStart = 5.0;
            bandEnd = 100.0;
            minValue = 1;
            maxValue = 100;
        } else if (band == 2) {
            bandStart = 50.0;
            bandEnd = 1000.0;
            minValue = 2;
            maxValue = 250;
        } else if (band == 3) {
            bandStart = 500.0;
            bandEnd = 10000.0;
            minValue = 3;
            maxValue = 2500;
        } else {
            bandStart = 5000.0;
            bandEnd = 20000.0;
            minValue = 4;
            maxValue = 15000;
        }
        double diff = 0.0;
        // The pass size follows the duration setting. For example, durationIndex 3 gives
        // 24 * 1024 = 24576.
        int ePass = getBlockFactor() * 1024;

        // The WMV variant uses the weighted processing, which also takes the band's minValue and
        // maxValue; every other variant uses the plain acceleration processing.
        boolean allow_custom = MyApp.getVariant() == MyApp.AppVariant.WMV;
        if (allow_custom)
           SignalProcessor.processAccelerationWeighted(config, bandStart, bandEnd, decimationFactor, ePass, minValue, maxValue);
        else
            SignalProcessor.processAcceleration(config, bandStart, bandEnd, decimationFactor, ePass);

        // Blank the first and last 3% of the filtered waveform
        for (int i = 0; i < (int) (config.samples.length * 0.03); i++) {
           config.samples[i] = 0.0;
        }
        // For example, with 1000 samples the first loop zeroes indexes 0 to 29, and this loop runs
        // from 999 down to 971, zeroing 29 samples, because it stops once i reaches 970.
        for (int i = config.samples.length - 1; i > config.samples.length - (int) (config.samples.length * 0.03); i--) {
           config.samples[i] = 0.0;
        }
        // Indexes 0 and 1 are zeroed again for short waveforms, where 3% truncates to fewer than
        // two samples (below 67 samples). The array must hold at least two samples here.
        config.samples[0] = 0.0;
        config.samples[1] = 0.0;
        // Only the first length / 1.28 samples are measured; for 1000 samples stopDiff is 781, so
        // indexes 781 to 999, which include the zeroed tail, are left out.
        int stopDiff = (int) ((config.samples.length) / 1.28);
        double envRmsSquare = 0.0;
        // Min and max start at 0, so a waveform that never goes below zero keeps envMin at 0, and
        // the peak is never negative. The else-if is enough because a value below the running
        // minimum, which is at most 0, cannot also exceed the running maximum, which is at least
        // 0.
        double envMin = 0.0;
        double envMax = 0.0;
        for (int i = 0; i < stopDiff; i++) {
            diff = config.samples[i];
            if (diff < envMin) {
                envMin = diff;
            } else if (diff > envMax) {
                envMax = diff;
            }
            envRmsSquare += diff * diff;
        }
        double envPk = 0.0;
        // The peak is the larger magnitude of the two extremes. For example, min -3 and max 2 give
        // peak 3, and with an RMS of 1.5 the crest factor is 2.
        if (Math.abs(envMin) > envMax) {
            envPk = Math.abs(envMin);
        } else {
            envPk = envMax;
        }
        double envRms = Math.sqrt(envRmsSquare / stopDiff);
        // A zero RMS, as for an all-zero window, gives crest 0 instead of a division by zero.
        double envCf = envRms > 0.0 ? envPk / envRms : 0.0;
        pkRmsPkCF[0] = envRms;
        pkRmsPkCF[1] = envPk;
        pkRmsPkCF[2] = envCf;
        return pkRmsPkCF;
    }

    /**
     * selectedMeasure 3 selects the envelope graph. Values 0, 1 and 2 select acceleration, velocity
     * and displacement in computeResults.
     */
    private boolean isEnvelopeSelected() {
        // Shared by computeResults, where it adds the spinner-driven envelope conditions.
        return SettingsState.selectedMeasure == 3;
    }

    /**
     * Each group is gated by its own taken flag. Groups not taken show "-.---".
     */
    private void updateLabels() {
        // Captions carry the unit names of the current unit settings, filled into the format
        // placeholders of the string resources.
        accelerationLabel.setText(String.format(getString(R.string.LabelAms), UnitConversions.currentAccelerationUnit()));
        velocityLabel.setText(String.format(getString(R.string.LabelVmms), UnitConversions.currentVelocityUnit()));
        displacementLabel.setText(String.format(getString(R.string.LabelDum), UnitConversions.currentDisplacementUnit()));

        // Figures use String.format without a locale, so the decimal separator follows the
        // device's default locale.
        if (results.accelerationTaken) {
                accelerationRmsLabel.setText(String.format("%1.3f", results.accelerationRms));
                accelerationPeakLabel.setText(String.format("%1.3f", results.accelerationPeak));
                accelerationCrestLabel.setText(String.format("%1.3f", results.accelerationCrest));
            Log.d("OALabels", "ARMS: " + results.accelerationRms + ", APK:" + results.accelerationPeak);
        } else {
            accelerationRmsLabel.setText("-.---");
            accelerationPeakLabel.setText("-.---");
            accelerationCrestLabel.setText("-.---");
        }
        if (results.velocityTaken) {
            velocityRmsLabel.setText(String.format("%1.3f", results.velocityRms));
            velocityPeakLabel.setText(String.format("%1.3f", results.velocityPeak));
            velocityCrestLabel.setText(String.format("%1.3f", results.velocityCrest));
            Log.d("OALabels", "VRMS: " + results.velocityRms + ", VPK:" + results.velocityPeak);

        }
        else {
            velocityRmsLabel.setText("-.---");
            velocityPeakLabel.setText("-.---");
            velocityCrestLabel.setText("-.---");
        }
        if (results.displacementTaken) {
            // The displacement group shows only its peak-to-peak figure, in the peak column. Its
            // RMS label stays dashed even when taken, and its crest label is set to dashes on
            // every call.
            displacementRmsLabel.setText("-.---");
            displacementPeakLabel.setText(String.format("%1.3f", results.displacementPeakToPeak));
        }
        else {
            displacementRmsLabel.setText("-.---");
            displacementPeakLabel.setText("-.---");
        }
        displacementCrestLabel.setText("-.---");
        updateEnvelopeLabels();
    }

    /**
     * Shows only the envelope group that matches the current spinner position and was taken in
     * this run; in any other case, including a group taken under a different position, the three
     * labels show dashes.
     */
    private void updateEnvelopeLabels() {
        if (results.envelope1Taken && envelopeTypeSpinner.getSelectedItemPosition() == 0) {
            envelopeRmsLabel.setText(String.format("%1.3f", results.envelope1Rms));
            envelopePeakLabel.setText(String.format("%1.3f", results.envelope1Peak));
            envelopeCrestLabel.setText(String.format("%1.3f", results.envelope1Crest));
        } else if (results.envelope2Taken && envelopeTypeSpinner.getSelectedItemPosition() == 1) {
            envelopeRmsLabel.setText(String.format("%1.3f", results.envelope2Rms));
            envelopePeakLabel.setText(String.format("%1.3f", results.envelope2Peak));
            envelopeCrestLabel.setText(String.format("%1.3f", results.envelope2Crest));
        } else if (results.envelope3Taken && envelopeTypeSpinner.getSelectedItemPosition() == 2) {
            envelopeRmsLabel.setText(String.format("%1.3f", results.envelope3Rms));
            envelopePeakLabel.setText(String.format("%1.3f", results.envelope3Peak));
            envelopeCrestLabel.setText(String.format("%1.3f", results.envelope3Crest));
        } else if (results.envelope4Taken && envelopeTypeSpinner.getSelectedItemPosition() == 3) {
            envelopeRmsLabel.setText(String.format("%1.3f", results.envelope4Rms));
            envelopePeakLabel.setText(String.format("%1.3f", results.envelope4Peak));
            envelopeCrestLabel.setText(String.format("%1.3f", results.envelope4Crest));
        } else {
            envelopeRmsLabel.setText("-.---");
            envelopePeakLabel.setText("-.---");
            envelopeCrestLabel.setText("-.---");
        }
    }

    /**
     * Settings for stage A: a block of 4096 times the duration factor, a sample rate from the
     * low-pass setting, and auto range off.
     */
    private Config buildAccelerationSettings() {
        Config config = new Config();
        int rateFactor = getBlockFactor();
        // For example, durationIndex 2 gives 4096 * 8 = 32768.
        int acqSize = 4096 * rateFactor;
        // setSampleRateIndex receives the low-pass index, and its return value is the sample rate
        // written into the config.
        int sampleRate = sensor.setSampleRateIndex(SettingsState.lowPassIndex);

        config.setBlockSize(acqSize);
        config.setSampleRate(sampleRate);
        config.setAutoRange(false);
        config.setPowerSaving(false);
        // The range spinner position, kept in SettingsState.rangeIndex, is what goes to
        // setOverlap.
        config.setOverlap(SettingsState.rangeIndex);
        config.setHighPassMode(0);
        return config;
    }

    /**
     * Settings for stage VD, with auto range on. Block sizes are 1024 times 1, 4, 8, 16 or 32; a
     * durationIndex outside 1..4 keeps factor 1, giving 1024.
     */
    private Config buildVelocitySettings() {
        Config config = new Config();
        int factor = 1;
        // The velocity multipliers (1, 4, 8, 16, 32) differ from getBlockFactor for widths 3 and
        // 4. For example, durationIndex 3 gives 16 * 1024 = 16384.
        switch( SettingsState.durationIndex ) {
            case 1: factor = 4; break;
            case 2: factor = 8; break;
            case 3: factor = 16; break;
            case 4: factor = 32; break;
        }
        factor = 1024 * factor;

        config.setBlockSize(factor);
        // For this stage, low-pass indexes below 6 are replaced by index 5, while 6 and above are
        // used as set. For example, lowPassIndex 2 requests index 5.
        if (SettingsState.lowPassIndex < 6) {
            config.setSampleRate(sensor.setSampleRateIndex(5));
        } else {
            config.setSampleRate(sensor.setSampleRateIndex(SettingsState.lowPassIndex));
        }
        config.setAutoRange(true);
        config.setPowerSaving(false);
        config.setOverlap(SettingsState.rangeIndex);
        config.setHighPassMode(0);
        return config;
    }

    /**
     * Settings for the envelope stages. Each band has a base block size and a span per duration,
     * the sample rate is 2.56 times the band's upper limit, and decimationFactor is recomputed as
     * a side effect for computeEnvelopeWave. Any stage other than E1 to E3 takes the E4 values.
     */
    private Config buildEnvelopeSettings() {
        Config config = new Config();
        // These starting values are replaced in every branch below.
        int factor = 8192;
        int extraSpan = 40;
        // Spans for durationIndex 0..4 are: E1 1, 2, 4, 8, 16; E2 1, 4, 8, 16, 32; E3 1, 4, 8, 24,
        // 40; E4 1, 4, 8, 20, 40.
        if (stage == Stage.E1) {
            factor = 256;
            if (SettingsState.durationIndex == 0) {
                extraSpan = 1;
            }
            else if (SettingsState.durationIndex == 1) {
                extraSpan = 2;
            }
            else if (SettingsState.durationIndex == 2) {
                extraSpan = 4;
            }
            else if (SettingsState.durationIndex == 3) {
                extraSpan = 8;
            }
            else if (SettingsState.durationIndex == 4) {
                extraSpan = 16;
            }
            else {
                extraSpan = 1;
            }
        } else if (stage == Stage.E2) {
            factor = 512;
            if (SettingsState.durationIndex == 0) {
                extraSpan = 1;
            }
            else if (SettingsState.durationIndex == 1) {
                extraSpan = 4;
            }
            else if (SettingsState.durationIndex == 2) {
                extraSpan = 8;
            }
            else if (SettingsState.durationIndex == 3) {
                extraSpan = 16;
            }
            else if (SettingsState.durationIndex == 4) {
                extraSpan = 32;
            }
            else {
                extraSpan = 1;
            }
        } else if (stage == Stage.E3) {
            factor = 4096;
            if (SettingsState.durationIndex == 0) {
                extraSpan = 1;
            }
            else if (SettingsState.durationIndex == 1) {
                extraSpan = 4;
            }
            else if (SettingsState.durationIndex == 2) {
                extraSpan = 8;
            }
            else if (SettingsState.durationIndex == 3) {
                extraSpan = 24;
            }
            else if (SettingsState.durationIndex == 4) {
                extraSpan = 40;
            }
            else {
                extraSpan = 1;
            }
        } else {
            factor = 8192;
            if (SettingsState.durationIndex == 0) {
                extraSpan = 1;
            }
            else if (SettingsState.durationIndex == 1) {
                extraSpan = 4;
            }
            else if (SettingsState.durationIndex == 2) {
                extraSpan = 8;
            }
            else if (SettingsState.durationIndex == 3) {
                extraSpan = 20;
            }
            else if (SettingsState.durationIndex == 4) {
                extraSpan = 40;
            }
            else {
                extraSpan = 1;
            }
        }
        // Acquisition size is the stage base times the span for the duration. For example, E1 with
        // durationIndex 4 gives 256 * 16 = 4096, and E4 with durationIndex 4 gives 8192 * 40 =
        // 327680. A durationIndex outside 0..4 uses span 1.
        factor = factor * extraSpan;
        // decimationFactor is reset here and then recomputed from the band's limit below.
        decimationFactor = 1;

        double maxValue;
        if (stage == Stage.E1) {
            maxValue = 100.0;
        } else if (stage == Stage.E2) {
            maxValue = 1000.0;
        } else if (stage == Stage.E3) {
            maxValue = 10000.0;
        } else {
            maxValue = 20000.0;
        }
        int acqSize = factor;
        // The sample rate is 2.56 times the band's upper limit: 100 gives 256, 1000 gives 2560,
        // 10000 gives 25600, and 20000 gives 51200.
        int sampleRate = (int) (maxValue * 2.56);
        // sampleRate is truncated from maxValue * 2.56, so this quotient is about 1. For example,
        // E1: 100 / (256 / 2.56) = 1. The clamp below keeps the factor at 1 or more.
        decimationFactor = (int) (maxValue / (sampleRate / 2.56));
        if (decimationFactor < 1) {
            decimationFactor = 1;
        }
        if (decimationFactor > 1) {
            // Reached only with a factor above 1. The block is multiplied by the smallest power of
            // two not below the factor: factor 3 gives log2 3 = 1.58, ceiling 2, so 4 times
            // acqSize. If that is still below FilterDesign.calcSampleCount for the factor and
            // block, twice that size is used.
            int filterSize =  (int) (acqSize * Math.pow(2.0, Math.ceil(Math.log10(decimationFactor)/Math.log10(2))));
            if (filterSize < FilterDesign.calcSampleCount(decimationFactor, acqSize)) {
                acqSize = filterSize * 2;
            }
            else {
                acqSize = filterSize;
            }
        }
        config.setBlockSize(acqSize);
        config.setSampleRate(sampleRate);
        // Auto range is off for envelope acquisition, as for stage A, while VD turns it on.
        config.setAutoRange(false);
        config.setPowerSaving(false);
        config.setOverlap(SettingsState.rangeIndex);
        config.setHighPassMode(0);
        return config;
    }

    /**
     * durationIndex 0, or any value outside 1..4, gives 1.
     */
    private int getBlockFactor() {

        // Multipliers 1, 4, 8, 24 and 40 for durationIndex 0..4, used by buildAccelerationSettings
        // for the block size and by computeEnvelopeWave for the pass size; the velocity and
        // envelope builders keep their own tables.
        switch(SettingsState.durationIndex) {
            case 1: return 4;
            case 2: return 8;
            case 3: return 24;
            case 4: return 40;
            default: return 1;
        }
    }

    /**
     * Back leaves at once when no run is in progress. During a run it asks first, and only the
     * positive button leaves; the negative button only closes the dialog.
     */
    @Override
    public void buttonBack_click(View sender) {
        if (!dataReady) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(getString(R.string.MeasuringBackDialogMessage))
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
        } else {
            returnToCaller();
        }
    }

    /**
     * Save opens a dialog with a memo field. Confirming appends the current results to the point's
     * CSV file through saveCsv, and cancelling does nothing.
     */
    @Override
    public void buttonCenter_click(View sender) {
        final View dialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate( R.layout.dialog_save_l , null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.OASaveDialogLabelConfirmL));
        alert.setView(dialogView);
        alert.setPositiveButton(getResources().getString(R.string.OASaveDialogButtonYesL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The memo is taken as typed and becomes the last cell of the row.
                EditText editText = (EditText) dialogView.findViewById(R.id.OASaveDialogEditText);
                String memo = editText.getText().toString();
                final boolean saved = saveCsv(memo);

                // This runs after saveCsv returns. Once saved, Save is disabled so the same result
                // is not appended twice; after a failed write it stays enabled for another try.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(ActivityOAVibMeasureL.this, saved ? R.string.OASaveDialogSaveResultL : R.string.OASaveDialogSaveFailedL, Toast.LENGTH_LONG).show();
                        Button button = (Button) findViewById(R.id.ButtonCenterL);
                        button.setEnabled(!saved);
                    }
                });
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.OASaveDialogButtonNoL), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }

        });
        alert.create().show();
    }

    /**
     * Appends one row to the CSV file of the selected point. The row has date, time, range,
     * duration, the A, V and D figures, four envelope groups of three and the memo, matching the
     * 24 header columns. Returns whether the row was written.
     */
    public boolean saveCsv(String memo) {
        // Unit factors that divide the A, V and D figures and the envelope figures before they are
        // written.
        float accelerationFactor = (float) UnitConversions.accelerationScale();
        float velocityFactor = (float) UnitConversions.velocityScale();
        float displacementFactor = (float) UnitConversions.displacementScale();
        StringBuilder row = new StringBuilder("");

        //write ymdhms
        java.text.SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss", Locale.JAPANESE);
        java.util.Date dt = new java.util.Date();
        row.append(sdf.format(dt));

        //write first array
        row.append(String.format(",%s", GainRange.fromIndex(rangeSpinner.getSelectedItemPosition()).label()));
        // The duration position indexes scaleLabelsWide, which stays valid when the envelope type
        // has shortened the duration list, because the shorter list is a prefix of it.
        row.append(String.format(",%s", VibrationAnalysis.scaleLabelsWide[durationSpinner.getSelectedItemPosition()]));
        row.append(String.format(",%s", results.accelerationRms / accelerationFactor));
        row.append(String.format(",%s", results.accelerationPeak / accelerationFactor));
        row.append(String.format(",%s", results.accelerationCrest));
        row.append(String.format(",%s", results.velocityRms / velocityFactor));
        row.append(String.format(",%s", results.velocityPeak / velocityFactor));
        row.append(String.format(",%s", results.velocityCrest));
        row.append(String.format(",%s", results.displacementPeakToPeak / displacementFactor));

        // Only the envelope group at the spinner position is written with numbers; each of the
        // other three becomes three <NUL> cells, so every row keeps 24 columns. For example,
        // position 2 gives six <NUL> cells, then E3's three values, then three more <NUL> cells.
        for (int i = 0; i < 4; i++) {
            if (i == envelopeTypeSpinner.getSelectedItemPosition()) {
                switch (i) {
                    case 0:
                        row.append(String.format(",%s", results.envelope1Rms / accelerationFactor));
                        row.append(String.format(",%s", results.envelope1Peak / accelerationFactor));
                        row.append(String.format(",%s", results.envelope1Crest));
                        break;
                    case 1:
                        // Envelope values were scaled with the acceleration factor in
                        // computeResults, so they are divided by accelerationFactor here as well.
                        row.append(String.format(",%s", results.envelope2Rms / accelerationFactor));
                        row.append(String.format(",%s", results.envelope2Peak / accelerationFactor));
                        row.append(String.format(",%s", results.envelope2Crest));
                        break;
                    case 2:
                        row.append(String.format(",%s", results.envelope3Rms / accelerationFactor));
                        row.append(String.format(",%s", results.envelope3Peak / accelerationFactor));
                        row.append(String.format(",%s", results.envelope3Crest));
                        break;
                    case 3:
                        row.append(String.format(",%s", results.envelope4Rms / accelerationFactor));
                        row.append(String.format(",%s", results.envelope4Peak / accelerationFactor));
                        row.append(String.format(",%s", results.envelope4Crest));
                        break;
                }
            } else {
                row.append(",<NUL>");
                row.append(",<NUL>");
                row.append(",<NUL>");
            }
        }
        row.append(String.format(",%s", memo));

        StringBuilder header = new StringBuilder("");

        //write header
        int loadCount = pointSpinner.getSelectedItemPosition();
        // The file name is the current folder, the name at the point spinner's position in
        // pointNames, and .csv.
        File localFile = new File(SettingsFile.currentFolder + SettingsFile.pointNames[loadCount] + ".csv");
            // Header lines are built only for a new file; an existing file gets only the row
            // appended.
            if (!localFile.exists()) {
                header.append("Manufacturer,IMV CORPORATION\r\n");

                AccelerationUnit tempUnit = SettingsState.accelUnit; //Save current settings
                SettingsState.accelUnit = AccelerationUnit.ISOg; //Change settings for retrieve G
                // All four unit names are read while accelUnit is ISOg, and the user's unit is put
                // back before anything else uses it.
                String accelerationUnit = UnitConversions.currentAccelerationUnit();
                String velocityUnit = UnitConversions.currentVelocityUnit();
                String displacementUnit = UnitConversions.currentDisplacementUnit();
                String envelopeUnit = UnitConversions.envelopeUnit();
                SettingsState.accelUnit = tempUnit; //Return to prior settings

                header.append(String.format("Model,%s\r\n", SettingsState.pickupName));
                header.append("Version,1.00\r\n");
                header.append("Resolution,16bit\r\n");
                header.append(String.format("SamplingFreq,%s\r\n", sensor.getSampleRate()));
                header.append(String.format("Plant,%s\r\n", SettingsFile.plantName));
                header.append(String.format("Machine,%s\r\n", SettingsFile.machineName));
                header.append(String.format("Point,%s\r\n", SettingsFile.pointNames[loadCount]));
                header.append(String.format("Direction,%s\r\n", SettingsFile.attachTypes[loadCount].label()));
                // Column names and the unit row below follow the order of the row built above:
                // date, time, range, duration, A, V, D peak, four envelope groups and memo.
                header.append("Day,Time,Range,SampleTime,A-rms,A-Peak,A-CF,V-rms,V-Peak,V-CF,D-Peak,E1-rms,E1-Peak,E1-CF,E2-rms,E2-Peak,E2-CF,E3-rms,E3-Peak,E3-CF,E4-rms,E4-Peak,E4-CF,Memo\r\n");
                header.append(String.format("[Year/Month/Day],[Hour:Min:Sec],[X],[sec],[%s],[%s],[CF],[%s],[%s],[CF],[%s],[%s],[%s],[CF],[%s],[%s],[CF],[%s],[%s],[CF],[%s],[%s],[CF],\r\n", accelerationUnit, accelerationUnit, velocityUnit, velocityUnit, displacementUnit, envelopeUnit, envelopeUnit, envelopeUnit, envelopeUnit, envelopeUnit, envelopeUnit, envelopeUnit, envelopeUnit));
                header.append("EndOfHeader\r\n");
            }

        //write data
        FileOutputStream fp = null;
        PrintWriter pw = null;
        boolean saved = false;
        try {
            // The file is opened in append mode. Any exception while opening or writing is logged
            // and leaves saved false.
            fp = new FileOutputStream(localFile, true);
            pw = new PrintWriter(new OutputStreamWriter(fp, "UTF-8"));
            if (header.length() > 0) {
                pw.write(header.toString());
            }
            pw.write(row.toString() + "\r\n");
            // PrintWriter keeps write errors to itself; checkError flushes and reports them.
            saved = !pw.checkError();
        } catch (Exception e) {
            Log.e("test", e.getMessage(), e);
        } finally {
            // Failures while closing are only logged and do not change the returned result.
            if (pw != null) {
                try {
                    pw.close();
                } catch (Exception e) {
                    Log.e("test", e.getMessage(), e);
                }
            }
            if (fp != null) {
                try {
                    fp.close();
                } catch (Exception ex) {
                    Log.e("test", ex.getMessage(), ex);
                }
            }
        }
        return saved;
    }

    /**
     * Start disables the three footer buttons, marks a run in progress, clears results and picks
     * the first stage before asking the controller to connect; progress then arrives through
     * onStateChanged.
     */
    @Override
    public void buttonLeft_click(View sender) {
        Button button = (Button) findViewById(R.id.ButtonLeftL);
        button.setEnabled(false);
        button = (Button) findViewById(R.id.ButtonCenterL);
        button.setEnabled(false);
        button = (Button) findViewById(R.id.ButtonRightL);
        button.setEnabled(false);

        dataReady = false;

        results = new Measurement();
        //begins acquisition
        stage = Stage.A;
        // With selectedMeasureOnly, the start stage follows the selected graph: 0 is A, 1 or 2 is
        // VD, and above 2 is the envelope stage for the spinner type. Otherwise the run always
        // starts at A and chains.
        if (SettingsState.selectedMeasureOnly) {
            if (SettingsState.selectedMeasure == 1 || SettingsState.selectedMeasure == 2) {
                stage = Stage.VD;
            } else if (SettingsState.selectedMeasure > 2) {
                // For example, the envelope graph with spinner position 1 gives index 3, which is
                // stage E2.
                stage = Stage.fromIndex(2 + envelopeTypeSpinner.getSelectedItemPosition());
            }
        }
        sensor.requestConnect();
    }

    /**
     * Judge opens the judgement screen with the current figures. The values are sent as stored in
     * results, while saveCsv divides them by the unit factors.
     */
    @Override
    public void buttonRight_click(View sender) {
        Intent nextIntent = new Intent(getApplicationContext(), ActivityJudgementL.class);
        Bundle data = new Bundle();
        data.putLong("DataID", 0);
        data.putDouble("VelocityValue", results.velocityRms);
        data.putBoolean("VelocityTaken", results.velocityTaken);
        // The bearing value passed on is the E3 envelope peak, and its flag is the E3 taken flag.
        data.putDouble("BearingValue", results.envelope3Peak);
        data.putBoolean("BearingTaken", results.envelope3Taken);
        data.putDouble("UserValueA", results.accelerationRms);
        data.putDouble("UserValueV", results.velocityRms);
        data.putDouble("UserValueD", results.displacementPeakToPeak);
        // True when acceleration, velocity or displacement was taken; the non-short-circuit |
        // gives the same result as || here.
        data.putBoolean("UserTaken", results.accelerationTaken | results.velocityTaken | results.displacementTaken);
        nextIntent.putExtras(data);
        startActivity(nextIntent);
    }

    /**
     * Builds the settings for the current stage; all four envelope stages share
     * buildEnvelopeSettings, which tells them apart by stage.
     */
    @Override
    public Config getConfig() {
        Config config = null;
        switch(stage) {
            case A: config = buildAccelerationSettings(); break;
            case VD: config = buildVelocitySettings(); break;
            default: config = buildEnvelopeSettings(); break;
        }
        return config;
    }

    /**
     * Binds the views, fills the envelope, range and duration spinners from their label lists and
     * the saved selections, and writes each new selection back to the shared settings. Save and
     * Judge start disabled, and onResume enables Start only when a machine name is set.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_oavibmeasure_l );

        //Header section
        updateHeader(getResources().getString(R.string.HierarchyLabelPoint), Visibility.Active, Visibility.Active, Visibility.Active, Visibility.Active);

        //Footer section
        updateButtons(Visibility.Active, Visibility.Active, Visibility.Active);

        accelerationLabel = (TextView) findViewById( R.id.OAVibMeasureLabelAL );
        accelerationRmsLabel = (TextView) findViewById( R.id.OAVibMeasureLabelARMSL );
        accelerationPeakLabel = (TextView) findViewById( R.id.OAVibMeasureLabelAPeakL );
        accelerationCrestLabel = (TextView) findViewById( R.id.OAVibMeasureLabelACFL );
        velocityLabel = (TextView) findViewById( R.id.OAVibMeasureLabelVL );
        velocityRmsLabel = (TextView) findViewById( R.id.OAVibMeasureLabelVRMSL );
        velocityPeakLabel = (TextView) findViewById( R.id.OAVibMeasureLabelVPeakL );
        velocityCrestLabel = (TextView) findViewById( R.id.OAVibMeasureLabelVCFL );
        displacementLabel = (TextView) findViewById( R.id.OAVibMeasureLabelDL );
        displacementRmsLabel = (TextView) findViewById( R.id.OAVibMeasureLabelDRMSL );
        displacementPeakLabel = (TextView) findViewById( R.id.OAVibMeasureLabelDPeakL );
        displacementCrestLabel = (TextView) findViewById( R.id.OAVibMeasureLabelDCFL );

        envelopeTypeSpinner = (Spinner) findViewById( R.id.OAVibMeasureSpinnerETypeL );
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, UnitConversions.envelopeLabels());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        envelopeTypeSpinner.setAdapter(adapter);
        // The envelope type position is kept in SettingsFile.decimalPlaces: it sets the selection
        // here, and the listener writes it back.
        envelopeTypeSpinner.setSelection(SettingsFile.decimalPlaces);
        envelopeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SettingsFile.decimalPlaces = position;
                // Changing the envelope type rebuilds the duration list and keeps the previous
                // duration position where it still exists.
                int old_pos = durationSpinner.getSelectedItemPosition();
                // The two longest durations are not offered for envelope types 2 and 3
                int max_count = (position == 2 || position == 3) ? VibrationAnalysis.scaleLabelsWide.length - 2 : VibrationAnalysis.scaleLabelsWide.length;
                String[] data_list = new String[max_count];
                // For example, with five duration labels types 2 and 3 offer three, and a previous
                // position of 3 or 4 falls back to 2, the last one offered.
                int old_pos_arr = (max_count < VibrationAnalysis.scaleLabelsWide.length && old_pos >= max_count) ? 2 : old_pos;
                for (int i = 0; i < data_list.length; i++) {
                    data_list[i] = VibrationAnalysis.scaleLabelsWide[i];
                }
                ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(ActivityOAVibMeasureL.this, android.R.layout.simple_spinner_item, data_list);
                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                durationSpinner.setAdapter(adapter2);
                durationSpinner.setSelection(old_pos_arr);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Every spinner shares spinnerTouchListener, which blocks changes during a run and asks
        // before discarding results.
        envelopeTypeSpinner.setOnTouchListener(spinnerTouchListener);

        envelopeRmsLabel = (TextView) findViewById( R.id.OAVibMeasureLabelERMSL );
        envelopePeakLabel = (TextView) findViewById( R.id.OAVibMeasureLabelEPeakL );
        envelopeCrestLabel = (TextView) findViewById( R.id.OAVibMeasureLabelECFL );

        rangeSpinner = (Spinner) findViewById( R.id.OAVibMeasureSpinnerRangeL );
        ArrayAdapter<String> gainAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, GainRange.labels() );
        gainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rangeSpinner.setAdapter(gainAdapter);
        // The range position is stored in SettingsState.rangeIndex, which every Config passes to
        // setOverlap.
        rangeSpinner.setSelection(SettingsState.rangeIndex);
        rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SettingsState.rangeIndex = position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        rangeSpinner.setOnTouchListener(spinnerTouchListener);

        durationSpinner = (Spinner) findViewById( R.id.OAVibMeasureSpinnerDurationL );
        ArrayAdapter<String> durationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, VibrationAnalysis.scaleLabelsWide);
        durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(durationAdapter);
        // The saved durationIndex is clamped to the last duration entry. The duration position drives
        // the block factor and the acquisition sizes.
        durationSpinner.setSelection(Math.min(VibrationAnalysis.scaleLabelsWide.length - 1, SettingsState.durationIndex));
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The new duration takes effect at the next Start, through getBlockFactor and the
                // build methods.
                SettingsState.durationIndex = position;
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        durationSpinner.setOnTouchListener(spinnerTouchListener);

        pointSpinner = (Spinner) findViewById( R.id.SpinnerPointL );
        pointSpinner.setOnTouchListener(spinnerTouchListener);
        pointSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // The point position is stored as SettingsFile.loadCount, which onResume uses to
                // restore the selection.
                SettingsFile.loadCount = position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });



        Button button = (Button) findViewById( R.id.ButtonLeftL );
        button.setText(getString(R.string.OAVibMeasureButtonStart));
        button = (Button) findViewById( R.id.ButtonCenterL );
        button.setText(getString(R.string.OAVibMeasureButtonSave));
        // Save and Judge stay disabled until a run finishes in onStateChanged.
        button.setEnabled(false);
        button = (Button) findViewById( R.id.ButtonRightL );
        button.setText(getString(R.string.OAVibMeasureButtonJudge));
        button.setEnabled(false);
        // Draws the unit captions and the figures of the fresh results.
        updateLabels();
    }

    /**
     * Stops the controller's timer while the screen is hidden; onResume starts it again while no
     * session handle is held.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (sensor != null) {
            sensor.stopTimer();
        }
        Log.d("OAVibMeasure", "onPause");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs before onResume creates the controller. computeResults needs
        // sensor.getSampleRate(), so the controller is created here.
        if (sensor == null) {
            sensor = new DeviceController(this);
        }
        // Stage is restored from its index; a missing key gives 0 and thus stage A.
        stage = Stage.fromIndex(savedInstanceState.getInt("Stage"));
        rawWave = savedInstanceState.getDoubleArray("rawWaveData");
        dataReady = savedInstanceState.getBoolean("DataReady");
        // Results are rebuilt only if the saved run had finished with a waveform. An interrupted
        // measurement is not resumed, and only the saved stage is recomputed.
        if (dataReady && rawWave != null) {
            computeResults();
            dataReady = true;
            updateLabels();
        }
    }

    /**
     * Creates the controller if needed, starts its timer, requires a machine name before Start is
     * allowed, and fills the point spinner once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("OAVibMeasure", "onResume");

        if (sensor == null) {
            sensor = new DeviceController(this);
        }

        if (sessionHandle == null) {
            sensor.startTimer(700);
        }

        // An empty machine name means no point has been configured: Start is disabled, and the
        // dialog leads to the point settings screen with request code 1.
        if ("".equals(SettingsFile.machineName)){
            //---------------------To Point settings screen if no point yet----------------
            Button button = (Button) findViewById( R.id.ButtonLeftL );
            button.setEnabled(false);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.OAVibMeasureDialogNoPointTitle));
            alert.setMessage(getString(R.string.OAVibMeasureDialogNoPointMessage));
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getApplicationContext(), ActivityPointSettingL.class);
                    startActivityForResult(intent, 1);
                }

            });
            alert.show();
        } else {
            Button button = (Button) findViewById( R.id.ButtonLeftL );
            button.setEnabled(true);
        }
//-------------------------------------------------pointSpinner----------------------------------
        if (pointSpinner.getCount() == 0) {
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            pointSpinner.setAdapter(adapter2);
            for (int i = 0; i < 8; i++) {
                if (!SettingsFile.pointNames[i].equals("")) {
                    adapter2.add(SettingsFile.pointNames[i]);
                }
            }
            pointSpinner.setSelection(SettingsFile.loadCount);
        }
    }

    /**
     * Saves the stage index, the run flag and the samples. The figures themselves are not saved;
     * onRestoreInstanceState recomputes them from rawWave.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Stage", stage.toIndex());
        savedInstanceState.putBoolean("DataReady", dataReady);
        savedInstanceState.putDoubleArray("rawWaveData", rawWave);
    }

    /**
     * Receives connection progress from the controller. NoConnect disables Start and, unless
     * acceleration was taken, Save and Judge. Other states build a status text, and ConnectionEnd
     * analyses the samples and either moves to the next stage or ends the run. The parameter
     * results is the device's progress record and shadows the field, which is reached as
     * this.results.
     */
    @Override
    public void onStateChanged(ConnectionState state, uk.co.syvemex.CardVibroBase.device.Measurement results) {
        if (state == ConnectionState.NoConnect) {
            Button button = (Button) findViewById( R.id.ButtonLeftL );
            button.setEnabled(false);
            if (!this.results.accelerationTaken) {
                button = (Button) findViewById( R.id.ButtonCenterL);
                button.setEnabled(false);
                button = (Button) findViewById( R.id.ButtonRightL );
                button.setEnabled(false);
            }
            // This message bypasses lastStatus, so it is shown on every NoConnect call.
            showMessage(getString(R.string.MessageAir2NotConnectedL));
        } else {
            String status = "";
            Button button = (Button) findViewById( R.id.ButtonLeftL );
            switch(state) {
                case StartConnection:
                    status += getString(R.string.WaveAnalysisStatusConnecting);
                    break;
                case ConnectionFailed:
                    status += getString(R.string.WaveAnalysisStatusConnectFailed);
                    break;
                case ConnectionSuccess:
                    status += getString(R.string.WaveAnalysisStatusConnectOK);
                    break;
                case StartRequest:
                    status += getString(R.string.WaveAnalysisStatusComposingRequest);
                    break;
                case Ready:
                    button.setEnabled(true);
                    status += getString(R.string.OAVibMeasureLabelStatus);
                    break;
                case Acquiring:
                    status += getString(R.string.WaveAnalysisStatusAcquiring);
                    break;
                case ReceiveBegin:
                    // ReceiveBegin replaces the status instead of appending to it, and adds the
                    // start time with the milliseconds unit.
                    String timeDisplay = results.getStartTime() + getString(R.string.UnitMS);
                    status = getString(R.string.WaveAnalysisStatusReceiveBegin) + timeDisplay;
                    break;
                case ReceiveComplete:
                    status += getString(R.string.WaveAnalysisStatusReceiveComplete);
                    status +=results.getEndTime();
                    break;
                case ScalingComplete:
                    status += getString(R.string.WaveAnalysisStatusScalingComplete);
                    status += results.getEndTime();
                    break;
                case ConnectionEnd:
                    // The samples are fetched before analysis, and the labels are refreshed after
                    // each stage, so figures appear as soon as their stage ends.
                    rawWave = SampleHolder.getInstance().getSamples();
                    computeResults();
                    updateLabels();
                    // Without selectedMeasureOnly, acceleration, then velocity/displacement, then the envelope are taken in turn
                    if (!SettingsState.selectedMeasureOnly && stage.toIndex() < 2) {
                        // A moves to VD; VD moves to E1 and then on by the spinner position. For
                        // example, position 2 gives index 2 plus 2, which is stage E3, with status
                        // number 3.
                        stage = Stage.fromIndex(stage.toIndex() + 1);
                        if (stage == Stage.VD) {
                            status = getString(R.string.OAVibMeasureStatusTakingMesurement);
                        } else if (stage.toIndex() > 1) {
                            int typeIndex = envelopeTypeSpinner.getSelectedItemPosition();
                            stage = Stage.fromIndex(stage.toIndex() + typeIndex);
                            status = String.format(getString(R.string.OAVibMeasureStatusTakingSE), stage.toIndex() - 1);
                        }
                        // sensor.restartReceiving is called for the next stage, and dataReady
                        // stays false until the run ends.
                        sensor.restartReceiving();
                    } else {
                        // The run is finished: Start (held in button), Judge and Save are enabled,
                        // and dataReady lets Back and the spinners act normally again.
                        Button buttonRight = (Button) findViewById( R.id.ButtonRightL );
                        Button buttonCenter = (Button) findViewById( R.id.ButtonCenterL);
                        button.setEnabled(true);
                        buttonRight.setEnabled(true);
                        buttonCenter.setEnabled(true);
                        dataReady = true;
                    }
                    break;
                default:
                    break;
            }
            // An acquisition progress in 1..99 replaces the status. A delivery progress in 1..99 is
            // checked afterwards, so it wins when both apply.
            if (results.getAcquisitionProgress() > 0 && results.getAcquisitionProgress() < 100) {
                status = NetworkHelper.getNetworkName() + String.format(getString(R.string.WaveAnalysisStatusAcquisitionComplete), results.getAcquisitionProgress());
            }
            if (results.getDeliveryProgress() > 0 && results.getDeliveryProgress() < 100) {
                status = NetworkHelper.getNetworkName() + String.format(getString(R.string.WaveAnalysisStatusDeliveryComplete), results.getDeliveryProgress());
            }
            // Over range is appended to whichever status was chosen above.
            if (results.isOverRange()) {
                status += getString(R.string.WaveAnalysisStatusOverRange);
            }
            // A status is shown only when it differs from the stored one; the stored and shown
            // text has its # characters removed.
            if (!status.equals(lastStatus)) {
                lastStatus = status;
                lastStatus = lastStatus.replace("#", "");
                showMessage(lastStatus);
            }
        }
    }

    /**
     * Touch guard shared by the spinners. Returning true consumes the touch, so the spinner does
     * not open. This happens during a run, and also when acceleration results exist, in which case
     * a dialog offers to discard them. Only accelerationTaken is checked for this. Other actions
     * and other cases return false, and the spinner behaves as usual.
     */
    private View.OnTouchListener spinnerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!dataReady) {
                    return true;
                }
                if (results.accelerationTaken) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(ActivityOAVibMeasureL.this);
                    alert.setMessage(getString(R.string.AlertMeasurementData))
                            .setPositiveButton(getString(R.string.MeasuringBackDialogPositiveButtonLabel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming replaces all figures with a fresh Measurement and
                                    // disables Save and Judge until another run finishes.
                                    results = new Measurement();
                                    updateLabels();
                                    Button button = (Button) findViewById( R.id.ButtonCenterL );
                                    button.setEnabled(false);
                                    button = (Button) findViewById( R.id.ButtonRightL );
                                    button.setEnabled(false);
                                }
                            })
                            .setNegativeButton(getString(R.string.MeasuringBackDialogNegativeButtonLabel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                    return true;
                }
            }
            return false;
        }
    };

}
