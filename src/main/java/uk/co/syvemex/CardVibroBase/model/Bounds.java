/*
 * Mutable pair of public lower and upper doubles that start at 0.0; their order is not enforced.
 */
package uk.co.syvemex.CardVibroBase.model;

public class Bounds
{
	public Bounds()
	{
	}

	public double lower;
	public double upper;
}
