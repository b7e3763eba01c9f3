package com.nxp.id.javacard.wrapper.mp300;

import com.nxp.id.javacard.wrapper.mpreader.MPReaderTerminal;

/** Stands in for the MP300 reader driver (com.nxp.id.javacard.wrapper.mp300): see MPReaderTerminal. */
public class MP300Terminal extends MPReaderTerminal {
}
