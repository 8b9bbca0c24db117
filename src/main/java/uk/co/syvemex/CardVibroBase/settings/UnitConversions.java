/*
 * Turns the unit system in SettingsState.accelUnit into numeric scale factors and label strings,
 * and adds rounding, array and media-scan helpers for the analysis code. Each scale and label
 * method reads that static setting on every call, so changing it affects all later calls at once.
 */
package uk.co.syvemex.CardVibroBase.settings;

import android.media.MediaScannerConnection;
import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;

import uk.co.syvemex.CardVibroBase.MyApp;

public class UnitConversions
{
    public static double accelerationScale() {
        // Only ISOmps scales, by standard gravity, so 1 g becomes 9.80665 m/s²; ISOg and English
        // keep 1.0.
        double value = (SettingsState.accelUnit == VibrationAnalysis.AccelerationUnit.ISOmps ? 9.80665 : 1.0);
        Log.d("DetermineAccelerationScale", "Value: " + value);
        return value;
    }

    public static double velocityScale() {
        // English multiplies by 0.03937 inches per millimetre, so 25.4 mm/s becomes about 1.0 ips;
        // displacementScale uses the same factor, since micrometres to mils has the same ratio.
        double value = (SettingsState.accelUnit == VibrationAnalysis.AccelerationUnit.English ? 0.03937 : 1.0);
        Log.d("DetermineVelocityScale", "Value: " + value);
        return value;
    }

    public static double displacementScale() {
        double value = (SettingsState.accelUnit == VibrationAnalysis.AccelerationUnit.English ? 0.03937 : 1.0);
        Log.d("DetermineDisplacementScale", "Value: " + value);
        return value;
    }

    public static Double roundThreePlaces(double value) {
        return round(value, 3);
    }

    public static Double round(double value, int places) {
        // new BigDecimal(double) uses the exact binary value, so 2.675, stored slightly below
        // itself, rounds to 2.67 rather than 2.68; NaN or infinity makes the constructor throw
        // NumberFormatException.
        return new BigDecimal(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static String accelerationUnitFor(VibrationAnalysis.AccelerationUnit unitSystem) {
        // ISOg and English share the g label, and ISOmps or a null argument falls through to
        // m/s^2.
        if (unitSystem == VibrationAnalysis.AccelerationUnit.English ||
                unitSystem == VibrationAnalysis.AccelerationUnit.ISOg) {
            return "g";
        } else {
            return "m/s^2";
        }
    }

    public static String velocityUnitFor(VibrationAnalysis.AccelerationUnit unitSystem) {
        return unitSystem == VibrationAnalysis.AccelerationUnit.English ? "ips" : "mm/s";
    }

    public static String displacementUnitFor(VibrationAnalysis.AccelerationUnit unitSystem) {
        return unitSystem == VibrationAnalysis.AccelerationUnit.English ? "mils" : "um";
    }

    public static String currentAccelerationUnit() {
        return accelerationUnitFor(SettingsState.accelUnit);
    }

    public static String currentVelocityUnit() {
        return velocityUnitFor(SettingsState.accelUnit);
    }

    public static String currentDisplacementUnit() {
        return displacementUnitFor(SettingsState.accelUnit);
    }

    public static String envelopeUnit() {
        // English and ISOg both give gE.
        return SettingsState.accelUnit == VibrationAnalysis.AccelerationUnit.ISOmps
            ? "m/s^2E" : "gE";
    }

    public static String[] envelopeLabels() {
        // With autoScale off, E1 has no unit and reads n/a, while E2 to E4 keep the envelope unit.
        if (SettingsState.autoScale) {
            return SettingsState.accelUnit == VibrationAnalysis.AccelerationUnit.ISOmps
                ? new String[]{ "E1 [m/s^2E]", "E2 [m/s^2E]", "E3 [m/s^2E]", "E4 [m/s^2E]" }
                : new String[]{ "E1 [gE]", "E2 [gE]", "E3 [gE]", "E4 [gE]" };
        } else {
            return SettingsState.accelUnit == VibrationAnalysis.AccelerationUnit.ISOmps
                ? new String[]{ "E1 n/a", "E2 [m/s^2E]", "E3 [m/s^2E]", "E4 [m/s^2E]" }
                : new String[]{ "E1 n/a", "E2 [gE]", "E3 [gE]", "E4 [gE]" };
        }
    }

    public static void scanFile(String path, String mimeType, MediaScannerConnection.OnScanCompletedListener listener) {
        // Scans exactly one path with one MIME type through the application context, and the
        // listener receives the completion callback.
        MediaScannerConnection.scanFile(
                MyApp.getAppContext(),
                new String[] { path }, // What file path to scan
                new String[]{mimeType},
                listener);
    }

    public static double[] copyArray(double[] src) {
        // A null src throws NullPointerException, and the result is a new array, so later edits
        // don't reach the caller's data.
        double[] data = new double[src.length];
        System.arraycopy(src, 0, data, 0, src.length);
        return data;
    }

    /**
     * Scale an array in place by a scalar
     * @param samples the samples
     * @param scalar the scale factor
     * @return the scaled array
     */
    public static double[] scaleArray(double[] samples, double scalar) {
        // Changes the caller's array in place and returns that same reference.
        for(int i=0; i < samples.length; i++) {
            samples[i] *= scalar;
        }
        return samples;
    }

    /**
     * Resize an array to a given length
     * @param src the samples
     * @param newLength the new length
     * @return the resized array
     */
    public static double[] resizeArray(double[] src, int newLength) {
        // Equal lengths return src itself, otherwise the shorter length is copied, so resizing
        // {1,2,3,4} to 6 gives {1,2,3,4,0,0} and to 2 gives {1,2}; a negative length throws
        // NegativeArraySizeException.
        if(src.length != newLength) {
            double[] dst = new double[newLength];
            System.arraycopy(src, 0, dst, 0, (newLength >= src.length ? src.length : newLength));
            src = dst;
        }
        return src;
    }

}
