/*
 * Gain settings: Auto, then fixed multipliers from 1 to 200.
 */
package uk.co.syvemex.CardVibroBase.transport.settings;

public enum GainRange
{
	Auto,
	G1,
	G2,
	G5,
	G10,
	G20,
	G50,
	G100,
	G200;
	
	/**
	 * Throws ArrayIndexOutOfBoundsException for choices outside 0 to 8.
	 */
	public static GainRange fromIndex (int choice)
	{
		return GainRange.values()[choice];
	}
	public static String[] labels()
	{
        
		String[] gain = new String[GainRange.values().length];
		int i = 0;
		for ( GainRange view : GainRange.values() )
			gain[i++] = view.label();
		return gain;
	}
	/**
	 * Labels are chosen by ordinal, so G1 to G200 show as X1 to X200; reordering the constants
	 * would change their labels.
	 */
	public String label()
	{
		String label = "";
		
		switch ( ordinal() )
		{
			case 0:
				label = "Auto";
				break;
			case 1:
				label = "X1";
				break;
			case 2:
				label = "X2";
				break;
			case 3:
				label = "X5";
				break;
			case 4:
				label = "X10";
				break;
			case 5:
				label = "X20";
				break;
			case 6:
				label = "X50";
				break;
			case 7:
				label = "X100";
				break;
			case 8:
				label = "X200";
				break;
			default:
				break;
		}
		return label;
	}
}
