/*
 * Measured quantity; None comes first, so it has ordinal 0.
 */
package uk.co.syvemex.CardVibroBase.model.types;

public enum Quantity
{
    None, Acceleration, Velocity, Displacement
}
