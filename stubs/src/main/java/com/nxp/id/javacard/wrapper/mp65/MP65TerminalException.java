package com.nxp.id.javacard.wrapper.mp65;

/** Stands in for the MP65 reader driver's error (com.nxp.id.javacard.wrapper.mp65). */
public class MP65TerminalException extends Exception {
    public MP65TerminalException(String message) {
        super(message);
    }
}
