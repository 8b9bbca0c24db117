/*
 * Declares start, stop and reset callbacks with no arguments or results.
 */
package uk.co.syvemex.CardVibroBase.listeners;

public interface ControlListener
{
	void onStart();
	void onStop();
	void onReset();
}
