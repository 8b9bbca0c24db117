/*
 * Sensor models with display labels and capability checks; fromIndex falls back to VP2012A for any
 * unknown index.
 */
package uk.co.syvemex.CardVibroBase.transport.settings;

import uk.co.syvemex.CardVibroBase.MyApp;

public enum SensorType
{
	VP2012A,
	VP2012PS1,
	ICP;
	public int index()
	{
		return ordinal();
	}
	public static SensorType fromIndex ( int i )
	{
		SensorType type;
	    switch (i)
	    {
	    case 0:
	    	type = VP2012A;
	    	break;
	    case 1:
	    	type = VP2012PS1;
	    	break;
	    case 2:
	    	type = ICP;
	    	break;
	    default:
	    	type = VP2012A;
	    	break;
	    }
	    return type;
	}
	public boolean supportsVibration()
	{
		// ICP is the only model without vibration support.
		return this != ICP;
	}
	public boolean isStandardModel()
	{
		return this == VP2012A;
	}
	public String label()
	{
		return String.valueOf( labelOf(this) );
	}
	public static String labelOf ( SensorType type )
	{
		String label = "";
	    switch (type)
	    {
	    case VP2012A:
	    	label = "VP-2012(A)";
	    	// The Light variant shows VP2012A under a combined model name.
	    	if (MyApp.getVariant() == MyApp.AppVariant.Light)
	    		label = "VM-2012/VP-2012A";
	    	break;
	    case VP2012PS1:
	    	label = "VP-2012PS1";
	    	break;
	    case ICP:
	    	label = "ICP Sensor";
	    	break;
		default:
			break;
	    }
	    return label;
	}
	public static String[] selectableLabels()
	{
		// Only the Air2 variant offers all three sensors; other variants drop the last one, ICP,
		// and the loop breaks once the shorter array is full.
		String[] sensorType = new String[MyApp.getVariant() == MyApp.AppVariant.Air2 ? SensorType.values().length : SensorType.values().length-1];
		int i = 0;
		for ( SensorType view : SensorType.values() )
		{
			sensorType[i] = view.label();
			i++;
			if (i >= sensorType.length)
				break;
		}
		return sensorType;
	}
}
