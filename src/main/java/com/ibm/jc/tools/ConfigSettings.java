package com.ibm.jc.tools;

/**
 * The shell's settings (PRINT.STACKTRACE, JCOPDIR, user.home, ...), read from the system
 * properties.
 */
public class ConfigSettings {

    /**
     * Returns null when the property is not set; the two-argument form supplies a default.
     */
    public static String get(String key) {
        return System.getProperty(key);
    }

    public static String get(String key, String dflt) {
        return System.getProperty(key, dflt);
    }
}
