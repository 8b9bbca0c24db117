/*
 * Scale factor from AnalysisSettings: 1/resolution for time waveforms, otherwise resolution over
 * twice the sample count, else 1.
 */
package uk.co.syvemex.CardVibroBase.model;

import uk.co.syvemex.CardVibroBase.model.types.Domain;

public class ScaleCalculator {

	public static double computeScaleFactor(AnalysisSettings s) {

		if ((s.resolution > 0) && (s.samples.length > 1)) {
			if (s.waveform == Domain.TimeWaveform) {
				return 1 / s.resolution;
			}
			return s.resolution / (s.samples.length * 2);

		}
		return 1;

	}
}
