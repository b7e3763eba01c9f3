package com.nxp.id.javacard.wrapper.mp500;

import com.nxp.id.javacard.wrapper.mpreader.MPReaderTerminal;

/** Stands in for the MP500 reader driver (com.nxp.id.javacard.wrapper.mp500): see MPReaderTerminal. */
public class MP500Terminal extends MPReaderTerminal {
}
