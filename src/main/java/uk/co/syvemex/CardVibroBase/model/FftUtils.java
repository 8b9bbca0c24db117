package uk.co.syvemex.CardVibroBase.model;

import uk.co.syvemex.CardVibroBase.device.WindowFunctions;
import uk.co.syvemex.CardVibroBase.model.types.Domain;
import uk.co.syvemex.CardVibroBase.model.types.Quantity;

/**
 * Small functions for doing FFTs.
 */
public class FftUtils {

  public static double getWindowFactor(WindowFunctions.WindowType windowType) {
    switch (windowType) {
      case Rectangular:
        return 1.0;
      case FlatTop:
        return (0.22);
      case Hanning:
      default:
        return 0.5;
    }
  }

  public static double windowValue(final WindowFunctions.WindowType type, final int element,
      final int windowLength) {
    switch (type) {
      case Rectangular:
        return 1.0f;
      case Hanning:
        return 0.5f - 0.5f * Math.cos(2.0 * Math.PI * element / windowLength);
      case FlatTop:
        // The division by 0.22 matches the FlatTop factor in getWindowFactor.
        return (0.21557895f - 0.41663158f * Math.cos(2.0 * Math.PI * element / windowLength) + 0.27726316f * Math.cos(4.0 * Math.PI * element / windowLength) - 0.083578944f
            * Math.cos(6.0 * Math.PI * element / windowLength) + 0.006947368f * Math
            .cos(8.0 * Math.PI * element / windowLength)) / 0.22f;
      // Unlisted window types give zero, blanking the data.
      default:
        return 0.0f;
    }
  }

  /**
   * Integrates the time waveform in the frequency domain, order times, and updates the unit.
   */
  public static void integrate(AnalysisSettings analysisSettings,
                               final double minimumFrequency,
                               final int order,
                               final double outputMultiplier) {
    // Any other domain leaves the settings untouched.
    if (analysisSettings.waveform != Domain.TimeWaveform) {
      return;
    }

    final double resolution = analysisSettings.resolution / analysisSettings.samples.length;
    // Rounds to the nearest bin, e.g. 10 Hz at 0.5 Hz per bin clears 20 bins.
    final int lowBinsToClear = (int) ((minimumFrequency / resolution) + 0.5);
    double[] fftData = computeSpectrum(analysisSettings.samples,
        0,
        analysisSettings.samples.length,
        WindowFunctions.WindowType.Rectangular);
    fftData = clearLowBins(fftData, lowBinsToClear);
    fftData = divideByFrequencyPower(fftData, resolution, order);
    fftData = fft(fftData);
    // The forward and inverse passes together scale the data by the sample count, so 1024 samples
    // divide the result by 1024.
    final double multiplier = outputMultiplier / analysisSettings.samples.length;
    fftData = scale(fftData, multiplier);
    analysisSettings.samples = sumComplexParts(fftData);
    //If acceleration:
    if (analysisSettings.unit == Quantity.Acceleration) {
      if (order == 1) {
        analysisSettings.unit = Quantity.Velocity;
      } else if (order == 2) {
        analysisSettings.unit = Quantity.Displacement;
      }
    } else if (analysisSettings.unit == Quantity.Velocity) {
      if (order == 1) {
        analysisSettings.unit = Quantity.Displacement;
      }
    }

  }

  /**
   * Swap data in array at index a and index b.
   */
  public static void swap(double[] input, int a, int b) {
    double temp = input[b];
    input[b] = input[a];
    input[a] = temp;
  }

  public static double[] sumComplexParts(final double[] input) {
    final double[] output = new double[input.length / 2];
    for (int i = 0; i < output.length; i++) {
      output[i] = input[2 * i] + input[2 * i + 1];
    }
    return output;
  }

  public static double[] scale(final double[] input, final double value) {
    for (int i = 0; i < input.length; i++) {
      input[i] *= value;
    }
    return input;
  }

  /**
   * Divides bin i and its mirror by (2*pi*i*resolution)^order, e.g. resolution 0.5, i 4 and order
   * 2 give a divisor of about 157.9. DC is zeroed because its frequency would be zero.
   */
  public static double[] divideByFrequencyPower(final double[] fftData, final double resolution, final int order) {
    fftData[1] = 0.0;
    fftData[0] = 0.0;
    for (int i = 1; i <= fftData.length / 4; i++) {
      double frequency = i * resolution * 2.0 * Math.PI;
      for (int j = 1; j < order; j++) {
        frequency *= (i * resolution * 2.0 * Math.PI);
      }
      double outputReal = fftData[2 * i] / frequency;
      double outputIm = fftData[2 * i + 1] / frequency;
      // For order 2 the bin is negated; for any other order it is multiplied by the imaginary
      // unit, swapping real and imaginary parts.
      if (order != 2) {
        fftData[2 * i] = -outputIm;
        fftData[2 * i + 1] = outputReal;
      } else {
        fftData[2 * i] = -outputReal;
        fftData[2 * i + 1] = -outputIm;
      }
      // The last bin handled, at length/4, has no separate mirror, so only lower bins update their
      // mirrored partner.
      if (i < fftData.length / 4) {
        outputReal = fftData[fftData.length - 2 * i] / frequency;
        outputIm = fftData[fftData.length - 2 * i + 1] / frequency;
        if (order != 2) {
          fftData[fftData.length - 2 * i] = -outputIm;
          fftData[fftData.length - 2 * i + 1] = outputReal;
        } else {
          fftData[fftData.length - 2 * i] = -outputReal;
          fftData[fftData.length - 2 * i + 1] = -outputIm;
        }
      }
    }
    return fftData;
  }

  public static double[] clearLowBins(final double[] fftData, final int lowBinsToClear) {
    fftData[1] = 0.0;
    fftData[0] = 0.0;
    // Bin 0 is always cleared, even when lowBinsToClear is 0 or 1; each cleared bin also clears
    // its mirror counted from the end of the array.
    for (int i = 1; i < lowBinsToClear; i++) {
      fftData[2 * i + 1] = 0.0;
      fftData[2 * i] = 0.0;
      fftData[fftData.length - 2 * i] = 0.0;
      fftData[fftData.length - 2 * i + 1] = 0.0;
    }
    return fftData;
  }

  /**
   * Function to compute the spectrum from samples using FFT.
   * @param samples the samples as a double array
   * @param start start index into the array
   * @param num number of samples to use
   * @param windowType the window to apply
   * @return an array of real and imaginary parts
   */
  public static double[] computeSpectrum(final double[] samples, final int start, final int num,
      final WindowFunctions.WindowType windowType) {
    return inverseFft(applyWindow(samples, start, num, windowType));
  }

  /**
   * Function to compute the power spectrum from the window.
   *
   * @param power           accumulator the power values are added to
   * @param complexSpectrum complex spectrum as a double array
   * @param binWidth        Frequency step in half frequency range
   * @return power array
   */
  public static double[] accumulatePowerSpectrum(final double[] power, final double[] complexSpectrum,
      final double binWidth) {
    // Equals 2 / (N^2 * binWidth^2) with N complex points, e.g. 1024 points at binWidth 1 give
    // 2/1048576. Results add to power, so the caller clears it between runs.
    final double factor = (2.0 / (complexSpectrum.length / 2.0
        * complexSpectrum.length / 2.0 * binWidth * binWidth));
    for (int i = 0; i < power.length; i++) {
      final double bin = complexSpectrum[2 * i] * complexSpectrum[2 * i]
          + complexSpectrum[2 * i + 1] * complexSpectrum[2 * i + 1];
      power[i] += bin * factor;
    }
    return power;
  }

  /**
   * Build the amplitude spectrum from the power spectrum.
   *
   * @param averageNumber number of samples that spectral values were accumulated
   * @return amplitude spectrum values as double array
   */
  public static double[] amplitudeSpectrum(final double[] amplitudeSpectrum,
      final double[] powerSpectrum, final int averageNumber) {
    for (int i = 0; i < amplitudeSpectrum.length; i++) {
      // averageNumber of zero gives infinite or NaN values.
      amplitudeSpectrum[i] = Math.sqrt(powerSpectrum[i] / averageNumber) * Math.sqrt(2.0);
    }
    return amplitudeSpectrum;

  }

  public static double getWindowGain(final WindowFunctions.WindowType windowFunction) {
    switch (windowFunction) {
      case Hanning:
        return 1.5;
      // 1.5 is the Hann window's noise bandwidth in bins.
      case FlatTop:
        return 3.77;
      default:
        return 1.0;
    }

  }

  /**
   * public function to directly calculate the FFT.
   * This is the opposite sign to the inverse, so ends up with the correct sign for a standard FFT.
   * @param data data points to do fft on.
   * @return double[] of the results of the FFT.
   */
  public static double[] fft(final double[] data) {

    return transform(data, -1);
  }

  /**
   * Function that hosts the fft/inverse fft.
   *
   * @param data interleaved real and imaginary values, transformed in place
   * @param isign : +/-1 to indicate if this is the forward or reverse of the transform.
   * @return the transformed data.
   */
  public static double[] transform(final double[] data, final int isign) {
    int m;
    final int length = data.length;
    // Rounds an odd array length down to even, so a trailing unpaired value is ignored.
    final int n = (length / 2) << 1;
    int j = 1 - 1;
    int i = 1 - 1;
    // Bit-reversal reordering
    for (i = 0; i < n / 2; i += 2) {
      if (j > i) {
        swap(data, j, i);
        swap(data, j + 1, i + 1);
        if (j / 2 < n / 4) {
          swap(data, n - (i + 2), n - (j + 2));
          swap(data, n - (i + 2) + 1, n - (j + 2) + 1);
        }
      }
      m = n >> 1;
      while (m >= 2 && j >= m) {
        j -= m;
        m >>= 1;
      }
      j += m;
    }
    int mmax = 1;
    int istep = 0;
    // Butterfly passes
    while (n > mmax) {
      istep = mmax << 1;
      // Twiddle factors advance by a recurrence instead of calling sin and cos at every step: wpr
      // is cos(theta) - 1 and wpi is sin(theta), so each update rotates (wr, wi) by theta.
      final double theta = isign * (6.283185307179586 / mmax);
      final double wtemp = Math.sin(0.5 * theta);
      final double wpr = -2.0 * wtemp * wtemp;
      final double wpi = Math.sin(theta);
      double wi = 0.0;
      double wr = 1.0;
      for (m = 1; m < mmax; m += 2) {
        for (i = m; i <= n; i += istep) {
          j = i + mmax;
          final double tempr = wr * data[j - 1] - wi * data[j];
          final double tempi = wr * data[j] + wi * data[j - 1];

          data[j - 1] = data[i - 1] - tempr;
          data[j] = data[i] - tempi;
          data[i - 1] += tempr;
          data[i] += tempi;
        }
        final double wtemp2 = wr;
        wr = wr * wpr - wi * wpi + wr;
        wi = wi * wpr + wtemp2 * wpi + wi;
      }
      mmax = istep;
    }
    return data;
  }

  /**
   * Apply a window function before FFT.
   *
   * @return interleaved real and imaginary values of the windowed samples
   */
  public static double[] applyWindow(final double[] data,
                                     final int istart,
                                     final int num,
                                     final WindowFunctions.WindowType windowType) {
    final double[] returnValue = new double[2 * num];
    for (int i = 0; i < num; i++) {
      // Requires istart + num to be within data; imaginary parts start at zero.
      returnValue[2 * i] = data[istart + i] * windowValue(windowType, i, num);
      returnValue[2 * i + 1] = 0.0;
    }
    return returnValue;
  }

  public static double[] inverseFft(final double[] data) {

    return transform(data, 1);
  }

}
