package com.nxp.id.javacard.wrapper.mp65;

import java.io.IOException;
import java.io.UncheckedIOException;

import standin.CardLink;

/**
 * Stands in for the MP65 reader driver (com.nxp.id.javacard.wrapper.mp65). There is no reader
 * here: power-up and APDUs go to the stand-in card through standin.CardLink. The configuration
 * "interface:voltage:frequency:port:serial" is kept as set.
 */
public class MP65Terminal {
    private final CardLink link = new CardLink();
    private String[] config = new String[0];

    public MP65Terminal() throws MP65TerminalException {
    }

    public void init(String cfg) {
        config = cfg == null ? new String[0] : cfg.split(":");
    }

    public void open() {
        try {
            link.open();
        } catch (IOException e) {
            throw new UncheckedIOException("MP65 " + String.join(":", config) + ": " + e.getMessage(), e);
        }
    }

    public void close() {
        link.close();
    }

    /** JCTerminal state bits of the card. */
    public int getCardState() {
        return link.state();
    }

    public byte[] getAtr() {
        try {
            return link.powerUp(3000, false);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] sendApdu(byte[] apdu) {
        try {
            return link.transmit(apdu, 0, apdu.length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
