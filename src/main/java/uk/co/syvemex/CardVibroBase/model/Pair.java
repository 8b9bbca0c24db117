/*
 * Mutable pair of int fields, both starting at zero.
 */
package uk.co.syvemex.CardVibroBase.model;

public class Pair
{
	public int first = 0;
	public int second = 0;
}
