/*
 * Three detection modes, with ordinals 0 to 2 in declared order.
 */
package uk.co.syvemex.CardVibroBase.model.types;

public enum DetectionMode
{
    Normal, Enveloped, HF
}
