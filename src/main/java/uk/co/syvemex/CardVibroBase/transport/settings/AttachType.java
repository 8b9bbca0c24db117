/*
 * Sensor mounting directions whose labels are read from the app's string resources on each call,
 * so they follow the current locale.
 */
package uk.co.syvemex.CardVibroBase.transport.settings;

import uk.co.syvemex.CardVibroBase.R;
import uk.co.syvemex.CardVibroBase.MyApp;

public enum AttachType
{
	Vertical,
	Horizontal,
	Axial;
	/**
	 * index and fromIndex convert to and from ordinal positions, and fromIndex throws outside 0 to
	 * 2.
	 */
	public int index()
	{
		return ordinal();
	}
	public static AttachType fromIndex (int index)
	{
		return AttachType.values()[index];
	}
	public static String[] labels()
	{		
		String[] sensorType = new String[AttachType.values().length];
		int i = 0;
		for ( AttachType attach : AttachType.values() )
		{
			sensorType[i] = attach.label();
			i++;
			if (i >= sensorType.length)
				break;
		}
		return sensorType;
	}
	
	public String label()
	{
		String label = "";
		switch (this)
		{
			case Vertical:
				// Each label needs MyApp's application context when it is asked for.
				label = MyApp.getAppContext().getString( R.string.AttachTypeVertical );
				break;
			case Horizontal:
				label = MyApp.getAppContext().getString( R.string.AttachTypeHorizontal );
				break;
			case Axial:
				label = MyApp.getAppContext().getString( R.string.AttachTypeAxial );
				break;
			default:
				break;
    	}
	    return label;
	}
}
