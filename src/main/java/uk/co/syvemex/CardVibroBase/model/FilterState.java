/*
 * Keeps the delay memory of one biquad stage, the two previous inputs and outputs, for code in the
 * model package to update after each sample.
 */
package uk.co.syvemex.CardVibroBase.model;

class FilterState
{
	FilterState()
	{
	}

	/**
	 * The two last inputs (x1, x2) and outputs (y1, y2) of a biquad start at zero; the class is
	 * package-private.
	 */
	double x1 = 0.00f;
	double x2 = 0.00f;
	double y1 = 0.00f;
	double y2 = 0.00f;
}
