/*
 * Turns a raw sample buffer into processed signal settings and summary figures for acceleration,
 * velocity or displacement, and supplies severity zone tables, unit labels and per-channel
 * frequency limits. analyze copies the samples, then scales or integrates them through
 * SignalProcessor according to the requested quantity. It then asks PeakAnalyzer for peak, RMS and
 * crest values and writes them into a Measurement when one is passed. Unit labels and most zone
 * tables read SettingsState.accelUnit at call time, and zonesFromFile can take its limits from
 * limit.txt under SettingsFile.rootFolder.
 */
package uk.co.syvemex.CardVibroBase.settings;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;

import uk.co.syvemex.CardVibroBase.MyApp;
import uk.co.syvemex.CardVibroBase.model.AnalysisSettings;
import uk.co.syvemex.CardVibroBase.model.Pair;
import uk.co.syvemex.CardVibroBase.model.PeakAnalyzer;
import uk.co.syvemex.CardVibroBase.model.SignalProcessor;
import uk.co.syvemex.CardVibroBase.model.types.DetectionMode;
import uk.co.syvemex.CardVibroBase.model.types.Domain;
import uk.co.syvemex.CardVibroBase.model.types.Quantity;
import uk.co.syvemex.CardVibroBase.model.types.Scale;
import uk.co.syvemex.CardVibroBase.transport.settings.ChannelUnit;

@TargetApi(Build.VERSION_CODES.FROYO)
public class VibrationAnalysis
{
    /**
     * Plain result holder that analyze fills; the Taken flags start false and nothing in this
     * class sets them.
     */
    public static class Measurement {
        public boolean accelerationTaken = false;
        public boolean velocityTaken = false;
        public boolean displacementTaken = false;
        public boolean envelope1Taken = false;
        public boolean envelope2Taken = false;
        public boolean envelope3Taken = false;
        public boolean envelope4Taken = false;

        public double envelope3Rms;
        public double envelope3Crest;
        public double envelope4Peak;
        public double envelope4Rms;

        public double accelerationPeak;
        public double accelerationRms;
        public double accelerationCrest;
        public double envelope1Rms;

        public double envelope4Crest;
        public double envelope2Rms;

        public double velocityPeak;
        public double velocityRms;
        public double velocityCrest;
        public double envelope1Crest;

        public double envelope2Crest;
        public double displacementPeakToPeak;
        public double displacementPeak;
        public double displacementRms;
        public double envelope2Peak;

        public double envelope3Peak;
        public double envelope1Peak;

        public Measurement() {
        }
    }

    /**
     * One severity band from min to max, whose toString gives only the label, so a Zone can be
     * shown directly as text.
     */
    public static class Zone {
        public double min;
        public double max;
        public String label;

        public Zone() {
        }

        public String toString() {
            return label;
        }
    }

    /**
     * Pairs a numeric index with display text, and toString returns only the text.
     */
    public static class NamedValue {
        public long index;
        public String text;

        public NamedValue() {
        }

        public String toString() {
            return text;
        }
    }

    /**
     * ISOg labels acceleration in g and ISOmps in m/s², while English uses g with inch-based
     * velocity and displacement.
     */
    public enum AccelerationUnit {
        ISOg, English, ISOmps
    }

    public static String accelerationUnit() {
        // Only ISOmps reports m/s^2, and English and ISOg both report g.
        return SettingsState.accelUnit == AccelerationUnit.ISOmps
            ? "m/s^2" : "g";
    }

    public static String displacementUnit() {
        // Both ISO systems give um and only English gives mil.
        return SettingsState.accelUnit == AccelerationUnit.ISOg
            ? "um" : (SettingsState.accelUnit == AccelerationUnit.ISOmps
            ? "um" : "mil");
    }

    public static String velocityUnit() {
        return (SettingsState.accelUnit == AccelerationUnit.ISOg
            ? "mm/s" : ((SettingsState.accelUnit == AccelerationUnit.ISOmps)
            ? "mm/s" : "inch/s"));
    }

    /**
     * scaleLabels and scaleValues run in parallel, the label at index i naming the value at index
     * i, such as "0.5" with 0.5.
     */
    public static final String scaleLabels[] = { "0.1", "0.5", "1" };
    public static final double scaleValues[] = { 0.1, 0.5, 1 };
    public static final String scaleLabelsWide[] = { "0.1", "0.5", "1.0",
        "3.0", "5.0" };

    public static class ZoneTables {
        /**
         * zoneType picks the built-in limits: 1 and 2 have their own sets, and any other value,
         * including 0 or a negative, uses 1, 3, 6. The three limits end up as the upper bounds of
         * Good, Fair and Caution, and Danger runs to Double.MAX_VALUE.
         */
        public static Zone[] zonesFromFile(int zoneType) {
            double zones[] = new double[3];
            Zone[] result = new Zone[4];

            switch (zoneType) {
                case 1:
                    zones[0] = 2.8;
                    zones[1] = 7.1;
                    zones[2] = 18;
                    break;
                case 2:
                    zones[0] = 10;
                    zones[1] = 30;
                    zones[2] = 60;
                    break;
                default:
                    zones[0] = 1;
                    zones[1] = 3;
                    zones[2] = 6;
                    break;
            }

            // The line of limit.txt with the index zoneType overrides the default limits
            try {
                File root = new File(SettingsFile.rootFolder);
                File limitFile = new File(root.toString()+"/limit.txt");
                // If the file is absent, FileReader throws FileNotFoundException, which the catch
                // below takes, so the built-in limits stay; an error part-way through keeps any
                // values already read.
                FileReader fileReader = new FileReader(limitFile);
                StreamTokenizer stkn=new StreamTokenizer(fileReader);

                // // comments are skipped, and line ends come back as TT_EOL tokens, which the
                // loop needs in order to count records.
                stkn.slashSlashComments(true);
                stkn.eolIsSignificant(true);

                int readValue;
                int numTokensPerLine = 0;
                int numRecords = 0;

                // Only lines holding at least one number count as records, so words and blank
                // lines are skipped. Record zoneType, counted from 0, supplies up to three numbers
                // and any extra ones are ignored. With lines "1 2 3" and "4 5 6", zoneType 1 gives
                // limits 4, 5, 6, while a record with only two numbers keeps the default third
                // limit.
                readLoop:
                while(true) {
                    readValue = stkn.nextToken();
                    switch (readValue) {
                        case StreamTokenizer.TT_EOF:
                            fileReader.close();
                            break readLoop;

                        case StreamTokenizer.TT_EOL:
                            if (numTokensPerLine > 0)
                                numRecords++;
                            numTokensPerLine = 0;
                            break;

                        case StreamTokenizer.TT_NUMBER:
                            if(numRecords==zoneType) {
                                if(numTokensPerLine<3)
                                    zones[numTokensPerLine] = stkn.nval;
                            }
                            numTokensPerLine++;
                            break;
                    }
                }
            } catch (IOException e) {
                // keep the default limits
            }

            // Adjacent bands share boundaries: each min equals the previous band's max.
            Zone z0 = new Zone(); z0.min = 0; z0.max = zones[0]; z0.label = "Good";
            Zone z1 = new Zone(); z1.min = zones[0]; z1.max = zones[1]; z1.label = "Fair";
            Zone z2 = new Zone(); z2.min = zones[1]; z2.max = zones[2]; z2.label = "Caution";
            Zone z3 = new Zone(); z3.min = zones[2]; z3.max = Double.MAX_VALUE; z3.label = "Danger";

            result[0] = z0; result[1] = z1; result[2] = z2; result[3] = z3;

            return result;
        }

        /**
         * Both ISO systems share one limit set and English uses another, groups 1 and 2 get
         * identical limits, and any group other than 0, 1 or 2 takes the last set; English with
         * group 5 gives 0.134, 0.276, 0.431.
         */
        public static Zone[] machineZones(long machineGroup) {
            double zones[] = new double[3];
            Zone result[] = new Zone[4];

            if (SettingsState.accelUnit == AccelerationUnit.ISOg ||
                SettingsState.accelUnit == AccelerationUnit.ISOmps) {
                if (machineGroup == 0) {
                    zones[0] = 1.4;
                    zones[1] = 2.8;
                    zones[2] = 4.5;
                } else if (machineGroup == 1) {
                    zones[0] = 2.3;
                    zones[1] = 4.5;
                    zones[2] = 7.1;
                } else if (machineGroup == 2) {
                    zones[0] = 2.3;
                    zones[1] = 4.5;
                    zones[2] = 7.1;
                } else {
                    zones[0] = 3.5;
                    zones[1] = 7.1;
                    zones[2] = 11;
                }
            } else {
                if (machineGroup == 0) {
                    zones[0] = 0.057;
                    zones[1] = 0.113;
                    zones[2] = 0.177;
                } else if (machineGroup == 1) {
                    zones[0] = 0.092;
                    zones[1] = 0.177;
                    zones[2] = 0.276;
                } else if (machineGroup == 2) {
                    zones[0] = 0.092;
                    zones[1] = 0.177;
                    zones[2] = 0.276;
                } else {
                    zones[0] = 0.134;
                    zones[1] = 0.276;
                    zones[2] = 0.431;
                }
            }

            // Bands are labelled by machine size, bounded by the three limits, and the top band is
            // open to Double.MAX_VALUE.
            Zone z0 = new Zone(); z0.min = 0; z0.max = zones[0]; z0.label = "Small Machine";
            Zone z1 = new Zone(); z1.min = zones[0]; z1.max = zones[1]; z1.label = "Medium Machine";
            Zone z2 = new Zone(); z2.min = zones[1]; z2.max = zones[2]; z2.label = "Large Machine A";
            Zone z3 = new Zone(); z3.min = zones[2]; z3.max = Double.MAX_VALUE; z3.label = "Large Machine B";

            result[0] = z0; result[1] = z1; result[2] = z2; result[3] = z3;

            return result;
        }

        /**
         * Here ISOg and English share one set and only ISOmps uses the other, and any group other
         * than 0 or 1, negatives included, takes the widest set, so ISOmps with group 7 gives 10,
         * 40, 100.
         */
        public static Zone[] generalZones(int machineGroup) {
            double zones[] = new double[3];
            Zone[] result = new Zone[4];

            if(SettingsState.accelUnit == AccelerationUnit.ISOg ||
               SettingsState.accelUnit == AccelerationUnit.English) {
                if (machineGroup == 0) {
                    zones[0] = 0.5;
                    zones[1] = 1.0;
                    zones[2] = 2.0;
                } else if (machineGroup == 1) {
                    zones[0] = 0.75;
                    zones[1] = 2.0;
                    zones[2] = 4.0;
                } else {
                    zones[0] = 1.0;
                    zones[1] = 4.0;
                    zones[2] = 10.0;
                }
            } else {
                if (machineGroup == 0) {
                    zones[0] = 5;
                    zones[1] = 10;
                    zones[2] = 20;
                } else if (machineGroup == 1) {
                    zones[0] = 7.5;
                    zones[1] = 20;
                    zones[2] = 40;
                } else {
                    zones[0] = 10;
                    zones[1] = 40;
                    zones[2] = 100;
                }
            }

            Zone z0 = new Zone(); z0.min = 0; z0.max = zones[0]; z0.label = "Good";
            Zone z1 = new Zone(); z1.min = zones[0]; z1.max = zones[1]; z1.label = "Fair";
            Zone z2 = new Zone(); z2.min = zones[1]; z2.max = zones[2]; z2.label = "Caution";
            Zone z3 = new Zone(); z3.min = zones[2]; z3.max = Double.MAX_VALUE; z3.label = "Danger";

            result[0] = z0; result[1] = z1; result[2] = z2; result[3] = z3;

            return result;
        }
    }

    /**
     * SE1 depends on the app variant (125 for WMV, otherwise 50), SE2 and V share 1000, and any
     * unit not listed falls to 30000; a null unit throws NullPointerException at the switch.
     */
    public static int maxFrequencyFor(ChannelUnit unit)
    {
        switch (unit) {
            case D:   return 250;

            case SE1: return (MyApp.getVariant() == MyApp.AppVariant.WMV) ? 125 : 50;

            case SE2:
            case V:   return 1000;

            case SE3: return 10000;

            case SE4: return 15000;

            default:  return 30000;
        }
    }

    /**
     * Works on a copy of samples, so the caller's array is never changed; fs goes into resolution,
     * and calculateFft marks the data as FFT or time waveform. When m is null only the processed
     * settings come back, and no figures are stored.
     */
    public static AnalysisSettings analyze(Measurement m,
                                           double[] samples,
                                           double fs,
                                           Quantity quantity,
                                           boolean calculateFft) {
        AnalysisSettings peakSettings = new AnalysisSettings();
        peakSettings.samples = UnitConversions.copyArray(samples);
        peakSettings.unit = Quantity.Acceleration;
        peakSettings.resolution = fs;
        peakSettings.displayMode = Scale.Normal;
        peakSettings.waveform = calculateFft ? Domain.FFT : Domain.TimeWaveform;
        peakSettings.detectionMode = DetectionMode.Normal;
        double lowCutoff = 5.0;
        double scale = 1;

        // Acceleration is only rescaled, and the loop is skipped when the factor is 1.0, which is
        // the case for ISOg and English.
        if (quantity == Quantity.Acceleration) {
            scale = UnitConversions.accelerationScale();
            if (scale != 1.0) {
                peakSettings.samples = UnitConversions.scaleArray(peakSettings.samples, scale);
            }
        } else if (quantity == Quantity.Velocity) {
            scale = 9810.0 * UnitConversions.velocityScale();
            // In FFT mode the bins that calculateBinRange reports for 0 to lowCutoff (5) are
            // zeroed before integration, so that content never enters it.
            if (calculateFft) {
                Pair range = new Pair();
                PeakAnalyzer.calculateBinRange(peakSettings, 0, lowCutoff, range);
                for (int i = range.first; i <= range.second; i++) {
                    peakSettings.samples[i] = 0;
                }
            }
            SignalProcessor.integrateToVelocity(peakSettings, scale, UnitConversions.displacementScale());
            // clear the first and last 1% of the samples
            for (int i = 0; i < (int)(peakSettings.samples.length * 0.01); i++) {
                peakSettings.samples[i] = 0;
            }
            // With fewer than 100 samples the 1% count is 0, so neither clearing loop changes
            // anything.
            for (int i = peakSettings.samples.length - 1; i > peakSettings.samples.length - (int)(peakSettings.samples.length * 0.01); i--) {
                peakSettings.samples[i] = 0;
            }
        } else if (quantity == Quantity.Displacement) {
            // English gives 0.03937 × 1000 = 39.37 and the ISO systems give 1000.
            scale = UnitConversions.displacementScale() * 1000.0;
            if (calculateFft) {
                Pair range = new Pair();
                PeakAnalyzer.calculateBinRange(peakSettings, 0, lowCutoff, range);
                for (int i = range.first; i <= range.second; i++) {
                    peakSettings.samples[i] = 0;
                }
            }
            // Same low-bin clearing and edge trimming as the velocity path, but through the
            // displacement integrator.
            SignalProcessor.integrateToDisplacement(peakSettings, 9810.0, scale);
            // clear the first and last 1% of the samples
            for (int i = 0; i < (int)(peakSettings.samples.length * 0.01); i++) {
                peakSettings.samples[i] = 0;
            }
            for (int i = peakSettings.samples.length - 1; i > peakSettings.samples.length - (int)(peakSettings.samples.length * 0.01); i--) {
                peakSettings.samples[i] = 0;
            }
        } else {
            scale = 1.0;
        }

        if (m != null) {
            // The peak is the lower field of findPeak's result, taken from the processed samples.
            double peak = PeakAnalyzer.findPeak(peakSettings).lower;
            // Only a displacement analysis touches the displacement figures.
            if (calculateFft && quantity == Quantity.Displacement) {
                m.displacementRms = PeakAnalyzer.findPeak(peakSettings).upper;
            }
            // RMS and crest are computed for every quantity, even where they are not stored.
            double rms = PeakAnalyzer.computeRms(peakSettings);
            double crestFactor = PeakAnalyzer.computeCrestFactor(peakSettings);

            if (quantity == Quantity.Acceleration) {
                m.accelerationRms = rms;
                m.accelerationPeak = peak;
                m.accelerationCrest = crestFactor;
                Log.d("Analysis", "ARMS: " + rms + ", APK:" + peak + ", Scale: " + scale);
            } else if (quantity == Quantity.Velocity) {
                m.velocityRms = rms;
                m.velocityPeak = peak;
                m.velocityCrest = crestFactor;
                Log.d("Analysis", "VRMS: " + rms + ", VPK:" + peak + ", Scale: " + scale);
            } else if (quantity == Quantity.Displacement) {
                m.displacementPeak = 0;
                // Peak-to-peak is twice the single peak, so a peak of 0.8 records 1.6.
                m.displacementPeakToPeak = peak * 2;
                m.displacementRms = 0;
                Log.d("Analysis", "DRMS: " + rms + ", DPK:" + peak + ", Scale: " + scale);
            }
        }

        // The unit stays Acceleration through processing and peak and RMS work, and becomes the
        // requested quantity only here, just before returning.
        peakSettings.unit = quantity;

        return peakSettings;
    }
}
