/*
 * Persists the app's measurement settings as a comma-separated key file named setting.csv in
 * setupFolder, and holds the plant, machine, point and alarm-limit values it reads. loadSettings
 * parses each line by its first field, writing into these static fields and into SettingsState,
 * then converts the stored values into the current accelUnit; saveSettings does the reverse
 * conversion while writing. Both look up key text through keyLabels, so reader and writer stay in
 * step. Each successful call ends by rebuilding currentFolder from rootFolder, plantName and
 * machineName, and saving also creates that folder. All state is static and shared process-wide.
 */
package uk.co.syvemex.CardVibroBase.settings;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.StringTokenizer;

import uk.co.syvemex.CardVibroBase.settings.VibrationAnalysis.AccelerationUnit;
import uk.co.syvemex.CardVibroBase.transport.settings.AttachType;
import uk.co.syvemex.CardVibroBase.transport.settings.CutoffLevel;
import uk.co.syvemex.CardVibroBase.transport.settings.SampleRate;
import uk.co.syvemex.CardVibroBase.transport.settings.SensorType;
import uk.co.syvemex.CardVibroBase.transport.settings.UnitSystem;

public class SettingsFile {

    /**
     * Folder paths read from and written to the file; setupFolder also locates setting.csv itself,
     * so it must be set before either load or save.
     */
    public static String rootFolder = "";
    public static String outputFolder = "";
    public static String setupFolder = "";
    /**
     * Rebuilt by both load and save as root/plant/machine/, e.g. rootFolder "/data/vib", plant
     * "P1", machine "M2" give "/data/vib/P1/M2/"; an empty plant name leaves a double slash.
     */
    public static String currentFolder = "";
    public static long fileTimestamp = 0;
    /**
     * Acceleration alarm limits, low to high; after a load they are in the unit chosen by
     * SettingsState.accelUnit, divided by 9.80665 from the stored form for ISOg and English.
     */
    public static double auLimitLow = 1;
    public static double auLimitMid = 3;
    public static double auLimitHigh = 6;
    /**
     * Velocity limits; converted by 25.4 only when the unit is English.
     */
    public static double vuLimitLow = 2.8;
    public static double vuLimitMid = 7.1;
    public static double vuLimitHigh = 18;
    /**
     * Displacement limits; same conversion rule as the velocity limits.
     */
    public static double duLimitLow = 10;
    public static double duLimitMid = 30;
    public static double duLimitHigh = 60;
    public static int decimalPlaces = 2;
    public static int loadCount = 0;
    public static boolean lockEnabled = false;
    public static String plantName = "";
    public static String machineName = "";
    /**
     * Eight per-point names with their attach types at matching indexes; load and save both loop
     * over exactly eight slots.
     */
    public static String pointNames[] = new String[]{"", "", "", "", "", "", "", ""};
    public static AttachType attachTypes[] = new AttachType[]{AttachType.Vertical, AttachType.Vertical, AttachType.Vertical,
            AttachType.Vertical, AttachType.Vertical, AttachType.Vertical, AttachType.Vertical,
            AttachType.Vertical};
    /**
     * Maps each logical key to the text used as the first CSV field; every entry maps to itself,
     * and since both load and save go through this map, changing a value renames the key on disk
     * in both directions, so files written with the old text are no longer read for that key.
     */
    private static final HashMap<String, String> keyLabels = new HashMap<String, String>()
    {
        {
            put("Pickup", "Pickup");
            put("Sensitivity", "Sensitivity");
            put("UNIT", "UNIT");
            put("ALPF", "ALPF");
            put("DHPF", "DHPF");
            put("AULimit", "AULimit");
            put("VULimit", "VULimit");
            put("DULimit", "DULimit");
            put("Lock", "Lock");
            put("RootFolder", "RootFolder");
            put("OutputFolder", "OutputFolder");
            put("SetupFolder", "SetupFolder");
            put("Plant", "Plant");
            put("Machine", "Machine");
            put("Point", "Point");
            put("AttachType", "AttachType");
        }
    };

    /**
     * Reads setting.csv line by line, dispatching on the first comma-separated token; unknown keys
     * and blank lines are skipped, and a missing file leaves every value as it was.
     * StringTokenizer drops empty fields, so "Plant," yields no value token and consecutive commas
     * shift later values left. Only IOException is caught; a bad number or a key line missing a
     * required token throws NumberFormatException or NoSuchElementException out to the caller.
     */
    public static void loadSettings()
    {
        Log.d("test", "SetupFolder = " + setupFolder);
        // setupFolder names the folder holding the file, so it must be set first; a SetupFolder
        // line inside the file can then replace it for later saves.
        String filePath = setupFolder + "/setting.csv";
        File file = new File(filePath);
        if (!file.exists())
            return;
        try {
            FileInputStream fis = new FileInputStream(new File(filePath));
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line, ",");
                if (st.hasMoreTokens()) {
                    String key = st.nextToken();
                    // If no SensorType label matches, pickupModel keeps its prior value; the ALPF
                    // and DHPF lookups below behave the same way.
                    if (key.equals(SettingsFile.keyLabels.get("Pickup"))) {
                        final String modelNumber = st.nextToken();
                        for (SensorType type : SensorType.values()) {
                            if (modelNumber.equals(type.label())) {
                                SettingsState.pickupModel = type;
                                break;
                            }
                        }
                    }
                    else if (key.equals(SettingsFile.keyLabels.get("Sensitivity"))) {
                        if (st.hasMoreTokens()) {
                            // Read in the file's stored form; it is converted to the current unit
                            // only after all lines are read.
                            SettingsState.sensitivity = Double.valueOf(st.nextToken());
                        }
                    }
                    else if (key.equals(SettingsFile.keyLabels.get("UNIT"))) {
                        // A first token equal to the Metric label reads a second token: the ms2
                        // label gives ISOmps, anything else ISOg. Any other first token gives
                        // English without reading a second token.
                        SettingsState.accelUnit = st.nextToken().equals(UnitSystem.Metric.label()) ?
                                st.nextToken().equals(UnitSystem.ms2.label()) ? AccelerationUnit.ISOmps : AccelerationUnit.ISOg : AccelerationUnit.English;
                    }
                    else if (key.equals(SettingsFile.keyLabels.get("ALPF"))) {
                        final String sFrequency = st.nextToken();
                        for (SampleRate rate : SampleRate.values()) {
                            if (sFrequency.equals(rate.label())) {
                                // The stored frequency text is mapped back to an index by matching
                                // labels, not parsed as a number.
                                SettingsState.lowPassIndex = rate.index();
                                break;
                            }
                        }
                    }
                    else if (key.equals(SettingsFile.keyLabels.get("DHPF"))) {
                        if (st.hasMoreTokens()) {
                            final String sCutoff = st.nextToken();
                            for (CutoffLevel level: CutoffLevel.values()) {
                                if (sCutoff.equals(level.label())) {
                                    SettingsState.highPassIndex = level.index();
                                    break;
                                }
                            }
                        }
                    }
                    else if (key.equals(SettingsFile.keyLabels.get("AULimit"))) {

                        // All three values are required; a shorter line throws after the earlier
                        // limits in it have already been set.
                        SettingsFile.auLimitLow = Double.valueOf(st.nextToken());
                        SettingsFile.auLimitMid = Double.valueOf(st.nextToken());
                        SettingsFile.auLimitHigh = Double.valueOf(st.nextToken());
                    }
                    else if (key.equals(SettingsFile.keyLabels.get("VULimit"))) {

                        SettingsFile.vuLimitLow = Double.valueOf(st.nextToken());
                        SettingsFile.vuLimitMid = Double.valueOf(st.nextToken());
                        SettingsFile.vuLimitHigh = Double.valueOf(st.nextToken());
                    }
                    else if (key.equals(SettingsFile.keyLabels.get("DULimit"))) {
                        SettingsFile.duLimitLow = Double.valueOf(st.nextToken());
                        SettingsFile.duLimitMid = Double.valueOf(st.nextToken());
                        SettingsFile.duLimitHigh = Double.valueOf(st.nextToken());
                    }

                    else if (key.equals(SettingsFile.keyLabels.get("Lock")))
                    {
                        if (st.hasMoreTokens())
                        {
                            // Boolean.valueOf yields true only for "true" in any letter case; any
                            // other text gives false.
                            SettingsFile.lockEnabled = Boolean.valueOf(st.nextToken());
                        }
                    }
                    else if (key.equals(SettingsFile.keyLabels.get("RootFolder")))
                    {
                        if (st.hasMoreTokens()) {
                            SettingsFile.rootFolder = st.nextToken();
                        }
                    }
                    else if (key.equals(SettingsFile.keyLabels.get("OutputFolder")))
                    {
                        if (st.hasMoreTokens())
                        {
                            SettingsFile.outputFolder = st.nextToken();
                        }
                    }
                    else if (key.equals(SettingsFile.keyLabels.get("SetupFolder")))
                    {
                        if (st.hasMoreTokens())
                        {
                            SettingsFile.setupFolder = st.nextToken();
                        }
                    }
                    else if (key.equals(SettingsFile.keyLabels.get("Plant")))
                    {
                        if (st.hasMoreTokens())
                        {
                            SettingsFile.plantName = st.nextToken();
                        }
                    }
                    else if (key.equals(SettingsFile.keyLabels.get("Machine")))
                    {
                        if (st.hasMoreTokens())
                        {
                            SettingsFile.machineName = st.nextToken();
                        }
                    }
                    else if (key.equals(SettingsFile.keyLabels.get("Point")))
                    {
                        // Fills slots from index 0 in order; slots beyond the supplied count keep
                        // their previous names.
                        for (int i = 0; i < 8; i++)
                        {
                            if (st.hasMoreTokens())
                            {
                                SettingsFile.pointNames[i] = st.nextToken();
                            }
                        }
                    }
                    else if (key.equals(SettingsFile.keyLabels.get("AttachType")))
                    {
                        for (int i = 0; i < 8; i++)
                        {
                            if (st.hasMoreTokens())
                            {
                                // valueOf needs the exact enum constant name and throws
                                // IllegalArgumentException otherwise.
                                SettingsFile.attachTypes[i] = AttachType.valueOf(st.nextToken());
                            }
                        }
                    }
                }
            }
            reader.close();
            // Conversion runs after the whole file is read, so the UNIT line may come before or
            // after the values it governs. For ISOg, a stored auLimitMid of 29.41995 becomes
            // 29.41995 / 9.80665 = 3.0. English also divides the velocity and displacement limits
            // by 25.4, e.g. 7.1 / 25.4 ≈ 0.2795 before roundThreePlaces; ISOg leaves those two
            // sets as stored.
            switch (SettingsState.accelUnit) {
                case ISOg: {
                    SettingsState.sensitivity = UnitConversions.roundThreePlaces(SettingsState.sensitivity / 9.80665);
                    SettingsFile.auLimitLow = UnitConversions.roundThreePlaces(SettingsFile.auLimitLow / 9.80665);
                    SettingsFile.auLimitMid = UnitConversions.roundThreePlaces(SettingsFile.auLimitMid / 9.80665);
                    SettingsFile.auLimitHigh = UnitConversions.roundThreePlaces(SettingsFile.auLimitHigh / 9.80665);
                }   break;
                case English: {
                    SettingsState.sensitivity = UnitConversions.roundThreePlaces(SettingsState.sensitivity / 9.80665);
                    SettingsFile.auLimitLow = UnitConversions.roundThreePlaces(SettingsFile.auLimitLow / 9.80665);
                    SettingsFile.auLimitMid = UnitConversions.roundThreePlaces(SettingsFile.auLimitMid / 9.80665);
                    SettingsFile.auLimitHigh = UnitConversions.roundThreePlaces(SettingsFile.auLimitHigh / 9.80665);
                    SettingsFile.vuLimitLow = UnitConversions.roundThreePlaces(SettingsFile.vuLimitLow / 25.4);
                    SettingsFile.vuLimitMid = UnitConversions.roundThreePlaces(SettingsFile.vuLimitMid / 25.4);
                    SettingsFile.vuLimitHigh = UnitConversions.roundThreePlaces(SettingsFile.vuLimitHigh / 25.4);
                    SettingsFile.duLimitLow = UnitConversions.roundThreePlaces(SettingsFile.duLimitLow / 25.4);
                    SettingsFile.duLimitMid = UnitConversions.roundThreePlaces(SettingsFile.duLimitMid / 25.4);
                    SettingsFile.duLimitHigh = UnitConversions.roundThreePlaces(SettingsFile.duLimitHigh / 25.4);
                }   break;
                case ISOmps: {
                    // do nothing, this is the accelUnit stored in settings file
                }   break;
                default:
                    break;
            }
            // Reached only after a successful read; an IOException skips it.
            SettingsFile.currentFolder = SettingsFile.rootFolder + "/"
                    + SettingsFile.plantName + "/" + SettingsFile.machineName + "/";
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every setting as one key line in a fixed order, overwriting setting.csv in
     * setupFolder; if that folder does not exist the FileOutputStream fails and nothing is
     * written. Values are turned back into the file's stored form, the inverse of the conversion
     * at the end of loadSettings.
     */
    public static void saveSettings() {
        String filePath = setupFolder + "/setting.csv";
        try {
            FileOutputStream baos = new FileOutputStream(new File(filePath));
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(baos, "UTF-8"));
            // pickupModel must be non-null here.
            pw.println(SettingsFile.keyLabels.get("Pickup") + "," + SettingsState.pickupModel.label());

            String line;
            switch (SettingsState.accelUnit) {
                case ISOmps:
                    line = SettingsFile.keyLabels.get("Sensitivity") + "," + String.valueOf(SettingsState.sensitivity);
                    pw.println(line);
                    break;
                case ISOg:
                    // Back to the stored form: 22.05 in ISOg is written as 22.05 × 9.80665 ≈
                    // 216.237 after roundThreePlaces.
                    line = SettingsFile.keyLabels.get("Sensitivity") + "," + UnitConversions.roundThreePlaces(SettingsState.sensitivity * 9.80665);
                    pw.println(line);
                    break;
                case English:
                    line = SettingsFile.keyLabels.get("Sensitivity") + "," + UnitConversions.roundThreePlaces(SettingsState.sensitivity * 9.80665);
                    pw.println(line);
                    break;
            }

            switch (SettingsState.accelUnit) {
                case ISOmps:
                    // The pairs written here are the ones the UNIT branch of loadSettings maps
                    // back: Metric with ms2, Metric with g, and English with g.
                    line = SettingsFile.keyLabels.get("UNIT") + "," + UnitSystem.Metric.label() + "," + UnitSystem.ms2.label();
                    pw.println(line);
                    break;
                case ISOg:
                    line = SettingsFile.keyLabels.get("UNIT") + "," + UnitSystem.Metric.label() + "," + UnitSystem.g.label();
                    pw.println(line);
                    break;
                case English:
                    line = SettingsFile.keyLabels.get("UNIT") + "," + UnitSystem.English.label() + "," + UnitSystem.g.label();
                    pw.println(line);
                    break;
            }

            // Writes the frequency for the current index; loadSettings recovers the index only if
            // this text equals one of the SampleRate labels.
            line = SettingsFile.keyLabels.get("ALPF") + "," +
                    String.valueOf(SampleRate.frequencyFor(SettingsState.lowPassIndex));
            pw.println(line);

            line = SettingsFile.keyLabels.get("DHPF") + "," +
                    String.valueOf(CutoffLevel.cutoffFor(SettingsState.highPassIndex));
            pw.println(line);

            switch (SettingsState.accelUnit) {
                case ISOmps:
                    line = SettingsFile.keyLabels.get("AULimit") + "," + String.valueOf(SettingsFile.auLimitLow)
                            + "," + String.valueOf(SettingsFile.auLimitMid) + "," + String.valueOf(SettingsFile.auLimitHigh);
                    pw.println(line);

                    line = SettingsFile.keyLabels.get("VULimit") + "," + String.valueOf(SettingsFile.vuLimitLow)
                            + "," + String.valueOf(SettingsFile.vuLimitMid) + "," + String.valueOf(SettingsFile.vuLimitHigh);
                    pw.println(line);

                    line = SettingsFile.keyLabels.get("DULimit") + "," + String.valueOf(SettingsFile.duLimitLow)
                            + "," + String.valueOf(SettingsFile.duLimitMid) + "," + String.valueOf(SettingsFile.duLimitHigh);
                    pw.println(line);
                    break;
                case ISOg:
                    // Acceleration limits are multiplied back by 9.80665 for both g-based units;
                    // velocity and displacement are written unchanged for ISOg.
                    line = SettingsFile.keyLabels.get("AULimit") + "," + UnitConversions.roundThreePlaces(SettingsFile.auLimitLow * 9.80665)
                            + "," + UnitConversions.roundThreePlaces(SettingsFile.auLimitMid * 9.80665) + "," + UnitConversions.roundThreePlaces(SettingsFile.auLimitHigh * 9.80665);
                    pw.println(line);

                    line = SettingsFile.keyLabels.get("VULimit") + "," + String.valueOf(SettingsFile.vuLimitLow)
                            + "," + String.valueOf(SettingsFile.vuLimitMid) + "," + String.valueOf(SettingsFile.vuLimitHigh);
                    pw.println(line);

                    line = SettingsFile.keyLabels.get("DULimit") + "," + String.valueOf(SettingsFile.duLimitLow)
                            + "," + String.valueOf(SettingsFile.duLimitMid) + "," + String.valueOf(SettingsFile.duLimitHigh);
                    pw.println(line);
                    break;
                case English:
                    line = SettingsFile.keyLabels.get("AULimit") + "," + UnitConversions.roundThreePlaces(SettingsFile.auLimitLow * 9.80665)
                            + "," + UnitConversions.roundThreePlaces(SettingsFile.auLimitMid * 9.80665) + "," + UnitConversions.roundThreePlaces(SettingsFile.auLimitHigh * 9.80665);
                    pw.println(line);

                    // English velocity and displacement limits are multiplied by 25.4 and written
                    // without rounding, e.g. 0.28 × 25.4 = 7.112.
                    line = SettingsFile.keyLabels.get("VULimit") + "," + String.valueOf(SettingsFile.vuLimitLow * 25.4)
                            + "," + String.valueOf(SettingsFile.vuLimitMid * 25.4) + "," + String.valueOf(SettingsFile.vuLimitHigh * 25.4);
                    pw.println(line);

                    line = SettingsFile.keyLabels.get("DULimit") + "," + String.valueOf(SettingsFile.duLimitLow * 25.4)
                            + "," + String.valueOf(SettingsFile.duLimitMid * 25.4) + "," + String.valueOf(SettingsFile.duLimitHigh * 25.4);
                    pw.println(line);
                    break;
            }

            line = SettingsFile.keyLabels.get("Lock") + "," + String.valueOf(SettingsFile.lockEnabled);
            pw.println(line);

            line = SettingsFile.keyLabels.get("RootFolder") + "," + SettingsFile.rootFolder;
            pw.println(line);

            line = SettingsFile.keyLabels.get("OutputFolder") + "," + SettingsFile.outputFolder;
            pw.println(line);

            line = SettingsFile.keyLabels.get("SetupFolder") + "," + SettingsFile.setupFolder;
            pw.println(line);

            // The key is written even when the name is empty, giving a bare "Plant" line that
            // loadSettings reads as having no value, so the name already held is kept.
            pw.print(SettingsFile.keyLabels.get("Plant"));

            if (!SettingsFile.plantName.equals(""))
                pw.println("," + SettingsFile.plantName);
            else
                pw.println();

            pw.print(SettingsFile.keyLabels.get("Machine"));

            if (!SettingsFile.machineName.equals(""))
                pw.println("," + SettingsFile.machineName);
            else
                pw.println();

            pw.print(SettingsFile.keyLabels.get("Point"));

            // Only non-empty names are written, so on reload the names fill slots from index 0 in
            // order.
            for (int i = 0; i < 8; i++)
            {
                if (!SettingsFile.pointNames[i].equals(""))
                    pw.print("," + SettingsFile.pointNames[i]);
            }
            pw.println();

            pw.print(SettingsFile.keyLabels.get("AttachType"));

            // Attach types are written for the same slots as the non-empty point names, keeping
            // the two lists the same length.
            for (int i = 0; i < 8; i++)
            {
                if (!SettingsFile.pointNames[i].equals(""))
                    pw.print("," + SettingsFile.attachTypes[i].toString());
            }
            pw.println();
            pw.close();

            // Rebuilt after the file is closed, then created with mkdirs if absent; a failed
            // mkdirs is only logged.
            SettingsFile.currentFolder = SettingsFile.rootFolder + "/"
                    + SettingsFile.plantName + "/" + SettingsFile.machineName + "/";
            Log.d("test", SettingsFile.currentFolder);

            File dnRoot = new File(SettingsFile.currentFolder);
            if (!dnRoot.exists()){
                if (!dnRoot.mkdirs()) {
                    Log.d("test", "設定フォルダ作成に失敗");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
