package com.nxp.id.javacard.wrapper.scr01;

/** Stands in for the SCR01 reader driver's error (com.nxp.id.javacard.wrapper.scr01). */
public class SCRTerminalException extends Exception {
    public SCRTerminalException(String message) {
        super(message);
    }
}
