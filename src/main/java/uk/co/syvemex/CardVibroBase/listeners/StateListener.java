/*
 * Receives each poll tick's reported state with its snapshot, and supplies the Config that
 * startReceiving reads when acquisition begins.
 */
package uk.co.syvemex.CardVibroBase.listeners;

import uk.co.syvemex.CardVibroBase.device.Config;
import uk.co.syvemex.CardVibroBase.device.Measurement;
import uk.co.syvemex.CardVibroBase.transport.settings.ConnectionState;

public interface StateListener
{
    void onStateChanged(ConnectionState state, Measurement measurement);
	Config getConfig();
}
