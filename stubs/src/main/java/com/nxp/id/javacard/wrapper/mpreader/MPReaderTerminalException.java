package com.nxp.id.javacard.wrapper.mpreader;

/** Stands in for the MP300/MP500 reader driver's error (com.nxp.id.javacard.wrapper.mpreader). */
public class MPReaderTerminalException extends Exception {
    public MPReaderTerminalException(String message) {
        super(message);
    }
}
