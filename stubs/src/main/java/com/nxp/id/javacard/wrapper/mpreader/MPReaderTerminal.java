package com.nxp.id.javacard.wrapper.mpreader;

import java.io.IOException;
import java.io.UncheckedIOException;

import standin.CardLink;

/**
 * Stands in for the MP300/MP500 reader drivers' common type (com.nxp.id.javacard.wrapper.mpreader).
 * There is no reader here: power-up and APDUs go to the stand-in card through standin.CardLink.
 * The configuration "port:serial:resource:coupler:cardType[:tx:rx]" is kept as set. States
 * used here: 0 unknown (not open), 1 card absent, 4 card present.
 */
public abstract class MPReaderTerminal {
    private final CardLink link = new CardLink();
    private String[] config = new String[0];

    public void init(String cfg) {
        config = cfg == null ? new String[0] : cfg.split(":");
    }

    public void open() {
        try {
            link.open();
        } catch (IOException e) {
            throw new UncheckedIOException(getReaderName() + " " + String.join(":", config) + ": " + e.getMessage(), e);
        }
    }

    public void close() {
        link.close();
    }

    public String getReaderName() {
        return getClass().getSimpleName().replace("Terminal", "");
    }

    public int getState() {
        if (!link.isOpen())
            return 0;
        int s = link.state();
        return (s & 4) != 0 ? 4 : (s & 2) != 0 ? 1 : 0;
    }

    public byte[] getAtr() {
        try {
            return link.powerUp(3000, false);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] sendApdu(byte[] apdu) throws MPReaderTerminalException {
        try {
            return link.transmit(apdu, 0, apdu.length);
        } catch (IOException e) {
            throw new MPReaderTerminalException(e.getMessage());
        }
    }

    /** The stand-in card is a contact card: it has no UID, ATQ or SAK. */
    public int getUID() {
        return 0;
    }

    public int getATQ() {
        return 0;
    }

    public int getSAK() {
        return 0;
    }

    /** Reader clock in microseconds. */
    public long getTickCount() throws MPReaderTerminalException {
        return System.nanoTime() / 1000;
    }

    /** Time the card took for the last exchange, in nanoseconds. */
    public long getPiccResponseTime2(boolean stop) throws MPReaderTerminalException {
        return link.lastNanos();
    }
}
