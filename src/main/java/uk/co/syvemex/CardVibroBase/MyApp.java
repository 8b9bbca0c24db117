/*
 * Application subclass that holds process-wide static state for the app. It keeps the instance as
 * the app context, a shared VibrationReader made in the constructor, and the version name and
 * variant read in onCreate. The getters return null until those steps have run.
 */
package uk.co.syvemex.CardVibroBase;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import uk.co.syvemex.CardVibroBase.device.VibrationReader;

public class MyApp extends Application {

	public enum AppVariant {
		Air2,
		WMV,
		Light,
	}
	
	private static VibrationReader reader;
	
	private static MyApp instance;
	
	private static String versionName;
	
	private static AppVariant variant;
	
	/**
	 * The constructor runs before onCreate, so getAppContext already works inside onCreate.
	 */
	public MyApp() {
		instance = this;
		reader = new VibrationReader();
	}
	
	public static Context getAppContext() {
		return instance;
	}
	
	private static boolean initialized = false;
	
	public static VibrationReader getReader() {
		return reader;
	}
	
	public static String getVersionName() {
		return versionName;
	}
	
	public static AppVariant getVariant() {
		return variant;
	}

	
	@Override
	public void onCreate() {
		
		PackageManager manager = this.getPackageManager();

		try {
			
			PackageInfo info = manager.getPackageInfo(MyApp.getAppContext().getPackageName(), 0);
			versionName = info.versionName;	
			
			// Any package name other than the two listed gives the WMV variant; if the lookup
			// fails, the version name and variant stay null.
			if(MyApp.getAppContext().getPackageName().equals("uk.co.syvemex.CardVibroAir2"))
				variant = AppVariant.Air2;
			else if(MyApp.getAppContext().getPackageName().equals("jp.co.imv.Air2Light"))
				variant = AppVariant.Light;
			else
				variant = AppVariant.WMV;
			
		} catch (PackageManager.NameNotFoundException e) {
			
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
