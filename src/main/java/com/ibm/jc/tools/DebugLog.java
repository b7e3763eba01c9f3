package com.ibm.jc.tools;

import com.ibm.util.Hex;

import java.io.FileWriter;
import java.io.IOException;

/**
 * The debug log: ATRs, error lines and every APDU result are appended to the file that the
 * setting DEBUG.LOG names. Without that setting nothing is written.
 */
public class DebugLog {

    public static void logAtr(int atrStatus, byte[] atr) {
        write("ATR: " + hex(atr) + " (status " + atrStatus + ")");
    }

    public static void record(byte[] response) {
        write("<= " + hex(response));
    }

    /**
     * Reads DEBUG.LOG on every call and reopens the file in append mode for each line.
     * Synchronized so lines from concurrent callers do not interleave. Write failures are dropped.
     */
    public static synchronized void write(String line) {
        String file = ConfigSettings.get("DEBUG.LOG");
        if (file == null)
            return;
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(line + System.lineSeparator());
        } catch (IOException e) {
        }
    }

    private static String hex(byte[] data) {
        return data == null ? "-" : Hex.toString(data);
    }
}
