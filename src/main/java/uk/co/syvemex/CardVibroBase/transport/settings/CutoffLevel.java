/*
 * Filter cutoff levels with their numeric values and labels.
 */
package uk.co.syvemex.CardVibroBase.transport.settings;

import uk.co.syvemex.CardVibroBase.MyApp;

public enum CutoffLevel
{
	High,
	Middle,
	Low;
	public int index()
	{
		return ordinal();
	}
	/**
	 * Maps an ordinal to a value: 1 gives 20, 2 gives 10, and 0 or any other level gives 30.
	 */
	public static int cutoffFor ( int level )
	{
		int value;
		switch (level)
		{
		    case 1:
			    value = 20;
			    break;
		    case 2:
			    value = 10;
			    break;
		    default:
		    case 0:
			    value = 30;
			    break;
		}
		return value;
	}
	public String label()
	{
		String label = String.valueOf( cutoffFor(ordinal()) );
		// The Light variant puts the level name before the number, so High shows "(High)30"
		// instead of "30".
		if (MyApp.getVariant() == MyApp.AppVariant.Light)
		{
			switch ( ordinal() )
			{
				case 0:
					label = "(High)30";
					break;
				case 1:
					label = "(Middle)20";
					break;
				case 2:
					label = "(Low)10";
					break;
				default:
					break;
			}
		}
		return label;
	}
}
