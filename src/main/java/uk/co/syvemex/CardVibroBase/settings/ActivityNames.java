package uk.co.syvemex.CardVibroBase.settings;

/** Fully qualified class name of the main settings screen.
 */
public class ActivityNames {
    /**
     * Held as a plain string, so renaming or moving that class does not update this value.
     */
    public static String mainSettingsClass = "uk.co.syvemex.MainSettings";

}
