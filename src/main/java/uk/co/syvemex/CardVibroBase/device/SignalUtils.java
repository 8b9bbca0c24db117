/*
 * Static helpers for sample arrays and ASCII command packets: peak magnitude and its index, RMS,
 * byte copying, comma joining, ASCII encoding and a one-digit checksum.
 */
package uk.co.syvemex.CardVibroBase.device;

import android.util.Log;

public final class SignalUtils
{
    /**
     * Returns the largest absolute value, or 0 for an empty array.
     */
    public static double peak ( double data[] )
    {
        double peak = 0.0;
        for (double sample : data)
        {
            double sampleMag = Math.abs(sample);
            if (sampleMag > peak)
                peak = sampleMag;
        }
        return peak;
    }
    
    /**
     * Returns len so callers can advance a write position; indexes past either array throw
     * ArrayIndexOutOfBoundsException.
     */
    public static int copyBytes ( byte[] dst, int index, byte[] src, int offset, int len )
    {
        for (int i = 0; i < len; i++ )
        {
            dst[index+i] = src[offset+i];
        }
        return len;
    }
    
    public static String join ( String[] specs )
    {
        String result = "";
        for ( String spec : specs )
        {
            // A comma is added only once result is non-empty, so {"", "b"} gives "b".
            result += (result.equals("") ? "" : ",") + spec;
        }
        return result;
    }
    
    public static byte[] toAscii ( String command )
    {
        byte[] rawBuf = null;
        try
        {
            // On an encoding failure the exception is logged and null is returned.
            rawBuf = command.getBytes( "US-ASCII" );
        }
        catch (Exception ex)
        {
            Log.d("test", ex.getMessage());
        }
        return rawBuf;
    }
	
    public static String checksum ( String packet )
    {
        char[] buffer = packet.toCharArray();
        int sum = 0;
        for (int i = 0; i < buffer.length; i++)
        {
            sum += buffer[i];
        }
	
        // Only the low four bits of the character sum are kept, as one hex digit: "AB" sums to
        // 65+66=131, and 131 & 0xF is 3, giving "3".
        char hc = (char)(sum & 0xF);
        if ( hc <= 9 )
            hc = (char)('0' + hc);
        else
            hc = (char)('A' + hc - 10);
        return String.valueOf(hc);
    }
	
    public static double rms ( double[] samples )
    {
        double rms = 0.0;
        for ( double sample : samples )
        {
            rms += sample * sample;
        }
        // An empty array gives 0.0/0.0, so the result is NaN.
        rms /= (double)samples.length;
        return Math.sqrt(rms);
    }

    public static int peakIndex ( double[] data )
    {
        double peak = 0.0;
        int peakIndex = 0;
        // The search starts at index 10, so the first ten entries never count; with 10 or fewer
        // entries, or all later values 0, the result is 0.
        for (int index = 10; index < data.length; index++)
        {
            double sample = data[index];
            double sampleMag = Math.abs(sample);
            if (sampleMag > peak)
            {
                peak = sampleMag;
                peakIndex = index;
            }
        }
        return peakIndex;
    }
}
