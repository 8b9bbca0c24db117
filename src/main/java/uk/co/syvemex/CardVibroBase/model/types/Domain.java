/*
 * Two domains, time waveform or FFT, with ordinals 0 and 1.
 */
package uk.co.syvemex.CardVibroBase.model.types;

public enum Domain
{
    TimeWaveform,
    FFT
}
