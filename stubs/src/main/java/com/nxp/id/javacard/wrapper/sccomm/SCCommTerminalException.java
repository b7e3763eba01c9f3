package com.nxp.id.javacard.wrapper.sccomm;

/** Stands in for the SCComm reader driver's error (com.nxp.id.javacard.wrapper.sccomm). */
public class SCCommTerminalException extends Exception {
    public SCCommTerminalException(String message) {
        super(message);
    }
}
