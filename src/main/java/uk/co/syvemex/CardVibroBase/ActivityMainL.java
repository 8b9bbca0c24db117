/*
 * Runs the main screen: it lists nearby measuring devices reachable over Wi-Fi or USB serial,
 * connects to the one the user picks, and shows its voltage and connection state. Wi-Fi scan
 * results come in through onScanResults and Wi-Fi state through onScanStateChanged. Both post to
 * handler, so updateNetworkResults and updateSelectedNetwork rebuild or reselect the spinner from
 * there, and addUsbDevices appends USB entries after the Wi-Fi ones. The connecting flag runs from
 * a connect press until StartConnection or a failed Wi-Fi setup, and while it is set list
 * refreshes leave the buttons alone. A DeviceController built on the first resume is given this
 * activity, which supplies getConfig and receives onStateChanged and logMessage.
 */
package uk.co.syvemex.CardVibroBase;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import uk.co.syvemex.CardVibroBase.connection.NetworkHelper;
import uk.co.syvemex.CardVibroBase.connection.WifiScanReceiver;
import uk.co.syvemex.CardVibroBase.device.Config;
import uk.co.syvemex.CardVibroBase.device.DeviceController;
import uk.co.syvemex.CardVibroBase.device.Measurement;
import uk.co.syvemex.CardVibroBase.transport.settings.ChannelUnit;
import uk.co.syvemex.CardVibroBase.transport.settings.ConnectionState;
import uk.co.syvemex.CardVibroBase.listeners.StateListener;
import uk.co.syvemex.CardVibroBase.listeners.WifiScanListener;
import uk.co.syvemex.CardVibroBase.settings.SettingsFile;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;
import uk.co.syvemex.CardVibroBase.settings.UnitConversions;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis.NamedValue;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis.AccelerationUnit;

public class ActivityMainL extends SignalActivity implements StateListener, WifiScanListener{

    private BroadcastReceiver wifiStateReceiver;
    /**
     * True from a connect press until the controller reports StartConnection or the Wi-Fi setup
     * fails; while set, updateNetworkResults leaves buttons untouched, NoConnect keeps the
     * connecting message, and logMessage may start a reconnect thread.
     */
    private boolean connecting = false;
    private WifiManager wifiManager;
    /**
     * Latest Wi-Fi scan list, replaced by onCreate and onScanResults; null leaves only USB entries
     * in the spinner.
     */
    List<ScanResult> scanResults;
    private Spinner networkSpinner;
    /**
     * Spinner items; a Wi-Fi entry holds an SSID with its signal level and a USB entry a name with
     * its device ID, told apart later by the "(USB)" suffix.
     */
    private ArrayAdapter<NamedValue> networkAdapter;
    private TextView voltageLabel;
    /**
     * Created in onResume; getConfig and logMessage use it without a null check, so they rely on
     * onResume having run.
     */
    DeviceController vibroMeter;
    /**
     * Tags the permission request so onRequestPermissionsResult can ignore results for other
     * request codes.
     */
    private final int permissionRequestCode = 1000;
    /**
     * Makes onResume ask for permissions once per activity instance; onRequestPermissionsResult
     * also clears it after opening the app settings.
     */
    private boolean firstResume = true;


    /**
     * 電圧表示処理
     */
    private void showVoltage(double voltage){
        this.voltageLabel.setText(String.format("%.2fV", voltage));
        // rate is the voltage as a percentage of 3 V, for example 2.4 V gives 80 and 1.5 V gives
        // 50.
        double rate = voltage / 3 * 100;
        GradientDrawable gradient = null;
        // Four bands each pick three colour stops for a left-to-right gradient; g falls as rate
        // rises and goes into the green byte (g << 8) or the blue byte of a stop. For 2.4 V, rate
        // 80 lands here, g = 20 * 255 / 100 = 51, and the last stop gets 51 in its green byte.
        if(rate > 75){
			int g = (int)((100 - rate) * 255 / 100);
			gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            	new int[] {0xffff0000, 0xffff0000,
            			0xffff0000 | g << 8});
        }
        else if(rate > 50){
			// The divisor differs per band, so g is scaled against that band's width rather than a
			// single range.
			int g = (int)((100 - rate) * 255 / 75);
			gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
	        	new int[] {0xffff0000, 0xffff0000 | g << 8,
            			0xffffff00 | g});
        }
        else if(rate > 25){
			// Exactly 50 fails the test above and lands here: for 1.5 V, g = 50 * 255 / 50 = 255.
			int g = (int)((100 - rate) * 255 / 50);
			gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
	        	new int[] {0xffff0000 | g << 8, 0xffffff00 | g,
	        			0xffffffff });
        } 
        else {
			int g = (int)((100 - rate) * 255 / 25);
			gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
					new int[] {0xffffff00 | g, 0xffffffff,
							0xffffffff });
        } 
        // The whole label background is replaced on each call, so the colours always follow the
        // last voltage shown.
        voltageLabel.setBackgroundDrawable(gradient);
    }

    /**
     * USB接続デバイスの追加
     */
    private int addUsbDevices(int selectedIndex){
		// Returns the index to select: the incoming one if no supported USB device is added,
		// otherwise the position of the last USB entry, because each add moves tempIndex to the
		// end of the list.
		int tempIndex = selectedIndex;
		try
		{
			// Usbシリアルオブジェクト生成
			usb.UsbSerialManager usbSerial = usb.UsbSerialManager.getInstance(this);

			// USB接続数の取得
			int count = usbSerial.countDevices(this);
			// fillDevices fills an array sized by the count read here, so only that many devices
			// are examined.
			if (count > 0)
			{
				// USB接続情報取得
				usb.UsbSerialManager.UsbDeviceInfo[] usbDeviceInfo = new usb.UsbSerialManager.UsbDeviceInfo[count];
				usbSerial.fillDevices(count, usbDeviceInfo);

				// 接続情報からデバイスリスト作成
				for (usb.UsbSerialManager.UsbDeviceInfo deviceInfo : usbDeviceInfo) {
					// ★機種判定
					if (deviceInfo.name.toUpperCase().startsWith("AIR-II") ||
						deviceInfo.name.toUpperCase().startsWith("SKF-WMV")){
						// Only names starting with one of the two model prefixes, in any letter
						// case, are listed.
						NamedValue item = new NamedValue();
						// For USB entries index holds the device ID, while Wi-Fi entries hold the
						// signal level, and buttonLeft_click reads it back as usbDeviceIndex.
						item.index = deviceInfo.id;  //★USBシリアルのデバイスID
						item.text = deviceInfo.name + "(USB)"; //★USB接続を識別する文字列を追加
						networkAdapter.add(item);
						tempIndex = networkAdapter.getCount() - 1;
					}
				}
			}
		} catch (Exception e) {
			// A failure during the USB lookup is only logged, and the index found so far is
			// returned, so the Wi-Fi entries already listed stay usable.
			Log.e("test", e.getMessage(), e);
		}
		return tempIndex;
	}

    /**
     * ディレクトリの作成
     */
    private String ensureDirectory(String folder){
    	// Returns the folder path, or an empty string when mkdirs fails; callers store the result
    	// in SettingsFile as it is.
    	String path = "";
        File target = new File(folder);
        if (!target.exists()) {
            if(target.mkdirs() == false){
            	Log.d("test", "ディレクトリ作成失敗");
            	return path;
            } else {
            	path = target.toString();
            }
        } else {
    		path = target.toString();
        }
		// Each existing or newly made folder goes to scanFile, which puts a sample file there for
		// the media scanner.
		scanFile(path);
        return path;
    }
    
    /**
     * スキャンファイル
     */
    private void scanFile(String folder) {
    	// Once the media scanner has indexed the sample file, this listener deletes the file and
    	// then removes its content URI, so the scan leaves no sample entry behind.
    	MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {
			
			@Override
			public void onScanCompleted(String path, Uri uri) {
				File f = new File(path);
				try {
					if (f.delete() == true) {
						//★展開先のアプリのコンテントプロバイダのURIを消す
						MyApp.getAppContext().getContentResolver().delete(uri, null, null);
					} else {
						// A failed delete is turned into an exception so that it is logged by the
						// same catch as other errors.
						throw new Exception();
					}
				} catch (Exception e) {
					Log.e("test", e.getMessage(), e);
				}
			}
		};
    	
    	String path = folder + "/sample.txt";
        File target = new File(path);
        try {
			// An existing sample.txt makes createNewFile return false; that is only logged, and
			// the scan still runs on the old file.
			if (target.createNewFile() == true) {
			} else {
				Log.d("test", "createNewFile miss");
			}
			UnitConversions.scanFile(path, "text/plain", listener);
		} catch (Exception e) {
			Log.e("test", e.getMessage(), e);
		}
    }
    
    /**
     * ストレージパーミッション確認
     */
	private boolean hasStoragePermission() {
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

    /**
     * 位置情報パーミッション確認
     */
	private boolean hasLocationPermission() {
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
    
    /**
     * 足りないパーミッション取得
     */
    private void requestMissingPermissions() {
		// Asks only for what is still missing, either both permissions or just the one not
		// granted, under one request code.
		boolean storage = hasStoragePermission();
		boolean location = hasLocationPermission();

    	// Nothing is requested when both are already granted.
    	if (storage && location) {
    		return;
    	}

    	String[] requestedPermissions;
    	if (!storage) {
    		if (!location) {
				requestedPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.ACCESS_COARSE_LOCATION };
    		} else {
				requestedPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    		}
    	} else {
			requestedPermissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION };
    	}

		ActivityCompat.requestPermissions(this, requestedPermissions, permissionRequestCode);
	}

    /**
     * データディレクトリの作成
     */
    private boolean initDataDirectories(){
		// Returns false when setup/setting.csv is absent, which onCreate treats as a first run.
		boolean result = true;
    	String target = "/Android/data/" + getPackageName() + "/";
    	File exDir = Environment.getExternalStorageDirectory();
    	String dataPath = exDir.getAbsolutePath() + target;
    	// The settings root and setup folder use a fixed path on external storage, while output
    	// goes under this package's Android/data folder.
    	String rootPath = exDir.getAbsolutePath() + "/data/data/Air2Light/";
    	// A SettingsFile folder field gets the empty string whenever its directory cannot be made.
    	SettingsFile.rootFolder = ensureDirectory(rootPath);
		SettingsFile.outputFolder = ensureDirectory(dataPath + "output");
		SettingsFile.setupFolder = ensureDirectory(rootPath + "setup");
		File setup = new File(SettingsFile.setupFolder + "/setting.csv");
		if(!setup.exists()){
			result = false;
		}
		return result;
    }
    
    /**
     * ネットワーク更新
     */
    private void updateNetworkResults(){
    	//SSIDを表示
		networkAdapter.clear();
		// Stays -1 unless an SSID equals SettingsState.networkName. For example, scan results X,
		// AIR-II-A, AIR-II-B with networkName AIR-II-B add two items and give index 1.
		int selectedIndex = -1;
		String message = "No ScanResults";
        if (scanResults != null){
            int i = 0;
            for(ScanResult result : scanResults){
				// The prefix test runs on the upper-cased SSID, so a lower-case SSID with the same
				// prefix is listed too.
				if (result.SSID.toUpperCase().startsWith("AIR-II") ||
					result.SSID.toUpperCase().startsWith("SKF-WMV")){
					NamedValue item = new NamedValue();
					item.index = result.level;
					item.text = result.SSID;
					if(result.SSID.equals(SettingsState.networkName)){
						selectedIndex = i;
					}
					networkAdapter.add(item);
					// 一覧に追加した項目だけを数える
					i++;
				}
            }
            // The message is used only for the debug log at the end.
            message = "ScanResults: " + scanResults.size() + ", Found at " + selectedIndex;
        }
		// If any supported USB device is present, the selection moves to the last USB entry and
		// overrides any Wi-Fi match.
		selectedIndex = addUsbDevices(selectedIndex);  //★USB接続デバイスを追加
    	
		// During a connect the list is still rebuilt, but spinner, buttons and message are left as
		// buttonLeft_click set them, so a scan arriving mid-connect cannot re-enable connect.
		if(connecting == true){
			return;
		}
    	
	    Button buttonLeft = (Button)findViewById(R.id.ButtonLeftL);
	    Button buttonRight = (Button)findViewById(R.id.ButtonRightL);
		if(networkAdapter.getCount() > 0){
			networkSpinner.setEnabled(true);
			buttonLeft.setEnabled(true);
			if(selectedIndex > -1){
				networkSpinner.setSelection(selectedIndex);
			}
		} else {
			// An empty list disables connect, clears connecting and shows the not-connected
			// message with zero voltage.
			networkSpinner.setEnabled(false);
			buttonLeft.setEnabled(false);
			this.connecting = false;
			showMessage(getString(R.string.MessageAir2NotConnectedL));
	    	this.showVoltage(0);
		}
		// Scan is re-enabled in both branches, undoing the disable made in buttonRight_click.
		buttonRight.setEnabled(true);
		
        Log.d("MainActivity", "UpdateNetworkResults " + SettingsState.networkName + " " + message);
    }
    
    /**
     * ネットワーク更新
     */
    private void updateSelectedNetwork(){
    	//SSIDを表示
		int selectedIndex = -1;
        // Finds networkName's position among matching Wi-Fi entries with the same filter and
        // counting as updateNetworkResults, without rebuilding the adapter.
        if (scanResults != null){
            int i = 0;
            for(ScanResult result : scanResults){
				if (result.SSID.toUpperCase().startsWith("AIR-II") ||
					result.SSID.toUpperCase().startsWith("SKF-WMV")){
					NamedValue item = new NamedValue();
					item.index = result.level;
					item.text = result.SSID;
					if(result.SSID.equals(SettingsState.networkName)){
						selectedIndex = i;
					}
					i++;
				}
            }
        }
		networkSpinner.setSelection(selectedIndex);
		updateStatusLabel();
    }

    /**
     * ラベル更新
     */
    private void updateStatusLabel(){
    	//センサの種類（名称）を表示
        TextView textSensorType = (TextView)findViewById(R.id.LabelMessageL);
		String text = "";
		// With a non-empty networkName the label shows it, plus Active when the reader is
		// connected; otherwise a question mark takes its place.
		if(SettingsState.networkName != null && !SettingsState.networkName.equals("")){
			text = String.format("%s %s (%s %s)",
					 getResources().getString(R.string.MainMenuLabelSensorType),
							 SettingsState.pickupName, SettingsState.networkName, MyApp.getReader().isConnected() ? " Active" : "");
		} else {
			text = String.format("%s %s (%s)",
					 getResources().getString(R.string.MainMenuLabelSensorType),
							 SettingsState.pickupName, "?");
		}
        textSensorType.setText(text);
    }


	/**
	 * ログメッセージ通知
	 */
	@Override
	public void logMessage(String text, int level) {
        // A reconnect starts only while a connect press is pending and the reported level is above
        // 0.
        if (ActivityMainL.this.connecting == true && level > 0) {
            // The thread polls every 100 ms until NetworkHelper reports the network both available
            // and connected. It then restarts the controller timer at 500 ms and asks it to
            // connect; an exception restarts the outer loop, so the wait begins again.
            new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        try {
                            while(!NetworkHelper.isNetworkAvailable() || !NetworkHelper.isNetworkConnected()){
                                Log.d("test", "接続待ち");
                                Thread.sleep(100);
                            }
                            Log.d("test", "計測実行");
                            ActivityMainL.this.vibroMeter.stopTimer();
                            ActivityMainL.this.vibroMeter.startTimer(500);
                            ActivityMainL.this.vibroMeter.requestConnect();
                            return;
                        } catch (Exception e) {
                            Log.e("test", e.getMessage(), e);
                        }
                    }
                }
            }).start();
        }
	}

    /**
     * スキャン結果通知
     */
	@Override
	public void onScanResults(List<ScanResult> result) {
        // The rebuild is posted to handler instead of run here, so the spinner and buttons are
        // updated from the handler's thread.
        scanResults = result;
        handler.post(new Runnable() {
			public void run() {
				updateNetworkResults();
			}
        });
	}

	/**
	 * 状態変更通知
	 */
	@Override
	public void onStateChanged(ConnectionState state, Measurement logValues) {
		// NoConnect always shows zero voltage, but the not-connected message is held back during a
		// connect so the connecting message stays visible.
		if(state == ConnectionState.NoConnect){
	    	if (ActivityMainL.this.connecting == false){
	    		showMessage(getString(R.string.MessageAir2NotConnectedL));
	    	}
	    	showVoltage(0);
		} else {
			switch (state) {
				// ConnectionEnd brings a measurement whose voltage is shown, and it re-enables
				// both buttons that buttonLeft_click disabled.
				case ConnectionEnd:
					showMessage(getString(R.string.MessageAir2ConnectedL));
					showVoltage(logValues.getVoltage());
					Button buttonLeft = (Button)findViewById(R.id.ButtonLeftL);
					Button buttonRight = (Button)findViewById(R.id.ButtonRightL);
					buttonLeft.setEnabled(true);
					buttonRight.setEnabled(true);
					break;
				// StartConnection ends the connecting phase, so later list updates again manage
				// the buttons.
				case StartConnection:
					ActivityMainL.this.connecting = false;
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * 接続状態通知
	 */
	@Override
	public void onScanStateChanged(boolean enabled) {
		if(enabled){
            SettingsState.networkName = wifiManager.getConnectionInfo().getSSID();
            // networkName is kept non-null so that equals calls and updateStatusLabel never see
            // null.
            if(SettingsState.networkName == null){
            	SettingsState.networkName = "";
            }
            // The SSID comes in double quotes, which are stripped to match the scan results.
            SettingsState.networkName = SettingsState.networkName.replace("\"", "");
		} else {
			SettingsState.networkName = "";
		}
        // Reselection is posted so it runs after networkName has been rewritten above.
        handler.post(new Runnable() {
			public void run() {
		        Log.d("MainActivity", "LocalSetConnectionChange " + SettingsState.networkName);
				updateSelectedNetwork();
			}
        });
	}

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main_l);
        
		updateHeader("", BaseActivity.Visibility.Hidden, BaseActivity.Visibility.Hidden, BaseActivity.Visibility.Hidden, BaseActivity.Visibility.Active);
        updateButtons(BaseActivity.Visibility.Active, BaseActivity.Visibility.Gone, BaseActivity.Visibility.Active);
        
        this.wifiManager = (WifiManager)getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        // One WifiScanReceiver handles both scan results and Wi-Fi state changes; it is registered
        // here and unregistered in onDestroy.
        if(this.wifiStateReceiver == null){
        	this.wifiStateReceiver = new WifiScanReceiver(this, wifiManager);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.SCAN_RESULTS");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(wifiStateReceiver, filter);
        this.networkSpinner = (Spinner)findViewById(R.id.SpinnerNetworkL);
        this.networkAdapter = new ArrayAdapter<NamedValue>(this, android.R.layout.simple_spinner_item);
		this.networkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.networkSpinner.setAdapter(networkAdapter);
        // Any current Wi-Fi connection is dropped at start, then networkName is cleared so that no
        // list entry is preselected.
        SettingsState.networkName = wifiManager.getConnectionInfo().getSSID();
        if(SettingsState.networkName != null){
        	wifiManager.disconnect();
        }
        // Cleared after the disconnect so the first list build finds no match.
        SettingsState.networkName = "";
        this.voltageLabel = (TextView)this.findViewById(R.id.LabelVoltageL);
        // Voltage starts at zero until a measurement arrives through onStateChanged.
        showVoltage(0);
        
        Button buttonLeft = (Button)findViewById(R.id.ButtonLeftL);
        buttonLeft.setText(getString(R.string.LabelConnect));
        Button buttonRight = (Button)findViewById(R.id.ButtonRightL);
        buttonRight.setText(getString(R.string.LabelScan));
        showMessage(getString(R.string.MessageAir2ConnectedL));

        // Saved settings are loaded only when setting.csv exists; otherwise a dialog offers the
        // utilities screen.
        if (initDataDirectories() == true) {
            SettingsFile.loadSettings();
		} else {
			// 初回起動時は単位をISO系に
			SettingsState.accelUnit = AccelerationUnit.ISOmps;
			new AlertDialog.Builder(this)
		    .setMessage(getString(R.string.InitSensorDialogMessage))
		    .setPositiveButton(getString(R.string.InitSensorDialogPositiveButtonLabel), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            // The utilities screen is started through a post to a new Handler, so it
		            // begins after the dialog click has returned.
		            Handler hdl = new Handler();
		            hdl.post(new Runnable() {
		                @Override
		                public void run() {
		                    startActivity(new Intent(ActivityMainL.this, ActivityUtilitiesL.class));
		                }
		            });
		        }
		    })
		    .show();
		}
        // Seeds the list from the scan results the Wi-Fi manager already holds, so devices can
        // appear before any new scan.
        scanResults = wifiManager.getScanResults();
        updateNetworkResults();
        updateSelectedNetwork();
	}
	
    /**
     * Of the two USB actions registered in onResume, only a detach rebuilds the list. The rebuild
     * clears every entry and re-adds the USB devices still attached.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// USB接続変更によるUSB接続数の取得
			if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())){
				try
				{
					updateNetworkResults();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Only the Wi-Fi receiver is unregistered here, since usbReceiver is unregistered in each
        // onPause.
        if(this.wifiStateReceiver != null){
        	unregisterReceiver(wifiStateReceiver);
        }
		Log.d("MainApp", "onDestroy");
		// Clears shared settings state; a reader that is still connected gets power saving turned
		// off before it is disconnected.
		SettingsState.lastSaveTime = 0;
		SettingsState.calibrationTables = null;
        if(MyApp.getReader().isConnected()){
        	MyApp.getReader().SetPowerSaving(0);
        	MyApp.getReader().disconnect();
        }
        System.gc();
        System.runFinalization();
		Log.d("MainApp", "Destroyed");
	}

	 /**
	 * 戻るボタン
	 */
	@Override
	public void buttonBack_click(View view) {
		finish();
	}

	/**
	 * メイン動作ボタン
	 */
	@Override
	public void buttonCenter_click(View view) {
	}

	/**
	 * レフトボタン（接続）
	 */
	@Override
	public void buttonLeft_click(View view) {
		// Relies on a selected item, since updateNetworkResults enables this button only when the
		// list is non-empty.
		NamedValue item = (NamedValue)networkSpinner.getSelectedItem();
		final String ssid = item.text;
		this.connecting = true;
    	showMessage(getResources().getString(R.string.MessageAir2Connecting));
    	Button buttonLeft = (Button)findViewById(R.id.ButtonLeftL);
    	// Both buttons stay disabled until ConnectionEnd re-enables them or the Wi-Fi setup below
    	// fails.
    	buttonLeft.setEnabled(false);
    	Button buttonRight = (Button)findViewById(R.id.ButtonRightL);
    	buttonRight.setEnabled(false);
    	// USB entries are recognised by the suffix addUsbDevices appends; indexOf > 0 requires
    	// text before it.
    	if(ssid.indexOf("(USB)") > 0){
			SettingsState.useUsb = true;
			SettingsState.usbDeviceIndex = (int)item.index;
			// In USB mode networkName comes from NetworkHelper rather than from the spinner text.
			SettingsState.networkName = NetworkHelper.getNetworkName();
	    	updateStatusLabel();
	    } else {
			// 同じセットを選択したときは処理しない
			if (!ssid.equals(SettingsState.networkName))
			{
				SettingsState.useUsb = false;

				boolean network = false;
				// Known Wi-Fi configurations are searched first, comparing each SSID without its
				// quotes.
				List<WifiConfiguration> currentNetworks = wifiManager.getConfiguredNetworks();
				if (currentNetworks != null) {
					for (WifiConfiguration info : currentNetworks) {
						if (info.SSID.replace("\"", "").equals(ssid)) {
							// When the reader is connected, it is disconnected on a separate
							// thread and networkName cleared. network stays false, so the code
							// goes on to add a new configuration for the same SSID.
							if (!MyApp.getReader().isConnected()) {
								wifiManager.enableNetwork(info.networkId, true);
								SettingsState.networkName = ssid;
								network = true;
							} else {
								Thread wifiScanThread;
								wifiScanThread = new Thread(new Runnable() {
									public void run() {
										MyApp.getReader().SetPowerSaving(0);
										MyApp.getReader().disconnect();
										SettingsState.networkName = "";
									}
								});
								wifiScanThread.start();
							}
							break;
						}
					}
				}
				if (network == false) {
					// The added configuration quotes the SSID as WifiConfiguration expects and
					// sets key management to NONE only, that is an open network, alongside the
					// protocol and cipher sets.
					WifiConfiguration config = new WifiConfiguration();
					config.SSID = "\"" + ssid + "\"";
					config.status = WifiConfiguration.Status.DISABLED;
					config.priority = 40;
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
					config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
					config.allowedAuthAlgorithms.clear();
					config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
					config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
					config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
					config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
					config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
					config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
					// addNetwork returns -1 on failure; network then stays false and the state is
					// rolled back below.
					int id = wifiManager.addNetwork(config);
					if (id != -1) {
						wifiManager.enableNetwork(id, true);
						SettingsState.networkName = ssid;
						network = true;
					}
				}
				// Clearing connecting and re-enabling both buttons lets the user retry after a
				// failed setup.
				if (network == false) {
					this.connecting = false;
					buttonLeft.setEnabled(true);
					buttonRight.setEnabled(true);
				}
			}
		}
	}

	/**
	 * OA振動計測ボタン
	 */
	public void buttonOAVibMeasure_click(View view) {
		// Each screen is started for a result under its own request code (1 utilities, 2 OA
		// vibration, 3 trend graph); the measurement and graph screens also get DataID 0.
		Intent vibrationAnalysisIntent = new Intent(getApplicationContext(), ActivityOAVibMeasureL.class);
		Bundle param = new Bundle();
		param.putLong("DataID", 0);
		vibrationAnalysisIntent.putExtras(param);
		startActivityForResult(vibrationAnalysisIntent, 2);
	}

	/**
	 * トレンドグラフボタン
	 */
	public void buttonTrendGraph_click(View view) {
		//★グラフ表示画面へ遷移
		Intent trendGraphIntent = new Intent(getApplicationContext(), ActivityTrendGraphL.class);
		Bundle param = new Bundle();
		param.putLong("DataID", 0);
		trendGraphIntent.putExtras(param);
		startActivityForResult(trendGraphIntent, 3);
	}

	/**
	 * ユーティリティボタン
	 */
	public void buttonUtilities_click(View view) {
		Intent intent = new Intent(getApplicationContext(), ActivityUtilitiesL.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * ライトボタン（スキャン）
	*/
	@Override
	public void buttonRight_click(View view){
    	// The controls stay disabled until onScanResults triggers updateNetworkResults, which
    	// re-enables scan and, for a non-empty list, the spinner and connect.
    	networkSpinner.setEnabled(false);
	    Button buttonLeft = (Button)findViewById(R.id.ButtonLeftL);
	    buttonLeft.setEnabled(false);
	    Button buttonRight = (Button)findViewById(R.id.ButtonRightL);
	    buttonRight.setEnabled(false);
		wifiManager.startScan();
	}

	/**
	 * 計測設定の取得
	 */
	@Override
    public Config getConfig() {
        // Only channel A's frequency limit is used for the cap below.
        ChannelUnit channel = ChannelUnit.A;
        int sampleRate = vibroMeter.setSampleRateIndex(SettingsState.sampleRateIndex);
        int blockSize = vibroMeter.blockSizeAt(SettingsState.blockSizeIndex);
        // The sample rate is capped so that sampleRate / 2.56 stays within maxFrequencyFor(channel):
        // with a limit of 800, a rate of 4096 (4096 / 2.56 = 1600) becomes 2048.
        if (sampleRate / 2.56 > VibrationAnalysis.maxFrequencyFor(channel)) {
            sampleRate = (int)(VibrationAnalysis.maxFrequencyFor(channel) * 2.56);
        }
        Config config = new Config();
        // Fixed options are high-pass mode 0, power saving off and auto range off; overlap comes
        // from chartMode.
        config.setHighPassMode(0);
        config.setOverlap(SettingsState.chartMode);
        config.setSampleRate(sampleRate); 
        config.setBlockSize(blockSize);
        config.setPowerSaving(false);
        config.setAutoRange(false);
        return config;
	}

	/**
	 * 画像ボタン
	 */
	public void imgView_click(View view){
        TextView textView = (TextView)findViewById(R.id.LabelMessageL);
        textView.setText(this.getString(R.string.YellMessage));
	}

	/**
	 * 画面停止処理
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (this.vibroMeter != null) {
			// Stopping the timer halts device polling while the screen is hidden; onResume starts
			// it again.
			this.vibroMeter.stopTimer();
		}
		// usbReceiver is registered in each onResume, so each pause undoes the registration from
		// the matching resume.
		unregisterReceiver(usbReceiver);
		Log.d("ActivityWaveAnalysis", "onPause");
	}

	/**
	 * パーミッション取得
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Starts from the current grant state, so a permission granted before this request still
		// counts.
		boolean storage = this.hasStoragePermission();
		boolean location = this.hasLocationPermission();

		if (requestCode == permissionRequestCode) {

			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int grantResult = grantResults[i];
				switch (permission) {
					case Manifest.permission.WRITE_EXTERNAL_STORAGE: {
						if (grantResult == PackageManager.PERMISSION_GRANTED) {
							storage = true;
							// The folders could not be made before the grant, so they are made now.
							initDataDirectories();
						} else {
							ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						}
						break;
					}
					case Manifest.permission.ACCESS_COARSE_LOCATION: {
						if (grantResult == PackageManager.PERMISSION_GRANTED) {
							location= true;
						} else {
							ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
						}
						break;
					}
				}
			}

			// If either permission is still missing, the app's settings screen opens so the user
			// can grant it by hand, and firstResume is cleared so onResume does not ask again.
			if (!storage || !location) {
				this.openAppSettings();
				this.firstResume = false;
			}
		}
	}

public boolean hasAllPermissions() {
	boolean storage = this.hasStoragePermission();
	boolean location = this.hasLocationPermission();

	return storage && location;
}

public void openAppSettings() {
	Intent intent = new Intent();
	intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	// The package URI makes the settings screen open at this app's details page.
	Uri uri = Uri.fromParts("package", this.getApplicationContext().getPackageName(), null);
	intent.setData(uri);
	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	startActivity(intent);
}

	/**
	 * 画面表示処理
	 */
	@Override
    protected void onResume() {
        super.onResume();
		Log.d("ActivityWaveAnalysis", "onResume");
        if (this.vibroMeter == null) {
        	// The controller is created only once and survives pause and resume; onPause only
        	// stops its timer, and each resume starts it again.
        	this.vibroMeter = new DeviceController(this);
        }
        // Each resume starts polling every 500 ms, matching the stop in onPause.
        this.vibroMeter.startTimer(500);
		// ★USB接続変更検出処理
		try
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			// A registration error is only logged and leaves the rest of onResume to run.
			filter.setPriority(500);
    		registerReceiver(usbReceiver, filter);
		} catch (Exception e) {
    		Log.d("test", e.getMessage());
		}

		// Without a connected network the screen shows the not-connected state at once, without
		// waiting for the controller.
		if(!NetworkHelper.isNetworkAvailable() || !NetworkHelper.isNetworkConnected()){
			showMessage(getString(R.string.MessageAir2NotConnectedL));
			showVoltage(0);
		}
		// Permissions are requested only on the first resume and only on Android 6.0 (M) or later,
		// where runtime permissions apply.
		if (this.firstResume) {
			this.firstResume = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!hasAllPermissions()) {
					this.requestMissingPermissions();
				}
			}
		}

	}

}
