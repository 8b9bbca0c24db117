/*
 * Sample rates from 30000 Hz down to 100 Hz; each label is the frequency in hertz as text, so
 * Hz_5000 is labelled "5000".
 */
package uk.co.syvemex.CardVibroBase.transport.settings;

public enum SampleRate
{
	Hz_30000,
	Hz_20000,
	Hz_15000,
	Hz_10000,
	Hz_5000,
	Hz_2000,
	Hz_1000,
	Hz_500,
	Hz_250,
	Hz_100;
	public int index()
	{
		return ordinal();
	}
	/**
	 * Index 9 (Hz_100) and any unknown index both keep the starting value of 100.
	 */
	public static int frequencyFor ( int freqIndex )
	{
		int frequency = 100;
		switch ( freqIndex )
		{
		    case 0:
		    	frequency = 30000;
		    	break;
		    case 1:
		    	frequency = 20000;
		    	break;
		    case 2:
		    	frequency = 15000;
		    	break;
		    case 3:
		    	frequency = 10000;
		    	break;
		    case 4:
		    	frequency = 5000;
		    	break;
		    case 5:
		    	frequency = 2000;
		    	break;
		    case 6:
		    	frequency = 1000;
		    	break;
		    case 7:
		    	frequency = 500;
		    	break;
		    case 8:
		    	frequency = 250;
		    	break;
		    default:
		    	break;
		}
		return frequency;
	}
	public String label()
	{		
		return String.valueOf( frequencyFor(ordinal()) );
	}
	public static String[] labels()
	{
		// Labels are listed in ordinal order, so a chosen list position can be passed back to
		// frequencyFor.
		String[] sampleRate = new String[SampleRate.values().length];
		int i = 0;
		
		for ( SampleRate view : SampleRate.values() )
		{
			sampleRate[i] = view.label();
			i++;
		}
		return sampleRate;
	}
}
