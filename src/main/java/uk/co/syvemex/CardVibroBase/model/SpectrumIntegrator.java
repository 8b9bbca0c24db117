package uk.co.syvemex.CardVibroBase.model;

/**
 * Provides frequency-domain integration and differentiation helpers for measurement spectrums.
 */
public class SpectrumIntegrator {


    /**
     * Performs an integration in the time domain on the spectrum by a divisor.
     */
    public static double[] timeIntegrate(double[] mags, double gain, double freq) {
        double[] result;

        result = new double[mags.length];

        // running sum of the scaled magnitudes
        double lastValue = 0;
        for (int i=0;i<result.length;i++) {
            // Each output is the scaled sample plus the sum of all earlier scaled samples,
            // divided by freq. For example, mags [2, 4] with gain 2 and freq 1 give [1, 3].
            result[i] = ((mags[i] / gain) + lastValue) / freq;
            lastValue += mags[i] / gain;
        }

        return result;
    }

    /**
     * Performs a differentiation in the time domain on the samples by a divisor. gain is the
     * sample interval.
     */
    public static double[] timeDifferentiate(double[] mags, double gain, double freq) {
        double[] result;

        result = new double[mags.length];

        // Sample 0 has no predecessor and stays 0. Each other output is the change from the
        // previous sample over gain, divided by freq. For example, mags [2, 4, 3] with gain 0.5
        // and freq 1 give [0, 4, -2].
        for (int i=1;i<result.length;i++) {
            result[i] = ((mags[i] - mags[i-1]) / gain) / freq;
        }

        return result;
    }

    /**
     * Performs an integration in the frequency domain on the spectrum by a divisor.
     */
    public static double[] frequencyIntegrate(double[] mags, double resolution, double freq) {
        double[] result;

        result = new double[mags.length];

        if (mags.length > 0) {
            // Bin 0 stays 0, which avoids dividing by zero at DC.
            for (int i = 1; i < result.length; i++) {
                // Evaluated as (1/freq)·2π·i·resolution, so the result is mags·freq/(2π·f_i). For
                // example, bin 10 at 1 Hz per bin with freq 1 is divided by about 62.8.
                result[i] = mags[i] / (1.0 / freq * 2 * Math.PI * i * resolution);
            }
        }

        return result;
    }

    /**
     * Performs a differentiation in the frequency domain on the spectrum by a divisor.
     */
    public static double[] frequencyDifferentiate(double[] mags, double resolution, double freq) {
        double[] result;

        result = new double[mags.length];

        if (mags.length > 0) {
            for (int i = 1; i < result.length; i++) {
                // Multiplies by 2π·f_i/freq, so freq must not be 0.
                result[i] = mags[i]   * ((i*resolution) * 2*Math.PI) / freq;
            }

            result[0] = 0;
        }

        return result;
    }
}
