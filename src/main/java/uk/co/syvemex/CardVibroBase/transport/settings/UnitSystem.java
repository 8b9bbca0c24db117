/*
 * Unit systems with labels Metric, English, m/s^2 and g; labelOf returns an empty string only for
 * a constant without a case.
 */
package uk.co.syvemex.CardVibroBase.transport.settings;

public enum UnitSystem
{
    Metric,
    English,
    ms2,
    g;
    
    public String label()
	{
		return String.valueOf( labelOf(this) );
	}
	public static String labelOf ( UnitSystem unit )
	{
		String label = "";
		switch (unit)
		{
		case Metric:
			label = "Metric";
			break;
		case English:
			label = "English";
			break;
	    case ms2:
	    	label = "m/s^2";
	    	break;
	    case g:
	    	label = "g";
	    	break;
		default:
			break;
		}
		return label;    
	}
}
