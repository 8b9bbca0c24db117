/*
 * Holds the app's working settings as mutable static fields shared across the app and by
 * SettingsFile, which reads and writes several of them. Field defaults are assigned in declaration
 * order, then the static block overrides sensitivity and accelUnit for the WMV variant on first
 * use of the class. A later SettingsFile.loadSettings call replaces pickupModel, sensitivity,
 * accelUnit, lowPassIndex and highPassIndex when the setting file holds those keys.
 */
package uk.co.syvemex.CardVibroBase.settings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import uk.co.syvemex.CardVibroBase.MyApp;
import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis.AccelerationUnit;
import uk.co.syvemex.CardVibroBase.support.CalibrationTable;
import uk.co.syvemex.CardVibroBase.transport.settings.SensorType;

/** Working settings values
 *
 */
public class SettingsState {

    public static int sampleRateIndex = 1;
    public static int blockSizeIndex = 3;
    public static int selectedIndex = 0;
    public static int alarmLevel = 0;
    public static int windowTypeIndex;

    public static boolean selectedMeasureOnly = false;
    public static boolean autoScale = true;

    public static int durationIndex = 0;
    public static int selectedMeasure = 0;
    private static int pendingCount = 0;
    public static int lowPassIndex = 1;
    public static int rangeIndex = 0;
    public static int highPassIndex = 0;
    /**
     * Held in the unit of accelUnit; setting.csv stores it multiplied by 9.80665 when accelUnit is
     * ISOg or English.
     */
    public static double sensitivity = 2.25;
    public static boolean hardwareScaling = true;
    public static SensorType pickupModel = SensorType.VP2012A;
    public static String pickupName = "VP-2012(A)";
    public static AccelerationUnit accelUnit = AccelerationUnit.ISOmps;
    public static String rootFolder = "";
    public static String outputFolder = "";
    public static String setupFolder = "";
    public static String plantName = "";
    public static String machineName = "";
    public static long startTime = 0;
    public static int sampleIndex = 0;
    public static int pointIndex = 0;
    public static String networkName = "";
    public static int channelIndex = 0;
    public static int chartMode = 0;
    public static boolean useUsb = false;
    public static int usbDeviceIndex = 0;

    public static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public static long lastSaveTime = 0;

    public static CalibrationTable[] calibrationTables = null;
    public static String channelLabel = "A";
    public static boolean isFirstRun = true;
    public static int selectedItem = -1;
    public static int selectedColumn = 0;
    static {
        // the WMV variant starts with its own sensitivity in g units
        if(MyApp.getVariant() == MyApp.AppVariant.WMV) {
            // Runs once, after the field initialisers above, so these values replace those
            // defaults.
            sensitivity = 22.05;
            accelUnit = AccelerationUnit.ISOg;
        }
    }
}
