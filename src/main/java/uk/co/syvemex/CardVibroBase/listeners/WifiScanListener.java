/*
 * Callbacks for a list of Android Wi-Fi scan results and for changes in whether a scan is running.
 */
package uk.co.syvemex.CardVibroBase.listeners;

import android.net.wifi.ScanResult;

import java.util.EventListener;
import java.util.List;

/**
 * Wifi scan listener.
 */
public interface WifiScanListener extends EventListener {

    public void onScanResults(List<ScanResult> results);

    public void onScanStateChanged(boolean scanning);
}
