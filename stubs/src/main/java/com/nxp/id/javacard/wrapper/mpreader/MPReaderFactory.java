package com.nxp.id.javacard.wrapper.mpreader;

import com.nxp.id.javacard.wrapper.mp300.MP300Terminal;
import com.nxp.id.javacard.wrapper.mp500.MP500Terminal;

/** Stands in for the MP reader drivers' factory (com.nxp.id.javacard.wrapper.mpreader). */
public class MPReaderFactory {
    public static MPReaderTerminal getInstance(String name) throws MPReaderTerminalException {
        if ("MP300".equals(name))
            return new MP300Terminal();
        if ("MP500".equals(name))
            return new MP500Terminal();
        throw new MPReaderTerminalException("Unknown MP reader " + name);
    }
}
