/*
 * Base for activities that share a header, three footer buttons and a Wi-Fi signal icon; the
 * update methods map Visibility values onto those views, and subclasses supply the click handlers.
 * Each onResume starts a thread that works out a signal level every two seconds from
 * SettingsState, NetworkHelper and WifiManager and posts the icon update through handler. It runs
 * until onPause sets paused or a later resume replaces poller.
 */
package uk.co.syvemex.CardVibroBase;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import uk.co.syvemex.CardVibroBase.connection.NetworkHelper;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;

public abstract class SignalActivity extends BaseActivity {

	/**
	 * Set by onPause and read by the polling thread. Each onResume starts a new thread, which
	 * stops at its next loop check after a pause, or once a later resume has started another.
	 */
	private volatile boolean paused = false;
	/**
	 * Newest polling thread; a loop keeps running only while it is the thread stored here.
	 */
	private volatile Thread poller;
	
	/**
	 * Levels 1 to 4 each have their own image; 0 and any other value show rssi_00.
	 */
	protected void showRssiLevel(int rssiLevel) {
		ImageView ivRssi = (ImageView) findViewById(R.id.ImageRssiL);
		switch(rssiLevel) {
		case 1:
			ivRssi.setImageResource(R.drawable.rssi_01);
			break;
		case 2:
			ivRssi.setImageResource(R.drawable.rssi_02);
			break;
		case 3:
			ivRssi.setImageResource(R.drawable.rssi_03);
			break;
		case 4:
			ivRssi.setImageResource(R.drawable.rssi_04);
			break;
		default:
			ivRssi.setImageResource(R.drawable.rssi_00);
		}
	}
	
	protected void showMessage(String message) {
		TextView messageLabel = (TextView) findViewById(R.id.LabelMessageL);
		messageLabel.setText(message);
	}
	
	public void logMessage(String message, int level) {
		Log.d("test2", message);
    }
	
	protected void updateHeader(String title,Visibility backButtonState, Visibility titleState, Visibility pointDroplistState, Visibility rssiIconState) {
		Button buttonBack = (Button) findViewById(R.id.ButtonBackL);
		// NoSelect only disables the button and keeps whatever visibility an earlier call set; any
		// value other than Hidden or NoSelect shows and enables it.
		if (backButtonState == Visibility.Hidden) {
			buttonBack.setVisibility(View.GONE);
		} else if (backButtonState == Visibility.NoSelect){
			buttonBack.setEnabled(false);
		}else {
			buttonBack.setVisibility(View.VISIBLE);
			buttonBack.setEnabled(true);
		}
		
		TextView labelTitle = (TextView) findViewById(R.id.LabelTitleL);
		if (titleState == Visibility.Hidden) {
			labelTitle.setVisibility(View.GONE);
		} else {
			labelTitle.setVisibility(View.VISIBLE);
			labelTitle.setText(title);
		}
		
		Spinner spinnerPoints = (Spinner) findViewById(R.id.SpinnerPointL);
		if (pointDroplistState == Visibility.Hidden) {
			spinnerPoints.setVisibility(View.GONE);
		} else {
			spinnerPoints.setVisibility(View.VISIBLE);
		}
		
		ImageView imageRssi = (ImageView) findViewById(R.id.ImageRssiL);
		if (rssiIconState == Visibility.Hidden) {
			imageRssi.setVisibility(View.GONE);
		} else {
			imageRssi.setVisibility(View.VISIBLE);
		}
	}
	
	protected void updateButtons(Visibility buttonLeftState, Visibility buttonCenterState, Visibility buttonRightState) {
		Button buttonLeft = (Button) findViewById(R.id.ButtonLeftL);
		// Hidden keeps the button's layout space with INVISIBLE, while Gone frees it.
		if (buttonLeftState == Visibility.Hidden) {
			buttonLeft.setVisibility(View.INVISIBLE);
		}  else if (buttonLeftState == Visibility.Gone) {
			buttonLeft.setVisibility(View.GONE);
		} else if (buttonLeftState == Visibility.NoSelect) {
			buttonLeft.setEnabled(false);
		} else {
			buttonLeft.setVisibility(View.VISIBLE);
			buttonLeft.setEnabled(true);
		}
		Button buttonCenter = (Button) findViewById(R.id.ButtonCenterL);
		// findViewById gives null when the layout has no centre button, so its state is then
		// ignored; the left and right buttons have no such check.
		if (buttonCenter != null) {
			if (buttonCenterState == Visibility.Hidden) {
				buttonCenter.setVisibility(View.INVISIBLE);
			} else if (buttonCenterState == Visibility.Gone) {
				buttonCenter.setVisibility(View.GONE);
			} else if (buttonCenterState == Visibility.NoSelect) {
				buttonCenter.setEnabled(false);
			} else {
				buttonCenter.setVisibility(View.VISIBLE);
				buttonCenter.setEnabled(true);
			}
		}
		Button buttonRight = (Button) findViewById(R.id.ButtonRightL);
		if (buttonRightState == Visibility.Hidden) {
			buttonRight.setVisibility(View.INVISIBLE);
		} else if (buttonRightState == Visibility.Gone) {
			buttonRight.setVisibility(View.GONE);
		} else if (buttonRightState == Visibility.NoSelect) {
			buttonRight.setEnabled(false);
		} else {
			buttonRight.setVisibility(View.VISIBLE);
			buttonRight.setEnabled(true);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}
	
	public abstract void buttonLeft_click(View view);
	public abstract void buttonCenter_click(View view);
	public abstract void buttonRight_click(View view);
	
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// Polls the Wi-Fi signal level every two seconds until the activity is paused
		poller = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The identity check stops an older thread that is still sleeping when a pause
					// and a resume both happen within two seconds, because by the time it wakes,
					// paused is false again.
					while (!paused && poller == Thread.currentThread()) {
						int level = -1;
						// With empty networkName the level is 0 and Wi-Fi is never queried.
						if (!"".equals(SettingsState.networkName)) {
							if (NetworkHelper.isNetworkAvailable()) {
								if (NetworkHelper.isNetworkConnected()) {
									// Wi-Fi is read only when a network name is set and the
									// network is connected. Every other path, including a null
									// BSSID when no access point is associated, gives 0, so -1 is
									// always overwritten.
									WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
									WifiInfo wifi = wifiManager.getConnectionInfo();
									if (wifi.getBSSID() != null) {
										// Five levels give 0 to 4, matching the icons in
										// showRssiLevel.
										level = WifiManager.calculateSignalLevel(wifi.getRssi(), 5);
									} else {
										level = 0;
									}
								} else {
									level = 0;
								}
							} else {
								level = 0;
							}
						} else {
							level = 0;
						}
						final int finalLevel = level;
						// The view update goes through handler instead of running on this polling
						// thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								showRssiLevel(finalLevel);
								if (finalLevel == 0) {
									logMessage(getString(R.string.MessageAir2NotConnectedL), finalLevel);
								} else {
									logMessage(getString(R.string.MessageAir2ConnectedL), finalLevel);
								}
							}
						});
						Thread.sleep(2000);
					}
				} catch(Exception ex) {
					// Any exception, including an interrupt during the sleep, ends this thread;
					// the icon keeps its last image until the next onResume starts another poller.
					Log.e("test", ex.getMessage(), ex);
			
				}
			}
		});
		// poller is assigned before start, so the thread's first check finds itself stored there.
		poller.start();
	}
	
	
}
