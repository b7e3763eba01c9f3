/*
 * Stands in for a terminal when none is connected: the four-argument send throws an Error, open
 * and close do nothing, getState reports 1, and the three waitForCard variants, sendWithoutLog and
 * the masked send all return null instead of card data.
 */
package com.ibm.jc.tools;

import com.ibm.jc.JCTerminal;

/**
 * Terminal stub used when not connected to a terminal.
 */
class NullJCTerminal extends JCTerminal
{
    public byte[] send(int cla, byte[] data, int bLc, int bLe)
    {
        throw new Error("Not connected to a terminal");
    }
    public void open() {}
    public void close() {}

    public int getState()
    {
        return 1;
    }

    public byte[] waitForCard(int timeoutMillis)
    {
        return null;
    }

    public byte[] waitForCard(int timeoutMillis, boolean powerUp)
    {
        return null;
    }

    public byte[] waitForCard(int timeoutMillis, boolean powerUp, boolean now)
    {
        return null;
    }

    public byte[] sendWithoutLog(int cla, byte[] data, int offset, int bLc)
    {
        return null;
    }

    /**
     * Returns null rather than throwing, unlike the four-argument send.
     */
    public byte[] send(int cla, byte[] data, int offset, int bLc, byte xorMask)
    {
        return null;
    }


}
