/*
 * Window types by position; fromIndex throws for indexes outside 0 to 2.
 */
package uk.co.syvemex.CardVibroBase.device;

public final class WindowFunctions
{
    public enum WindowType
    {
        Hanning,
        FlatTop,
        Rectangular;
        public static WindowType fromIndex ( int index )
        {
            return WindowType.values()[index];
        }
    }   
}
