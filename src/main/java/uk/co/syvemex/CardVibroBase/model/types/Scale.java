/*
 * Choice of Normal or dB scale, with ordinals 0 and 1.
 */
package uk.co.syvemex.CardVibroBase.model.types;

public enum Scale
{
    Normal, dB
}
