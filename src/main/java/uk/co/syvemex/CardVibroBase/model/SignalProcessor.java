package uk.co.syvemex.CardVibroBase.model;

import uk.co.syvemex.CardVibroBase.MyApp;
import uk.co.syvemex.CardVibroBase.device.WindowFunctions.WindowType;
import uk.co.syvemex.CardVibroBase.model.types.Domain;
import uk.co.syvemex.CardVibroBase.model.types.Quantity;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;
import uk.co.syvemex.CardVibroBase.settings.UnitConversions;
import uk.co.syvemex.CardVibroBase.transport.settings.CutoffLevel;

/**
 * Provides signal filtering and FFT utilities for current measurement data.
 */
public class SignalProcessor {


    /**
     * Shared by every operation in this class. Each public operation clears it on entry and
     * reports success only while it is still empty, so it holds the outcome of the most recent
     * call.
     */
    public static String lastError = "";

    /**
     * Decimation filter reused across calls. It is rebuilt only when the requested size differs
     * from cachedSize, and both acceleration paths share it.
     */
    public static FilterDesign fftCache;
    public static int cachedSize = 0;

    /**
     * Applies a filter to a new sample value.
     * @param sample sample to apply filter to
     * @param coeffs filter coefficients
     * @param bank previous values used for filtering
     * @return new filter state, with the filtered sample in y1
     */
    public static FilterState applyFilterSample(double sample,
                                                 FilterCoefficients coeffs,
                                                 FilterState bank) {

        // Returns a new state and never writes to bank.
        FilterState result = new FilterState();

        // Direct-form biquad step with every coefficient normalised by a0, so a0 must not be zero.
        result.y1 = ((coeffs.b0 / coeffs.a0) * sample
                + (coeffs.b1 / coeffs.a0 * bank.x1)
                + (coeffs.b2 / coeffs.a0 * bank.x2)
                - (coeffs.a1 / coeffs.a0 * bank.y1)
                - (coeffs.a2 / coeffs.a0 * bank.y2));

        // Shift the history by one sample. The old newest input becomes the older one, and the
        // previous output moves to y2 while y1 holds the new output.
        result.x2 = bank.x1;
        result.x1 = sample;
        result.y2 = bank.y1;

        return result;
    }

    /**
     * Designs a second-order low-pass with the cutoff in the same units as resolution, which acts
     * as the sample rate. A filterQ of zero makes alpha infinite.
     */
    public static FilterCoefficients designFilter(int resolution,
                                                  double cutoffLow,
                                                  double filterQ)
    {
        FilterCoefficients coeffs = new FilterCoefficients();

        // Normalised angular cutoff. For example, a 1000 Hz cutoff at 8000 gives 2π·1000/8000 ≈
        // 0.785 rad.
        double cutoffFreq = (cutoffLow * 2 * Math.PI) / resolution;
        double sinValue = Math.sin(cutoffFreq);
        double cosValue = Math.cos(cutoffFreq);
        double alpha = sinValue / (2 * filterQ);

        // b0 = b2 = b1/2. The numerator and denominator sums are both 2(1 - cos), so DC gain is
        // exactly 1. A cutoff of 0 makes both sums zero.
        coeffs.b0 = (1 - cosValue) / 2;
        coeffs.b1 = 1 - cosValue;
        coeffs.b2 = (1 - cosValue) / 2;
        coeffs.a0 = 1 + alpha;
        coeffs.a1 = -2 * cosValue;
        coeffs.a2 = 1 - alpha;

        return coeffs;
    }

    /**
     * Applies the given window to the analysis settings and performs FFT, converting a TimeWaveform analysis settings
     * to FFT type.
     * @param settings Analysis settings containing time domain data
     */
    public static void applyWindowAndFft(AnalysisSettings settings, WindowType windowType) {

        // Only time data is converted. Any other domain is left unchanged and no error is set.
        if (settings.waveform == Domain.TimeWaveform ) {
            double[] windowed = FftUtils.computeSpectrum(settings.samples, 0, settings.samples.length, windowType);
            // One value per bin up to Nyquist. The accumulator starts at zero, so the spectrum
            // reflects this single frame.
            double[] avg = new double[ settings.samples.length/2 ];
            avg = FftUtils.accumulatePowerSpectrum(avg, windowed, FftUtils.getWindowFactor(windowType));
            settings.samples = FftUtils.amplitudeSpectrum( new double[settings.samples.length/2], avg, 1 );
            settings.waveform = Domain.FFT;
            // Stores the window gain. computeRmsInRange divides FFT power by this offset.
            settings.offset = FftUtils.getWindowGain(windowType);
        }
    }

    /**
     * Performs FFT on current samples. If the waveform in the settings is not time waveform, an error is set in
     * the #lastError property.
     * @param settings Analysis settings containing time domain data
     * @return boolean result indicating success or failure of the operation.
     */
    public static boolean computeFft(AnalysisSettings settings) {
        lastError = "";
        try {
            // Samples are left unchanged when the domain is wrong.
            if (settings.waveform != Domain.TimeWaveform) { lastError = "Not TimeWave Data"; }
            else {

                // compute the FFT of the whole dataset
                double[] subsetFFT = FftUtils.computeSpectrum(settings.samples, 0, settings.samples.length, WindowType.Rectangular);

                // swap real and imaginary parts of the lower and upper bins, rotating their phase by a quarter turn
                int arrayLength = subsetFFT.length/2;
                // Bin 0 (DC) is skipped. Lower bins are multiplied by -j, (re, im) → (im, -re),
                // and the upper bins by +j, (re, im) → (-im, re). Inverse-transforming gives a
                // quarter-period-shifted copy of the signal.
                int interestingLength = (arrayLength/2)-1;
                for (int i=1;i<=interestingLength;i++) {
                    double tmp = subsetFFT[i*2];
                    subsetFFT[i*2] = subsetFFT[(i*2)+1];
                    subsetFFT[(i*2)+1] = -tmp;
                }

                for (int i=arrayLength-interestingLength;i<arrayLength;i++) {
                    double tmp = subsetFFT[(i*2)+1];
                    subsetFFT[(i*2)+1] = subsetFFT[i*2];
                    subsetFFT[i*2] = -tmp;
                }

                // Interleaved output is collapsed by summing each re/im pair, then divided by the
                // number of resulting values.
                double[] tempFftArray = combinePairs(FftUtils.fft(subsetFFT));
                tempFftArray = FftUtils.scale(tempFftArray, 1.0/tempFftArray.length );

                settings.samples = tempFftArray;
            }
        } catch (RuntimeException r) {
            // Any runtime failure is reported with its message instead of propagating.
            lastError = "FFT Error: " + r.getMessage();
        }

        return lastError.equals("");
    }

    /**
     * Applies a bandpass filter to time data in the given samples.  If the waveform in the settings is not time
     * waveform, an error is set in the #lastError property.
     * @return boolean result indicating success or failure of the operation.
     */
    public static boolean applyBandPass(AnalysisSettings settings, double freq1, double freq2) {
        lastError = "";
        double[] subsetFft;
        if ( settings.waveform == Domain.TimeWaveform) {
            // FFT Sub Array
            subsetFft = FftUtils.computeSpectrum(settings.samples, 0, settings.samples.length, WindowType.Rectangular);

            // Hz per bin. For example, a resolution of 25600 over 4096 samples gives 6.25, so
            // freq1 = 100 maps to bin 16 after rounding up.
            double binSize = settings.resolution / settings.samples.length;
            int bin1 = (int)Math.ceil(freq1/binSize);
            // Clamp to one below the half-length bin so the band stays under Nyquist.
            if (bin1 > settings.samples.length/2) {
                bin1 = settings.samples.length/2 -1;
            }

            int bin2 = (int)Math.ceil(freq2/binSize);
            if (bin2 > settings.samples.length/2) {
                bin2 = settings.samples.length/2 -1;
                // In the WMV variant a clamped upper bin is doubled, giving length - 2.
                if (MyApp.getVariant() == MyApp.AppVariant.WMV) {
                    bin2 *= 2;
                }
            }

            // Mirror positions of the band in the upper half. For example, with 4096 samples, bin1
            // 16 and bin2 160 give 3935 and 4079.
            int revOffset = settings.samples.length-bin2-1;
            int revOffset2 = settings.samples.length-bin1-1;

            int midSample = subsetFft.length/2;

            // zero the unwanted bins
            subsetFft[0] = 0;
            // DC is always removed, so the filtered signal has no mean.
            subsetFft[1] = 0;
            // Bins are kept only in [bin1, bin2] and in the mirrored range [revOffset,
            // revOffset2]. Everything else becomes zero.
            for (int i=1;i<midSample;i++) {
                if (i < bin1) {
                    subsetFft[i*2] = 0;
                    subsetFft[(i*2)+1] = 0;
                } else if (i > bin2 && i < revOffset) {
                    subsetFft[i*2] = 0;
                    subsetFft[(i*2)+1] = 0;
                } else if (i > revOffset2) {
                    subsetFft[i*2] = 0;
                    subsetFft[(i*2)+1] = 0;
                }
            }


            double[] result = FftUtils.fft(subsetFft);
            // Scaled by 1/N samples, then each re/im pair is summed back to one real value per
            // sample.
            subsetFft = combinePairs(FftUtils.scale(result, 1.0 / settings.samples.length));

            settings.samples = subsetFft;
        }
        else {
            // Samples are left unchanged for non-time data.
            lastError = "Wrong Domain Type";
        }

        return lastError.equals("");
    }

    /**
     * Applies a band pass filter to time data in the given samples and computes its envelope, optionally
     * decimated by the filter size and sized to the given resolution.  If the waveform in the settings is not
     * time waveform, an error is set in the #lastError property.
     */
    public static boolean processAcceleration(AnalysisSettings settings, double freq1, double freq2, int filterSize, int resolution) {

        lastError = "";


        try {
            // Original length. It changes only if the filterSize decimation runs, and it drives
            // the power-of-two padding below.
            int sampleSize = settings.samples.length;
            if (settings.waveform != Domain.TimeWaveform) { lastError = "Not TimeWave Data"; }
            else {

                // apply a bandpass filter
                applyBandPass( settings, freq1, freq2 );


                // The band-passed signal must be copied before computeFft replaces
                // settings.samples with its shifted copy.
                double[] subsetFFT = UnitConversions.copyArray(settings.samples);
                // phase-shifted copy of the band-passed data
                computeFft( settings );

                double[] fft = UnitConversions.copyArray(settings.samples);

                // envelope: magnitude of the signal and its phase-shifted copy
                double[] tempMag = new double[fft.length];
                for (int i=0;i<tempMag.length;i++) {
                    // Envelope as √(x² + h²). For example, 3 and 4 give 5.
                    tempMag[i] = Math.sqrt(Math.pow(subsetFFT[i], 2) + Math.pow(fft[i], 2) );
                }

                settings.samples = tempMag;


                // A filterSize of 0 or 1 skips decimation entirely.
                if (filterSize > 1) {
                    if (fftCache == null || cachedSize != filterSize) {
                        fftCache = new FilterDesign(filterSize);
                        cachedSize = filterSize;
                    }

                    int sizeToUse = FilterDesign.calcSampleCount(cachedSize, resolution);
                    settings.samples = UnitConversions.resizeArray(settings.samples, sizeToUse);
                    settings.samples = fftCache.process(settings.samples, resolution);
                    sampleSize = settings.samples.length;
                    // The sample rate drops with the decimation. For example, 25600 with
                    // filterSize 4 becomes 6400.
                    settings.resolution = settings.resolution/filterSize;
                }

                int arrayLength = 0;
                // Longer results are truncated to resolution. Shorter ones are zero-padded to the
                // next power of two and re-transformed.
                if (settings.samples.length > resolution) {
                    settings.samples = UnitConversions.resizeArray(settings.samples, resolution);
                } else {
                    // log10(n)/log10(2) = log2 n, rounded up. For example, 1000 becomes 1024, and
                    // an exact power of two is left as it is.
                    arrayLength = (int) (Math.pow(2, Math.ceil(Math.log10((double) sampleSize) / Math.log10((double) 2))));

                    if (sampleSize != arrayLength) {
                        double[] inFft = UnitConversions.copyArray(settings.samples);

                        int step = arrayLength / sampleSize / 2;
                        settings.samples = new double[arrayLength];
                        for (int i = 0; i < sampleSize; i++) {
                            settings.samples[i + step] = inFft[i];
                        }

                        double[] result = FftUtils.fft(FftUtils.computeSpectrum(settings.samples, 0, settings.samples.length, WindowType.Rectangular));
                        settings.samples = combinePairs(FftUtils.scale(result, 1.0 / settings.samples.length));
                    }
                }
            }
        } catch (RuntimeException r) {
            lastError = "FFT Error: " + r.getMessage();
        }

        return lastError.equals("");
    }

    /**
     * Band-passes, rectifies, low-passes and decimates to a rate of centreFrequency·2.56, then
     * scales by a factor that depends on the weighting.
     */
    public static boolean processAccelerationWeighted(AnalysisSettings settings, double freq1, double freq2, int filterSize, int resolution, int frequencyWeighting, int centreFrequency) {

        lastError = "";

        try {
            // Captured before settings.resolution is overwritten, because both the cutoff and the
            // decimation ratio are based on the input rate.
            double currentResolution = settings.resolution;

            int sampleSize = settings.samples.length;
            if (settings.waveform != Domain.TimeWaveform) { lastError = "Not TimeWave Data"; }
            else {
                // apply a bandpass filter
                applyBandPass( settings, freq1, freq2 );


                // magnitude of each band-passed sample
                double[] tempMag = new double[settings.samples.length];
                for (int i=0;i<settings.samples.length;i++) {
                    // Adds the sample's square to itself, giving √2·|x|. For example, -2 gives
                    // about 2.83.
                    tempMag[i] = Math.sqrt( Math.pow(settings.samples[i], 2)  + Math.pow(settings.samples[i], 2));
                }


                // Default low-pass cutoff is half the input rate. Only weightings 1 and 2 and
                // centre 5000 under weighting 3 change it.
                double maxFreq = currentResolution / 2;
                double frequencyFactor;

                // Unknown weightings use a factor of 1 and the default cutoff.
                switch(frequencyWeighting) {
                    case 1:
                        frequencyFactor = 0.72;
                        maxFreq = currentResolution / 10;
                        // Weighting 1 uses factor 1 only when 125 was requested, and it always
                        // continues at 125 Hz.
                        if (centreFrequency == 125) {
                            frequencyFactor = 1;
                        }
                        // this weighting always uses a 125 Hz centre frequency
                        centreFrequency = 125;
                        break;
                    case 2:
                        frequencyFactor = 1;

                        maxFreq = currentResolution / 4;
                        if (centreFrequency == 125) {
                            frequencyFactor = 0.736;
                        } else if (centreFrequency == 250) {
                            frequencyFactor = 0.862;
                        } else if (centreFrequency == 500) {
                            frequencyFactor = 1.078;
                        } else if (centreFrequency == 1000) {
                            frequencyFactor = 1.078;
                        } else {
                            frequencyFactor = 1;
                        }
                        break;
                    case 3:
                        frequencyFactor = 1;
                        if (centreFrequency == 1000) {
                            frequencyFactor = 0.732;
                        }
                        else if (centreFrequency == 2500) {
                            frequencyFactor = 0.844;
                        }
                        else if (centreFrequency == 5000) {
                            frequencyFactor = 1.156;
                            // For example, 5000·2.56/2 = 6400 Hz.
                            maxFreq = centreFrequency*2.56/2;
                        }
                        else if (centreFrequency == 10000) {
                            frequencyFactor = 1.111;
                        }
                        else {
                            frequencyFactor = 1;
                        }
                        break;
                    case 4:
                        frequencyFactor = 1;
                        if (centreFrequency == 5000 || centreFrequency == 10000) {
                            frequencyFactor = 0.97;
                        }
                        else if (centreFrequency == 15000) {
                            frequencyFactor = 0.91;
                        }
                        break;
                    default:
                        frequencyFactor = 1;
                }

                FilterCoefficients coeffs = new FilterCoefficients();
                FilterState bank = new FilterState();
                // Q 0.707 gives a maximally flat pass band. The state is zeroed so filtering
                // starts from rest.
                coeffs = designFilter((int) settings.resolution, maxFreq, 0.707);
                bank.x2 = 0;
                bank.x1 = 0;
                bank.y2 = 0;
                bank.y1 = 0;

                // Filtered in place, with each output feeding the next step's state.
                for (int i = 0; i < tempMag.length; i++) {
                    bank = applyFilterSample(tempMag[i], coeffs, bank);
                    tempMag[i] = bank.y1;
                }

                settings.samples = tempMag;


                // maxFreq is reused as the output sample rate. For example, 125 Hz gives 320.
                maxFreq = centreFrequency*2.56;

                // Integer decimation ratio. For example, 25600/320 = 80. If the output rate
                // exceeds the input rate the ratio is kept at 1.
                int sizeToUse = Math.max(1, (int)(currentResolution/maxFreq));

                tempMag = new double[sampleSize/sizeToUse];
                double[] lpfMag = new double[resolution];

                if (sizeToUse == 1) {
                    tempMag = settings.samples;
                } else {
                    tempMag[0] = settings.samples[0];
                    // Each output averages the samples ending at i·sizeToUse: 2 samples for a
                    // ratio of 2, 4 for ratios of 3–4 and 5 for ratios of 5 or more. The first
                    // output is copied without averaging.
                    for (int i = 1; i < tempMag.length; i++) {
                        if (sizeToUse == 2) {
                            tempMag[i] = (settings.samples[i * sizeToUse] + settings.samples[(i * sizeToUse) - 1]) / 2;
                        } else if (sizeToUse <= 4) {
                            tempMag[i] = (settings.samples[i * sizeToUse] + settings.samples[(i * sizeToUse) - 1] + settings.samples[(i * sizeToUse) - 2] + settings.samples[(i * sizeToUse) - 3]) / 4;
                        } else if (sizeToUse >= 5) {
                            tempMag[i] = (settings.samples[i * sizeToUse] + settings.samples[(i * sizeToUse) - 1] + settings.samples[(i * sizeToUse) - 2] + settings.samples[(i * sizeToUse) - 3] + settings.samples[(i * sizeToUse) - 4]) / 5;
                        } else {
                            tempMag[i] = settings.samples[i * sizeToUse];
                        }
                    }
                }

                // Truncates to resolution values. Fewer are kept as they are.
                if (tempMag.length > resolution) {
                    for (int i = 0; i < resolution; i++) {
                        lpfMag[i] = tempMag[i];
                    }
                    tempMag = lpfMag;
                }

                for (int i=0;i<tempMag.length;i++) {
                    // The weighting factor is applied after averaging, so it scales the final
                    // levels linearly.
                    tempMag[i] *= frequencyFactor;
                }
                settings.samples = tempMag;
                // The output sample rate is centreFrequency·2.56.
                settings.resolution = maxFreq;

                // decimate down to the requested resolution
                int decimation = settings.samples.length / resolution;
                if (decimation > 1) {
                    if (fftCache == null || cachedSize != decimation) {
                        fftCache = new FilterDesign(decimation);
                        cachedSize = decimation;
                    }

                    int decimatedCount = FilterDesign.calcSampleCount(cachedSize, resolution);
                    settings.samples = UnitConversions.resizeArray(settings.samples, decimatedCount);
                    settings.samples = fftCache.process(settings.samples, resolution);
                    sampleSize = settings.samples.length;
                    settings.resolution = settings.resolution / decimation;
                }

                int arrayLength = 0;
                if (settings.samples.length > resolution) {
                    settings.samples = UnitConversions.resizeArray(settings.samples, resolution);
                } else {
                    arrayLength = (int)(Math.pow(2, Math.ceil(Math.log10((double)sampleSize)/Math.log10((double)2))));

                    if (sampleSize != arrayLength) {
                        double[] inFft = UnitConversions.copyArray(settings.samples);

                        int step = arrayLength / sampleSize / 2;
                        settings.samples = new double[arrayLength];
                        for (int i = 0; i < sampleSize; i++) {
                            settings.samples[i + step] = inFft[i];
                        }

                        double[] result = FftUtils.fft(FftUtils.computeSpectrum(settings.samples, 0, settings.samples.length, WindowType.Rectangular));
                        settings.samples = combinePairs(FftUtils.scale(result, 1.0 / settings.samples.length));
                    }
                }
            }
        } catch (RuntimeException r) {
            lastError = "FFT Error: " + r.getMessage();
        }

        return lastError.equals("");
    }


    /**
     * Sums each real/imaginary pair of interleaved FFT data into a single value, so the result is half the
     * length of the source.
     * @param source interleaved real and imaginary values
     * @return the summed pairs
     */
    public static double[] combinePairs(double[] source) {
        // An odd trailing value is dropped, and an empty source gives an empty result.
        double[] result = new double[source.length/2];
        for (int i=0;i<result.length;i++) {
            // A plain sum of real and imaginary parts, not a magnitude. For example, (3, 4) gives
            // 7.
            result[i] = source[i*2] + source[(i*2)+1];
        }
        return result;
    }

    /**
     * Performs integration to the settings using velocity as a base.
     * @param settings current analysis settings to process
     * @return boolean indication of whether the integration is successful
     */
    public static boolean integrateToVelocity(AnalysisSettings settings, double low, double high) {
        lastError = "";
        try {
            int order = 1;

            // FFT data uses closed-form scaling per bin. Velocity input and other quantities are
            // left unchanged.
            if (settings.waveform == Domain.FFT) {
                if (settings.unit != Quantity.Velocity) {
                    if (settings.unit == Quantity.Acceleration) {
                        settings.samples = SpectrumIntegrator.frequencyIntegrate(settings.samples, ScaleCalculator.computeScaleFactor(settings), low);
                        settings.unit = Quantity.Velocity;
                    } else if (settings.unit == Quantity.Displacement) {
                        settings.samples = SpectrumIntegrator.frequencyDifferentiate(settings.samples, ScaleCalculator.computeScaleFactor(settings), high);
                        settings.unit = Quantity.Velocity;
                    }
                }
            } else {
                if (settings.unit != Quantity.Velocity) {
                    if (settings.unit == Quantity.Acceleration) {
                        FftUtils.integrate(settings, 10, order, low);

                        // In the WMV variant the integrated signal is low-passed at
                        // resolution/2.56. For example, 25600 gives a 10000 Hz cutoff.
                        if (MyApp.getVariant() == MyApp.AppVariant.WMV) {
                            FilterCoefficients coeffs = new FilterCoefficients();
                            FilterState bank = new FilterState();
                            coeffs = designFilter((int) settings.resolution, (int) (settings.resolution / 2.56), 0.707);
                            bank.x2 = 0;
                            bank.x1 = 0;
                            bank.y2 = 0;
                            bank.y1 = 0;

                            for (int i = 0; i < settings.samples.length; i++) {
                                bank = applyFilterSample(settings.samples[i], coeffs, bank);
                                settings.samples[i] = bank.y1;
                            }
                        }
                    } else {
                        if (settings.unit == Quantity.Displacement) {
                            settings.samples = SpectrumIntegrator.timeDifferentiate(settings.samples, ScaleCalculator.computeScaleFactor(settings), high);
                            settings.unit = Quantity.Velocity;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception, checked or unchecked, becomes a generic failure. Samples may already
            // be partly changed.
            lastError = "Maths Error";
        }

        return lastError.equals("");
    }

    /**
     * Performs integration to the settings using displacement as a base.
     * @param settings current analysis settings to process
     * @return boolean indication of whether the integration is successful
     */
    public static boolean integrateToDisplacement(AnalysisSettings settings, double low, double high) {
        lastError = "";
        try {

            if (settings.waveform == Domain.FFT) {
                if (settings.unit != Quantity.Displacement) {
                    if (settings.unit == Quantity.Velocity) {
                        settings.samples = SpectrumIntegrator.frequencyIntegrate(settings.samples, ScaleCalculator.computeScaleFactor(settings), high);
                        settings.unit = Quantity.Displacement;
                    } else if (settings.unit == Quantity.Acceleration) {
                        // Double integration: first with low, then with high, each dividing by 2πf
                        // per bin.
                        settings.samples = SpectrumIntegrator.frequencyIntegrate(settings.samples, ScaleCalculator.computeScaleFactor(settings), low);
                        settings.samples = SpectrumIntegrator.frequencyIntegrate(settings.samples, ScaleCalculator.computeScaleFactor(settings), high);
                        settings.unit = Quantity.Displacement;
                    }
                }
            } else {
                if (settings.unit != Quantity.Displacement) {
                    if (settings.unit == Quantity.Velocity) {
                        FftUtils.integrate(settings, 10, 1, high);

                    } else if (settings.unit == Quantity.Acceleration) {
                        // Second-order integration with the cutoff taken from the high-pass
                        // setting index.
                        FftUtils.integrate(settings, CutoffLevel.cutoffFor(SettingsState.highPassIndex), 2, low * high);
                        if (MyApp.getVariant() == MyApp.AppVariant.WMV) {
                            FilterCoefficients coeffs = new FilterCoefficients();
                            FilterState bank = new FilterState();
                            coeffs = designFilter((int) settings.resolution, (int) (settings.resolution / 2.56), 0.707);
                            bank.x2 = 0;
                            bank.x1 = 0;
                            bank.y2 = 0;
                            bank.y1 = 0;

                            for (int i = 0; i < settings.samples.length; i++) {
                                bank = applyFilterSample(settings.samples[i], coeffs, bank);
                                settings.samples[i] = bank.y1;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            lastError = "Maths Error";
        }

        return lastError.equals("");
    }
}
