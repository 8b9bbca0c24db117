/*
 * Lets the user choose a transmit power (1–11) and a channel (1–12) for the device network and
 * send them through a ConnectionMonitor. onCreate fills both spinners and finds the network whose
 * SSID equals SettingsState.networkName in the Wi‑Fi scan results to learn its current channel. It
 * recovers the last power from SharedPreferences, where it is stored under "DS_" plus the network
 * name as "channel:power", but only when the stored channel matches. buttonWiFi_click copies the
 * selections into the monitor, installs a listener whose onStart saves the new pair and updates
 * the labels, and starts the monitor. onPause stops it.
 */
package uk.co.syvemex.CardVibroBase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import uk.co.syvemex.CardVibroBase.device.ConnectionMonitor;
import uk.co.syvemex.CardVibroBase.listeners.ControlListener;
import uk.co.syvemex.CardVibroBase.settings.ActivityNames;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;

public class ActivityDeviceSetupL extends SignalActivity 
{
	/**
	 * One monitor serves the whole activity. Each press overwrites its channel, power and
	 * listener.
	 */
	ConnectionMonitor wifiConnection = new ConnectionMonitor(); 
	/**
	 * Only ever set to true here, so after the first press logMessage ignores every later message.
	 */
	private boolean wifiBusy = false;


	private void finishWithResult()
	{
		Intent data = new Intent();
		Bundle b = new Bundle();
        b.putInt("Direction", 0);
        data.putExtras(b);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	/**
	 * Before any send, a level of 0 disables the WiFi button and any other level enables it.
	 */
	@Override
	public void logMessage(String message, int level)
	{
		if(wifiBusy)
			return;
		
		showMessage(message);
		((Button) findViewById(R.id.ButtonWiFi)).setEnabled(level != 0);
	}

	
	@Override
	public void buttonBack_click(View v) 
	{
		finishWithResult();
	}

	@Override
	public void buttonCenter_click(View v) 
	{
		
	}

	@Override
	public void buttonLeft_click(View v) 
	{
		finishWithResult();
	}

	@Override
	public void buttonRight_click(View v) 
	{
		finishWithResult();
	}

	public void buttonWiFi_click(View v) 
	{
		wifiBusy = true;
		Spinner powerSpinner = (Spinner) findViewById(R.id.DeviceSetupSpinnerTxPowerL);
		Spinner channelSpinner = (Spinner) findViewById(R.id.DeviceSetupSpinnerChannelL);
		// Spinner positions are zero-based, so +1 gives the real values. For example, position 5
		// sends channel 6.
		final int power = powerSpinner.getSelectedItemPosition() + 1;
		final int channel = channelSpinner.getSelectedItemPosition() + 1;
		
		wifiConnection.channel = channel;
		wifiConnection.power = power;
		
		wifiConnection.setListener(new ControlListener(){

			@Override
			public void onStart() {
				
				// Reaching onStart counts as success, so the labels and the stored pair take the
				// newly sent values.
				showMessage(getString(R.string.ToastParametersSetOK));
				((TextView) findViewById(R.id.DeviceSetupLabelNowChannelL)).setText(String.valueOf(channel));
				((TextView) findViewById(R.id.DeviceSetupLabelNowTxPowerL)).setText(String.valueOf(power));
				Context ctx = MyApp.getAppContext();
				SharedPreferences sharedPref = ctx.getSharedPreferences(ActivityNames.mainSettingsClass, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				// Stored as "channel:power" for the device network
				editor.putString("DS_" + SettingsState.networkName, channel + ":" + power);
				// apply writes asynchronously. onCreate reads this key back the next time the
				// screen opens.
				editor.apply();
				((Button) findViewById(R.id.ButtonLeftL)).setEnabled(true);
			}

			@Override
			public void onStop() {
				
				// On failure the WiFi button stays disabled, and only the left button is
				// re-enabled.
				showMessage(getString(R.string.ToastParametersFailed));
				((Button) findViewById(R.id.ButtonWiFi)).setEnabled(false);
				((Button) findViewById(R.id.ButtonLeftL)).setEnabled(true);
			}

			@Override
			public void onReset() {
				showMessage(getString(R.string.ToastDeviceNotConnected));
				((Button) findViewById(R.id.ButtonLeftL)).setEnabled(true);
			}
			
		});
		
		// channel, power and the listener are all set before start, so the request and its
		// callbacks use them.
		wifiConnection.start(1000);
		
		// Both buttons stay disabled until one of the listener callbacks re-enables the left
		// button.
		showMessage(getString(R.string.DeviceSetupMessageConnection));
		((Button) findViewById(R.id.ButtonWiFi)).setEnabled(false);
		((Button) findViewById(R.id.ButtonLeftL)).setEnabled(false);
	}

	
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devicesetup_l);
		updateHeader(getResources().getString(R.string.DeviceSetupLabelTitle), BaseActivity.Visibility.Active, BaseActivity.Visibility.Active, BaseActivity.Visibility.Hidden, BaseActivity.Visibility.Active);
		updateButtons(BaseActivity.Visibility.Active, BaseActivity.Visibility.Gone, BaseActivity.Visibility.Hidden);

		TextView nowDevicePowerLabel = (TextView) findViewById(R.id.DeviceSetupLabelNowTxPowerL);
		TextView nowDeviceChannelLabel = (TextView) findViewById(R.id.DeviceSetupLabelNowChannelL);
		
		Spinner powerSpinner = (Spinner) findViewById(R.id.DeviceSetupSpinnerTxPowerL);
		ArrayAdapter<String> powersL = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		
		powersL.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		powerSpinner.setAdapter(powersL);
		powersL.add("1");
		powersL.add("2");
		powersL.add("3");
		powersL.add("4");
		powersL.add("5");
		powersL.add("6");
		powersL.add("7");
		powersL.add("8");
		powersL.add("9");
		powersL.add("10");
		powersL.add("11");
		// Power defaults to 1 until a stored value for the current channel is found.
		powerSpinner.setSelection(0);


		Spinner channelSpinner = (Spinner) findViewById(R.id.DeviceSetupSpinnerChannelL);
		ArrayAdapter<String> chansL = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		
		chansL.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		channelSpinner.setAdapter(chansL);
		chansL.add("1");
		chansL.add("2");
		chansL.add("3");
		chansL.add("4");
		chansL.add("5");
		chansL.add("6");
		chansL.add("7");
		chansL.add("8");
		chansL.add("9");
		chansL.add("10");
		chansL.add("11");
		chansL.add("12");
		channelSpinner.setSelection(0);

		

		// getScanResults below reads whatever results are already available; it does not wait for
		// this scan to finish.
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiManager.startScan();

		String channel = "";
		String power = "";
		try
		{
			List<ScanResult> networks = wifiManager.getScanResults();
			for(int i = 0; i < networks.size(); i++)
			{
				if(SettingsState.networkName.equals(networks.get(i).SSID))
				{
					// Map the device network's frequency to its 2.4 GHz channel
					for(int j = 0; j < 12; j++)
					{
						// With a frequency of 2437, j reaches 5 (2412 + 25), which gives channel
						// "6" and spinner index 5. A frequency above 2467 matches no j, so channel
						// stays empty. If several entries share the SSID, the last match wins.
						if(networks.get(i).frequency <= (2412 + 5 * j))
						{
							channel = String.valueOf(j + 1);
							channelSpinner.setSelection(j);
							break;
						}
					}
				}
			}
			SharedPreferences sharedPref = getSharedPreferences(ActivityNames.mainSettingsClass, Context.MODE_PRIVATE);
			// The "0:0" default can never match, because channel is empty or "1"–"12", so power
			// then shows as unknown.
			String channelPower = sharedPref.getString("DS_" + SettingsState.networkName, "0:0");
			String [] dsS = channelPower.split(":");
			if(channel.equals(dsS[0]))
			{
				power = dsS[1];
				// Stored power is one-based, so it is shifted to the zero-based spinner index.
				powerSpinner.setSelection(Integer.parseInt(power) - 1);
			}
			else
				power = getString(R.string.DeviceSetupLabelDataUnkown);
		}
		catch (Exception e)
		{
			// Any failure in the scan or preference parsing blanks the power text but keeps any
			// channel already found.
			power = "";
			Log.d("test", e.getMessage());
		}
		
		Button btnConnect = (Button) findViewById(R.id.ButtonLeftL);
		btnConnect.setText(getString(R.string.ButtonOk));
		Button btnWiFi = (Button) findViewById(R.id.ButtonWiFi);
		
		
		// An empty channel means the device network was not seen, so sending is blocked.
		if(channel.equals(""))
		{
			showMessage(getString(R.string.ToastDeviceNotConnected));
			btnWiFi.setEnabled(false);
		}
		else
		{
			showMessage(getString(R.string.MessageAir2Connecting));
			nowDeviceChannelLabel.setText(channel);
			nowDevicePowerLabel.setText(power);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Stops the monitor when the screen leaves the foreground, so its callbacks do not run
		// while the screen is paused.
		wifiConnection.stop();
	}
}
