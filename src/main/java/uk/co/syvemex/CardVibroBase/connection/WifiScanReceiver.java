/*
 * Forwards Wi-Fi broadcasts to a WifiScanListener: on a scan-results action it reads the latest
 * list from the WifiManager given to the constructor and passes it on, and on a Wi-Fi state change
 * it reports true or false. Any other action is ignored.
 */
package uk.co.syvemex.CardVibroBase.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

import uk.co.syvemex.CardVibroBase.listeners.WifiScanListener;

public class WifiScanReceiver extends BroadcastReceiver {
    WifiScanListener listener;
    WifiManager wifiManager;

    public WifiScanReceiver(WifiScanListener listener, WifiManager manager) {
        super();
        this.listener = listener;
        wifiManager = manager;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            // The intent carries no list itself, so the results are fetched from the manager when
            // the broadcast is handled.
            List<ScanResult> results = wifiManager.getScanResults();
            listener.onScanResults(results);
            Log.d("WiFiScanReceiver", "onReceive() "+"ScanResults ");
        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // The broadcast carries the new Wi-Fi state; only enabled is reported as connected.
            boolean connected = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED;
            // Enabling, disabling and unknown states all count as not connected, so the listener
            // gets false for them.
            if (connected) {
                listener.onScanStateChanged(true);
                Log.d("WiFiScanReceiver", "onConnection() "+"Connected ");
            } else {
                listener.onScanStateChanged(false);
                Log.d("WiFiScanReceiver", "onConnection() "+"DisConnected ");
            }
        }
    }
}
