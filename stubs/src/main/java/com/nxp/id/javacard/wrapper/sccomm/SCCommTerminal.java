package com.nxp.id.javacard.wrapper.sccomm;

import java.io.IOException;

import standin.CardLink;

/**
 * Stands in for the SCComm reader driver (com.nxp.id.javacard.wrapper.sccomm, a DLL wrapper).
 * Every reader type talks to the stand-in card through standin.CardLink: at the address in a
 * TCP reader name such as "I2C/TcpIp (host:port)", else at the stand-in card's settings. The
 * PCSC, COM port, I2C, SPI and TCP options are kept as set.
 * States: 0 disconnected, 1 available, 2 connected, 3 card active.
 */
public class SCCommTerminal {
    private CardLink link = new CardLink();
    private int state = 1;
    private String readerName;
    private int optionsPCSC, tcpIp, comPort = -1, i2cPower, i2cBitRate, i2cSlaveAddr, spiBitRate;
    private boolean i2cBird;

    public SCCommTerminal(byte options) throws SCCommTerminalException {
        optionsPCSC = options;
    }

    public void openTerminal(int type, String name) throws SCCommTerminalException {
        close();
        readerName = name;
        int colon = name == null ? -1 : name.lastIndexOf(':'), end = colon < 0 ? -1 : name.indexOf(')', colon);
        if (end > colon) {
            int start = Math.max(name.lastIndexOf('(', colon), name.lastIndexOf(' ', colon)) + 1;
            link = new CardLink(name.substring(start, colon), Integer.parseInt(name.substring(colon + 1, end).trim()));
        }
        try {
            link.open();
            state = 2;
        } catch (IOException e) {
            state = 0;
            throw new SCCommTerminalException("Cannot open reader " + getReaderName() + ": " + e.getMessage());
        }
    }

    public void close() throws SCCommTerminalException {
        link.close();
        state = 1;
    }

    public int getTerminalState() {
        return state;
    }

    public byte[] reset(boolean warm, int timeout) throws SCCommTerminalException {
        try {
            byte[] atr = link.powerUp(timeout, warm);
            state = atr == null ? 2 : 3;
            return atr;
        } catch (IOException e) {
            state = 0;
            throw new SCCommTerminalException(e.getMessage());
        }
    }

    public byte[] sendApdu(byte[] apdu, int off, int len) throws SCCommTerminalException {
        try {
            return link.transmit(apdu, off, len);
        } catch (IOException e) {
            state = 0;
            throw new SCCommTerminalException(e.getMessage());
        }
    }

    public byte[] sendraw(byte[] data, int off, int len, int timeout) throws SCCommTerminalException {
        return sendApdu(data, off, len);
    }

    public String[] getAvailableReaderList() {
        return new String[] { getReaderName() };
    }

    public String getReaderName() {
        return readerName != null ? readerName : "Stand-in card " + link;
    }

    /** The stand-in card is a contact card: it has no UID, ATQ or SAK. */
    public byte[] getUniqueIdentifier() {
        return null;
    }

    public byte[] getAnswerToRequest() {
        return null;
    }

    public byte getSelectAcknowledge() {
        return 0;
    }

    /** Duration of the last exchange in microseconds. */
    public long getProcessingTime() {
        return link.lastNanos() / 1000;
    }

    public int getOptionsPCSC() {
        return optionsPCSC;
    }

    public void setOptionsPCSC(int options) {
        optionsPCSC = options;
    }

    public void setTcpIp(int protocolFlags) {
        tcpIp = protocolFlags;
    }

    public void setComPort(int port) throws SCCommTerminalException {
        comPort = port;
    }

    public int getComPort() throws SCCommTerminalException {
        return comPort;
    }

    public void setI2CPowerOption(int option) {
        i2cPower = option;
    }

    public int getI2CPowerOption() {
        return i2cPower;
    }

    public void setI2CBirdIsUsed(boolean used) {
        i2cBird = used;
    }

    public boolean getI2CBirdIsUsed() {
        return i2cBird;
    }

    public void setI2CBitRateOption(int rate) {
        i2cBitRate = rate;
    }

    public int getI2CBitRateOption() {
        return i2cBitRate;
    }

    public void setI2CSlaveAddrOption(int address) {
        i2cSlaveAddr = address;
    }

    public int getI2CSlaveAddrOption() {
        return i2cSlaveAddr;
    }

    public void setSPIBitRateOption(int rate) {
        spiBitRate = rate;
    }

    public int getSPIBitRateOption() {
        return spiBitRate;
    }
}
