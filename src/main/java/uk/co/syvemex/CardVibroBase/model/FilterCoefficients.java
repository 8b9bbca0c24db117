/*
 * Holds the six coefficients of one biquad filter stage as package-private fields that other
 * classes in the package read and set directly.
 */
package uk.co.syvemex.CardVibroBase.model;

class FilterCoefficients
{
	FilterCoefficients()
	{
	}

	/**
	 * Biquad filter coefficients, numerator b0..b2 and denominator a0..a2; all zero until set.
	 */
	double b0 = 0.00f;
	double b1 = 0.00f;
	double b2 = 0.00f;
	double a0 = 0.00f;
	double a1 = 0.00f;
	double a2 = 0.00f;
}
