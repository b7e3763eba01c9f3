// Stand-in for the line editor of the outside com.ibm.util library: a plain reader of standard
// input without editing or history.
package com.ibm.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EditLine {

    private static InputStream source;
    private static BufferedReader reader;

    /** Line editing is not at hand: false when it is asked for. */
    public static boolean useEdit(boolean enable) {
        return !enable;
    }

    /** Prints the prompt and reads one line of standard input; null at its end. */
    public static synchronized String readLine(String prompt) {
        if (source != System.in) {
            source = System.in;
            reader = new BufferedReader(new InputStreamReader(source));
        }
        System.out.print(prompt);
        System.out.flush();
        try {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    /** Without an editor there is no history to feed. */
    public static void addToHistory(String line) {
    }
}
