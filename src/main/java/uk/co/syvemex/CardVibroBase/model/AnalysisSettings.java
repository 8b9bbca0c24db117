/*
 * Mutable holder of a sample array and its analysis options, read by ScaleCalculator; it defaults
 * to an empty array, time waveform, acceleration and normal scale, with resolution and offset at
 * 0.
 */
package uk.co.syvemex.CardVibroBase.model;

import uk.co.syvemex.CardVibroBase.model.types.DetectionMode;
import uk.co.syvemex.CardVibroBase.model.types.Domain;
import uk.co.syvemex.CardVibroBase.model.types.Quantity;
import uk.co.syvemex.CardVibroBase.model.types.Scale;

public class AnalysisSettings {
	public double[] samples = {};
	public Domain waveform = Domain.TimeWaveform;
	public double resolution;
	public DetectionMode detectionMode = DetectionMode.Normal;
	public double offset;
	public Quantity unit = Quantity.Acceleration;
	public Scale displayMode = Scale.Normal;
}
