/*
 * Amplitude measures with display labels; labels() keeps declaration order, so a list position
 * equals the ordinal, and peak shows as "Peak".
 */
package uk.co.syvemex.CardVibroBase.transport.settings;

public enum AmplitudeMeasure
{
	rms,
	peak,
	CF;
	public static String labelOf ( AmplitudeMeasure type )
	{
		String label = "";
		switch (type)
		{
			case rms:
				label = "rms";
				break;
			case peak:
				label = "Peak";
				break;
			case CF:
				label = "CF";
				break;
		}
		return label;
	}
	public static String[] labels()
	{		
		String[] measure = new String[AmplitudeMeasure.values().length];
		int i = 0;
		for ( AmplitudeMeasure view : AmplitudeMeasure.values() )
		{
			measure[i] = view.label();
			i++;
		}
		return measure;
	}
	public String label()
	{
		return String.valueOf( labelOf(this) );
	}
}
