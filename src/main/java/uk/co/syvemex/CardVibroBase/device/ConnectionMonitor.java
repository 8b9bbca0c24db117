/*
 * Runs a repeating connection check for the vibration reader on a background Timer as a small
 * state machine: state 0 connects, state 1 sends the channel and power settings, and later states
 * watch the Wi-Fi IP address on each tick. pollTask runs on the timer thread, but listener
 * callbacks are posted through a Handler so they run on the thread that built this object. Each
 * path that ends polling calls stop, which cancels the timer and resets state to 0, so a later
 * start begins again by connecting. setListener must be called before start, because each of those
 * paths calls the listener.
 */
package uk.co.syvemex.CardVibroBase.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.syvemex.CardVibroBase.MyApp;
import uk.co.syvemex.CardVibroBase.listeners.ControlListener;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;

public class ConnectionMonitor
{
    private Timer timer = null;
    private VibrationReader reader = MyApp.getReader();
    private ControlListener listener = null;
    private WifiManager wifiManager = null;
    private Handler handler = new Handler();

    public int power = 1;
    public int channel = 1;
    
    /**
     * Polling step: 0 means not yet connected, 1 means connected but settings not yet sent, and 2
     * or more counts Wi-Fi monitoring ticks.
     */
    int state = 0;

    private Runnable pollTask = new Runnable()
    {
        @Override
        public void run () 
        {
            try
            {
        	if (state == 0)
	    	{
	    	    // A failed connect stops polling and reports onReset.
	    	    if (!reader.connect(SettingsState.useUsb, "" ))
		    	{
	    	    	stop();
                    handler.post( new Runnable() 
                    {
                        @Override
                        public void run () 
                        {
                            listener.onReset();
                        }
                    });
                    return;
		    	}
	    	    else
	    	    	state = 1;	    	    
	    	}
        	else if (state == 1)
        	{
        	    reader.sendWindow( channel, power );
        	    state = 2;
        	}
            else
            {
        	    // An IP address of 0 is taken as the Wi-Fi link having dropped, so the reader is
        	    // disconnected and onStart is reported.
        	    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        	    int ipInfo = wifiInfo.getIpAddress();
        	    if (ipInfo == 0)
        	    {
        		    reader.disconnect();
        		    stop();
                    handler.post( new Runnable() 
                    {
                        @Override
                        public void run () 
                        {
                            listener.onStart();
                        }
                    });
                    return;
        	    }
        	    state++;
        	    // Reaching 60 throws on purpose so the catch reports onStop and stops polling;
        	    // counting up from 2, that happens after 58 monitoring ticks.
        	    if (state == 60)
        	    {
        	    	throw new Exception();
        	    }
            }
            }
            catch(Exception ex)
            {
        	    handler.post( new Runnable() 
                {
        	        @Override
                    public void run () 
                    {
                		listener.onStop();
                    }
                });
        	    stop();
            }
        }
    };

    public void stop()
    {
        if (timer != null)
            timer.cancel();
        timer = null;
        state = 0;
    }

    public void start ( final int interval )
    {
        wifiManager = (WifiManager)MyApp.getAppContext().getSystemService(Context.WIFI_SERVICE);
	
        // The Wi-Fi manager is fetched on every call, but no timer starts when the pickup name is
        // UsbVib.
        if (!SettingsState.pickupName.equals("UsbVib"))
        {
            // A start while a timer already exists is ignored, so only one timer polls; the first
            // tick runs at once because the delay is 0.
            if (timer == null)
            {
                timer = new Timer();
                timer.schedule( new TimerTask() {
                    public void run() 
                    {
                        pollTask.run();
                    }
                }, 0, interval );
            }
        }
    }

    public void setListener ( ControlListener listener )
    {
        this.listener = listener;
    }
}
