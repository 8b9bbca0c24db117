package uk.co.syvemex.CardVibroBase.model;

import uk.co.syvemex.CardVibroBase.model.types.Domain;

/**
 * Provides helper routines for locating peak values within waveform samples.
 */
public class PeakAnalyzer {

    /**
     * Locates the highest value in the specified AnalysisSettings waveform.
     * @param settings AnalysisSettings containing the waveform to search
     * @return bounds holding the peak value and its position
     */
    public static Bounds findPeak(AnalysisSettings settings) {
        // A range of 0, 0 means the whole sample range, because non-positive frequencies are not
        // applied as limits.
        return findPeakInRange(settings, 0, 0);
    }

    /**
     * Locates the highest value in the specified AnalysisSettings waveform.
     * @param settings AnalysisSettings containing the waveform to search
     * @return bounds holding the peak value and its position
     */
    public static Bounds findPeakInRange(AnalysisSettings settings, double freq1, double freq2) {
        Bounds returnVal = new Bounds();

        double resolutionStep = ScaleCalculator.computeScaleFactor(settings);

        // Double.MIN_VALUE is the smallest positive double, so all-zero samples never record a
        // position.
        returnVal.lower = Double.MIN_VALUE;

        Pair bins = new Pair();

        if (settings.waveform == Domain.TimeWaveform) {
            bins.first = 0;
            bins.second = settings.samples.length-1;
        } else {
            calculateBinRange(settings, freq1, freq2, bins);
        }
        // The strict comparison keeps the first of equal peaks. Absolute values let negative peaks
        // count.
        for (int i=bins.first;i <= bins.second; i++) {
            if (Math.abs(settings.samples[i]) > returnVal.lower) {
                // Position is given in scale units, which are Hz for spectra, not as an index.
                returnVal.upper = i * resolutionStep;
                returnVal.lower =  Math.abs(settings.samples[i]);
            }
        }
        return returnVal;
    }

    public static void calculateBinRange(AnalysisSettings settings, double freq1, double freq2, Pair result) {
        int index1 = 0;
        int index2 = settings.samples.length-1;

        double resolutionStep = ScaleCalculator.computeScaleFactor(settings);

        if (freq1 > 0 && resolutionStep > 0) {
            // Rounding up excludes a bin that only partly lies below freq1. For example, 100 Hz at
            // 6.25 per bin gives bin 16.
            index1 += ((int) Math.ceil(freq1 / resolutionStep));
        }

        if (freq2 > 0 && resolutionStep > 0) {
            index2 = ((int) Math.ceil(freq2 / resolutionStep));
        }

        if (index1 < 0) {
            index1 = 0;
        }
        if (index2 >= settings.samples.length) {
            index2 = settings.samples.length - 1;
        }

        // An index1 past index2 makes the callers' loops run zero times. Empty samples give index2
        // = -1 and index1 = 0.
        if (index1 >= settings.samples.length) {
            index1 = Math.max(0, settings.samples.length - 1);
        }

        result.first = index1;
        result.second = index2;
    }

    /**
     * Computes the root-mean-squared of the magnitudes in the input.
     * @param settings containing the magnitudes.
     * @return r.m.s value of the magnitudes.
     */
    public static double computeRms(AnalysisSettings settings) {
        return computeRmsInRange(settings, 0, 0);
    }

    /**
     * Computes the root-mean-squared of the magnitudes in the input.
     * @param settings containing the magnitudes and frequencies.
     * @param freq1 starting frequency
     * @param freq2 end bounds
     * @return r.m.s value of the magnitudes.
     */
    public static double computeRmsInRange(AnalysisSettings settings, double freq1, double freq2) {
        double coherentGain = settings.offset;
        // An unset offset is treated as a gain of 1, which avoids dividing by zero.
        if (coherentGain == 0) {
            coherentGain = 1;
        }

        double sum = 0;
        int length = 0;

        Pair bins = new Pair();
        if (settings.waveform == Domain.TimeWaveform) {
            bins.first = 0;
            bins.second = settings.samples.length-1;
        } else {
            calculateBinRange(settings, freq1, freq2, bins);
        }
        for (int i=bins.first;i <= bins.second; i++) {
            sum += Math.pow(settings.samples[i], 2);
            length++;
        }
        // Time data gives the true RMS over the sample count. For example, [3, 4] gives √12.5 ≈
        // 3.54, and an empty waveform gives NaN. Spectra divide the summed power by the window
        // gain instead.
        return Math.sqrt(sum / ((settings.waveform == Domain.TimeWaveform)?length:coherentGain));
    }

    public static double computeCrestFactor(AnalysisSettings settings) {
        return computeCrestFactorInRange(settings, 0, 0);
    }

    public static double computeCrestFactorInRange(AnalysisSettings settings, double freq1, double freq2) {
        double rms = computeRmsInRange(settings, freq1, freq2);
        // A zero RMS returns 0 instead of dividing. Otherwise the result is peak over RMS, for
        // example 5/3.54 ≈ 1.41.
        if (rms != 0) {
            Bounds bounds = findPeakInRange(settings, freq1, freq2);
            return bounds.lower / rms;
        } else {
            return 0;
        }
    }
}
