/*
 * Keeps one eagerly created, process-wide sample array that getInstance hands out by reference.
 */
package uk.co.syvemex.CardVibroBase.settings;

/**
 * A sample holding singleton
 */
public class SampleHolder
{
    private static SampleHolder instance = new SampleHolder();

    private double[] samples = {};

    private SampleHolder() {}

    public static SampleHolder getInstance() {
        return instance;
    }

    public void setSamples(double[] samples) {
        // Null becomes an empty array, so getSamples never returns null; a non-null array is
        // stored as is, without copying.
        this.samples = samples != null ? samples : new double[0];
    }

    public double[] getSamples() { return samples; }
}
