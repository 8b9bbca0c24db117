/*
 * Decimates sample arrays by an integer factor with Hamming-windowed sinc low-pass filters in up
 * to two cascaded stages. configure, run by the constructor, picks the stages: factors above
 * maxDecimation run 20 first and then factor/20, factors 2 to 20 run one stage, and 1 or less run
 * none. Tap counts come from tapCounts at the index findTableIndex gives. process then passes
 * samples through each enabled stage in order and can trim the result, while calcSampleCount
 * repeats the split statically to size the input for a wanted output length.
 */
package uk.co.syvemex.CardVibroBase.model;

import java.util.ArrayList;

public class FilterDesign {
	public final double[] process(double samples[], int outputLength) {
		if (firstStageEnabled) {
			samples = filterAndDecimate(samples, firstStageTaps,
					firstStageLength);
		}
		if (secondStageEnabled) {
			samples = filterAndDecimate(samples, secondStageTaps,
					secondStageLength);
		}
		// 0 returns every filtered value; otherwise copyFirst throws
		// ArrayIndexOutOfBoundsException if the stages produced fewer than outputLength values.
		if (outputLength != 0) {
			samples = copyFirst(samples, outputLength);
		}
		return samples;
	}

	public final double[] buildLowpass(int decimation, int taps) {
		// Cutoff is 1/decimation of Nyquist, the new Nyquist after decimating; for example,
		// decimation 5 keeps the lowest 0.2 of the band.
		return designFirKernel(taps, 0, 1.0 / decimation);
	}

	public final double[] copyFirst(double samples[], int count) {
		double[] result = new double[count];
		for (int i = 0; i < count; i++) {
			result[i] = samples[i];
		}
		return result;
	}

	public final void configure(int decimation) {
		int max = maxDecimation;
		sizeIndex = findTableIndex(decimation);
		// Example: decimation 100 gives a first stage of 20 with tapCounts[4] = 1001 taps, and a
		// second stage of 100/20 = 5 (integer division) with tapCounts[7] = 501 taps, since
		// findTableIndex(100) is 7.
		if (decimation > max) {
			firstStageLength = max;
			firstStageEnabled = true;
			secondStageLength = decimation / max;
			secondStageEnabled = true;
			firstStageTaps = buildLowpass(firstStageLength,
					tapCounts[findTableIndex(max)]);
			secondStageTaps = buildLowpass(secondStageLength, tapCounts[sizeIndex]);
		} else if (decimation <= 1) {
			// The -1 lengths and any earlier tap arrays are never read while both stages are
			// disabled, so process only trims the input.
			firstStageEnabled = false;
			firstStageLength = -1;
			secondStageEnabled = false;
			secondStageLength = -1;
		} else {
			firstStageLength = decimation;
			firstStageEnabled = true;
			secondStageLength = -1;
			secondStageEnabled = false;
			firstStageTaps = buildLowpass(firstStageLength, tapCounts[sizeIndex]);
			secondStageTaps = null;
		}
	}

	public FilterDesign(int decimation) {
		configure(decimation);
	}

	// Input length needed for the given output length, including the filter taps
	public static int calcSampleCount(int decimation, int inputCount) {
		int firstLength = maxDecimation;
		int sizeIndex = findTableIndex(decimation);
		int firstTaps;
		int secondLength;
		int secondTaps;
		boolean secondStageEnabled;
		if (decimation > firstLength) {
			secondLength = decimation / firstLength;
			firstTaps = tapCounts[findTableIndex(firstLength)];
			secondTaps = tapCounts[sizeIndex];
			secondStageEnabled = true;
		} else if (decimation > 1) {
			firstTaps = tapCounts[sizeIndex];
			firstLength = decimation;
			secondStageEnabled = false;
			secondLength = 0;
			secondTaps = 0;
		} else {
			secondStageEnabled = false;
			secondLength = 0;
			secondTaps = 0;
			firstLength = 1;
			firstTaps = 0;
		}
		// Each stage turns n inputs into floor((n - taps + 1) / factor) outputs, so out*factor +
		// taps inputs give exactly out. Example: decimation 100 with 1000 outputs needs (1000*5 +
		// 501)*20 + 1001 = 111021 inputs; the first stage then yields 5501 and the second 1000.
		return (inputCount * (secondStageEnabled ? secondLength : 1) + (secondStageEnabled ? secondTaps
				: 0))
				* firstLength + firstTaps;
	}

	/**
	 * Returns the first index whose factor is at least decimation, or -1 above 400.
	 */
	public static int findTableIndex(int decimation) {
		for (int i = 0; i < decimationFactors.length; i++) {
			if (decimation <= decimationFactors[i])
				return i;
		}
		return -1;
	}

	// Hamming-windowed sinc FIR kernel (low-pass, high-pass, band-pass or band-stop)
	public static double[] designFirKernel(int taps, double lowCutoff,
			double highCutoff) {
		// An odd length puts one tap at center with equal wings on each side.
		if (taps % 2 == 0)
			taps++;
		int center = (taps - 1) / 2;
		double[] fir = new double[taps];
		// lowCutoff and highCutoff are the lower and upper cut-offs as fractions of Nyquist. Lower 0
		// selects low-pass and upper 1 selects high-pass. Unmatched combinations return null.
		if (lowCutoff == 0 && highCutoff < 1) {
			fir[center] = highCutoff;
			for (int i = 1; i <= center; i++) {
				double w = Math.PI * i;
				fir[center + i] = Math.sin(highCutoff * w) / w;
				fir[center - i] = fir[center + i];
			}
			double W = 2 * Math.PI / (taps - 1);
			double sum = 0;

			for (int i = 0; i < taps; i++) {
				// Hamming window 0.54 - 0.46cos(2πi/(taps-1)); dividing by the tap sum afterwards
				// gives unit gain at DC.
				fir[i] = fir[i] * (0.54 - 0.46 * Math.cos(W * i));
				sum += fir[i];
			}
			for (int i = 0; i < taps; i++) {
				fir[i] /= Math.abs(sum);
			}
			return fir;
		} else if (lowCutoff > 0 && highCutoff == 1) {
			fir[center] = lowCutoff;
			for (int i = 1; i <= center; i++) {
				double w = Math.PI * i;
				fir[center + i] = Math.sin(lowCutoff * w) / w;
				fir[center - i] = fir[center + i];
			}
			double W = 2 * Math.PI / (taps - 1);
			double sum = 0;
			for (int i = 0; i < taps; i++) {
				fir[i] = -fir[i] * (0.54 - 0.46 * Math.cos(W * i));
				if (i % 2 == 0)
					sum += fir[i];
				else
					sum -= fir[i];
			}
			fir[center] += 1;
			sum += 1;
			for (int i = 0; i < taps; i++) {
				fir[i] /= Math.abs(sum);
			}
			return fir;
		} else if (lowCutoff > 0 && highCutoff < 1 && lowCutoff < highCutoff) {
			fir[center] = highCutoff - lowCutoff;
			for (int i = 1; i <= center; i++) {
				double w = Math.PI * i;
				// The two edges form a cosine-modulated low-pass of half the bandwidth, centred
				// between them.
				fir[center + i] = Math.sin(fir[center] / 2 * w)
						* 2 * Math.cos(w * (highCutoff + lowCutoff) / 2) / w;
				fir[center - i] = fir[center + i];
			}
			double W = 2 * Math.PI / (taps - 1);
			double sum = 0;

			for (int i = 0; i < taps; i++) {
				fir[i] = fir[i] * (0.54 - 0.46 * Math.cos(W * i));
				sum += fir[i];
			}
			return fir;
		} else if (lowCutoff > 0 && highCutoff < 1 && lowCutoff > highCutoff) {
			fir[center] = lowCutoff - highCutoff;
			for (int i = 1; i <= center; i++) {
				double w = Math.PI * i;
				fir[center + i] = Math.sin(fir[center] / 2 * w)
						* 2 * Math.cos(w * (highCutoff + lowCutoff) / 2) / w;
				fir[center - i] = fir[center + i];
			}
			double W = 2 * Math.PI / (taps - 1);
			double sum = 0;
			for (int i = 0; i < taps; i++) {
				fir[i] = -fir[i] * (0.54 - 0.46 * Math.cos(W * i));
				sum += fir[i];
			}
			fir[center] += 1;
			sum += 1;
			for (int i = 0; i < taps; i++) {
				fir[i] /= Math.abs(sum);
			}
			return fir;
		} else {
			return null;
		}
	}

	// Convolves the samples through a ring buffer and keeps every decimation-th output
	public static double[] filterAndDecimate(double[] samples,
			double filterTaps[], int decimation) {
		int kernelSize = filterTaps.length;
		double[] buffer = new double[kernelSize];
		ArrayList<Double> output = new ArrayList<Double>();
		boolean bufferFull = false;
		int head = 0;
		int tail = 0;
		int index = 0;

		for (int i = 0; i < samples.length; i++) {
			// No output is made until kernelSize samples have arrived. After that, every
			// decimation-th sample yields the taps' dot product with the buffer, read from its
			// oldest entry at head. For example, 10 samples, 3 taps and decimation 2 give outputs
			// at zero-based inputs 3, 5, 7 and 9, so 4 values.
			buffer[head++] = samples[i];
			if (head == kernelSize) {
				head = 0;
				bufferFull = true;
			}
			if (!bufferFull) {
				continue;
			}
			index++;
			if (index == decimation) {
				double sum = 0;
				tail = head;
				for (int j = 0; j < kernelSize; j++) {
					if (tail == kernelSize) {
						tail = 0;
					}
					sum += filterTaps[j] * buffer[tail++];
				}
				index = 0;
				output.add(sum);
			}
		}
		double[] result = new double[output.size()];
		for (int i = 0; i < output.size(); i++) {
			result[i] = output.get(i);
		}
		return result;
	}

	/**
	 * Shared by all instances and by calcSampleCount; factors above it are split into two stages.
	 */
	private static int maxDecimation = 20;

	private boolean firstStageEnabled = false;

	private double[] firstStageTaps;

	private int firstStageLength = 0;

	private boolean secondStageEnabled = false;

	private double[] secondStageTaps;

	private int secondStageLength = 0;

	private int sizeIndex;

	/**
	 * Upper bounds searched by findTableIndex, whose index also selects the entry in tapCounts.
	 */
	private static int[] decimationFactors = { 1, 2, 5, 10, 20, 40, 80, 200,
			400 };

	private static int[] tapCounts = { 0, 201, 301, 501, 1001, 201, 301, 501,
			1001, 2001 };
}
