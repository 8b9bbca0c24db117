/*
 * Display units whose labels match their constant names: A, V, D and E1 to E4.
 */
package uk.co.syvemex.CardVibroBase.transport.settings;

public enum DisplayUnit
{
	A,
	V,
	D,
	E1,
	E2,
	E3,
	E4;

	public String label()
	{
		return String.valueOf( labelOf(this) );
	}
	/**
	 * An empty label results only for a constant without a case; a null unit throws
	 * NullPointerException when the switch reads its ordinal.
	 */
	public static String labelOf ( DisplayUnit unit )
	{
		String label = "";
		switch (unit)
		{
		    case A:
			    label = "A";
			    break;
		    case V:
			    label = "V";
			    break;
		    case D:
			    label = "D";
			    break;
		    case E1:
			    label = "E1";
			    break;
		    case E2:
			    label = "E2";
			    break;
		    case E3:
			    label = "E3";
			    break;
		    case E4:
			    label = "E4";
			    break;
		    default:
		    	break;
		}
		return label;
	}
}
