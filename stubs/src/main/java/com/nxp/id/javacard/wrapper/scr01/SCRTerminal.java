package com.nxp.id.javacard.wrapper.scr01;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HexFormat;

import standin.CardLink;

/**
 * Stands in for the SCR01 reader driver (com.nxp.id.javacard.wrapper.scr01). There is no reader
 * here: every interface (ISO7816, SWP, DWP, SPI, I2C) powers up and exchanges with the stand-in
 * card through standin.CardLink. Voltages, frequencies, timings, gates, triggers and I/O settings
 * are kept as set. States: 0 disconnected, 1 available, 2 connected, 3 card active.
 */
public class SCRTerminal {
    /** When set, exchanges go to the log file opened by startLog. */
    public static boolean START_LOG = false;
    private static int selectedSerial = 1;

    private static final int SPI = 0, SWP = 1, ISO = 2, I2C = 3;
    private static final int[] FI = { 372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0 };
    private static final int[] DI = { 0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0 };

    private final CardLink link = new CardLink();
    private int state = 1;
    private double voltage = 3.0, frequency = 5.0, swpFrequency = 1.0, bitRate = 1000.0, iccTrigger, vtpTrigger;
    private byte controlByte = 0x50, gate = 1, iface, activationMode, powerCycle, autoAck, fi = 1, di = 1, ns, nr;
    private byte[] ioConfig = new byte[3], pins = new byte[3];
    private int swpActivationTime, swpActSyncTime, swpWaitingTime = 1000, trigger1, trigger2;
    private final int[] executionTime = new int[4];
    private byte[] rawReply = new byte[0];
    private PrintWriter log;

    public SCRTerminal() throws SCRTerminalException {
    }

    public SCRTerminal(double volt) throws SCRTerminalException {
        voltage = volt;
    }

    public SCRTerminal(double volt, double freq) throws SCRTerminalException {
        this(volt);
        frequency = freq;
    }

    public SCRTerminal(double volt, double freq, byte control) throws SCRTerminalException {
        this(volt, freq);
        controlByte = control;
    }

    public static void selectSCR01BySerialNumber(int serial) throws SCRTerminalException {
        selectedSerial = serial;
    }

    public int scr01SerialNumber() {
        return selectedSerial;
    }

    public String[] getAvailableReaderList() throws SCRTerminalException {
        return new String[] { "SCR01 " + selectedSerial + " (card at " + link + ")" };
    }

    /** Connects to the card; 0 = ok, 1 = no reader (card) reachable. */
    public int initialize() {
        try {
            link.open();
            state = 2;
            return 0;
        } catch (IOException e) {
            state = 0;
            return 1;
        }
    }

    public int initialize(double volt) {
        voltage = volt;
        return initialize();
    }

    public int initialize(double volt, double freq) {
        frequency = freq;
        return initialize(volt);
    }

    public void close() throws SCRTerminalException {
        link.close();
        state = 1;
    }

    public int getTerminalState() {
        return state;
    }

    // ------------------------------------------------------------------ activation

    public byte[] activate(int protocol) throws SCRTerminalException {
        return powerUp(false);
    }

    public byte[] iso7816ActivateCold(int protocol) throws SCRTerminalException {
        return powerUp(false);
    }

    public byte[] iso7816ActivateWarm(int protocol) throws SCRTerminalException {
        return powerUp(true);
    }

    public byte[] dualCommActivate(byte dualInterface, double volt, double swpFreq, double rate, boolean warm) throws SCRTerminalException {
        iface = dualInterface;
        voltage = volt;
        swpFrequency = swpFreq;
        bitRate = rate;
        return powerUp(warm);
    }

    public byte[] swpActivate(byte swpInterface, double volt, double swpFreq, byte mode, byte cycle) throws SCRTerminalException {
        iface = swpInterface;
        voltage = volt;
        swpFrequency = swpFreq;
        activationMode = mode;
        powerCycle = cycle;
        return powerUp(false);
    }

    public void spiPreActivation(double volt, boolean warm) throws SCRTerminalException {
        voltage = volt;
    }

    public byte[] spiActivate(double rate) throws SCRTerminalException {
        bitRate = rate;
        return powerUp(false);
    }

    public byte[] scr01ScI2cActivation(double rate, double volt, byte io, byte rst, byte clk, byte cycle) throws SCRTerminalException {
        powerCycle = cycle;
        return scr01RawI2cPreActivation(rate, volt, io, rst, clk);
    }

    public byte[] scr01RawI2cPreActivation(double rate, double volt, byte io, byte rst, byte clk) throws SCRTerminalException {
        bitRate = rate;
        voltage = volt;
        pins = new byte[] { io, rst, clk };
        return powerUp(false);
    }

    public int scr01SwpActivate(double volt, byte powerMode, byte active) throws SCRTerminalException {
        voltage = volt;
        activationMode = powerMode;
        if (active != 0)
            powerUp(false);
        else if (state == 3)
            state = 2;
        return 0;
    }

    private byte[] powerUp(boolean warm) throws SCRTerminalException {
        try {
            byte[] atr = link.powerUp(swpWaitingTime, warm);
            state = atr == null ? 2 : 3;
            log("ATR", null, atr);
            return atr;
        } catch (IOException e) {
            state = 0;
            throw new SCRTerminalException(e.getMessage());
        }
    }

    // ------------------------------------------------------------------ exchanges

    private byte[] exchange(int where, byte[] apdu, int off, int len) throws SCRTerminalException {
        try {
            byte[] r = link.transmit(apdu, off, len);
            executionTime[where] = (int) (link.lastNanos() / 1000);
            byte[] c = new byte[len];
            System.arraycopy(apdu, off, c, 0, len);
            log(" => ", c, r);
            return r;
        } catch (IOException e) {
            state = 0;
            throw new SCRTerminalException(e.getMessage());
        }
    }

    public byte[] sendraw(byte[] apdu, int off, int len, int timeout) throws SCRTerminalException {
        return exchange(ISO, apdu, off, len);
    }

    public byte[] sendApduSpi(byte[] apdu, int off, int len) throws SCRTerminalException {
        return exchange(SPI, apdu, off, len);
    }

    public byte[] sendRawApduSpi(byte[] apdu, int off, int len) throws SCRTerminalException {
        return exchange(SPI, apdu, off, len);
    }

    public byte[] sendApduSWP(byte[] apdu, int off, int len, byte swpGate) throws SCRTerminalException {
        gate = swpGate;
        return exchange(SWP, apdu, off, len);
    }

    public byte[] scr01SendApduI2c(byte[] apdu, int off, int len) throws SCRTerminalException {
        return exchange(I2C, apdu, off, len);
    }

    public ArrayList<byte[]> sendAPDU_SPI_SWP(byte[] apdu1, int delay1, byte[] apdu2, int delay2, byte swpGate) throws SCRTerminalException {
        ArrayList<byte[]> responses = new ArrayList<byte[]>();
        responses.add(exchange(SPI, apdu1, 0, apdu1.length));
        responses.add(sendApduSWP(apdu2, 0, apdu2.length, swpGate));
        return responses;
    }

    public byte[] scr01_swp_apdu_exchange_poweroff(byte[] apdu, int off, int len, byte swpGate, int timeout) throws SCRTerminalException {
        byte[] r = sendApduSWP(apdu, off, len, swpGate);
        // Only the state drops to 2. Nothing is sent to the card link, so a following exchange
        // still reaches the card with its channels and sessions as they were.
        state = 2;
        return r;
    }

    public byte[] scr01_iso7816_exchange_poweroff(byte[] apdu, int off, int len, int timeout) throws SCRTerminalException {
        byte[] r = exchange(ISO, apdu, off, len);
        state = 2;
        return r;
    }

    public byte[] scr01_iso7816_exchange_warmreset(byte[] apdu, int off, int len, int timeout) throws SCRTerminalException {
        byte[] r = exchange(ISO, apdu, off, len);
        powerUp(true);
        return r;
    }

    public int getExecutionTimeSPI() throws SCRTerminalException {
        return executionTime[SPI];
    }

    public int getExecutionTimeSWP() throws SCRTerminalException {
        return executionTime[SWP];
    }

    public int getExecutionTimeISO7816() throws SCRTerminalException {
        return executionTime[ISO];
    }

    public int getExecutionTimeSCI2C() throws SCRTerminalException {
        return executionTime[I2C];
    }

    // ------------------------------------------------------------------ SWP/HCI frames and raw I2C

    public int swpSetNsNrForHciFrame(byte n_s, byte n_r) throws SCRTerminalException {
        ns = n_s;
        nr = n_r;
        return 0;
    }

    public int swpGetNsNrForHciFrame(ByteBuffer out, ByteBuffer outLength) throws SCRTerminalException {
        out.put(ns).put(nr);
        outLength.put((byte) 2);
        return 0;
    }

    public int swpSendRawFrame(ByteBuffer frame, int len) throws SCRTerminalException {
        return sendFrame(SWP, frame, len);
    }

    public int swpReadRawFrame(ByteBuffer out, IntBuffer outLength) throws SCRTerminalException {
        out.put(rawReply);
        outLength.put(rawReply.length);
        return 0;
    }

    public int swpControlAutoAck(byte mode) throws SCRTerminalException {
        autoAck = mode;
        return 0;
    }

    public byte[] getRFGateType(String rfGate) throws SCRTerminalException {
        throw new SCRTerminalException("No RF gate " + rfGate + " on the card at " + link);
    }

    public byte[] getHCIEvents(byte[] softwareVersion) throws SCRTerminalException {
        throw new SCRTerminalException("No HCI events from the card at " + link);
    }

    public void scr01RawI2CSetBitRate(double rate) throws SCRTerminalException {
        bitRate = rate;
    }

    public void scr01RawI2CSetControlByte(byte control) throws SCRTerminalException {
        controlByte = control;
    }

    public byte[] scr01RawI2CExchangeFrame(byte[] frame, int off, int len, int responseLength, int waitTime) throws SCRTerminalException {
        return exchange(I2C, frame, off, len);
    }

    public int scr01RawI2CSendData(ByteBuffer data, int len) throws SCRTerminalException {
        return sendFrame(I2C, data, len);
    }

    /**
     * Each read gives the reply to the last frame sent, again from its start. Nothing is consumed,
     * so two reads give the same bytes.
     */
    public int scr01RawI2CReadData(ByteBuffer out, int len) throws SCRTerminalException {
        int n = Math.min(len, rawReply.length);
        out.put(rawReply, 0, n);
        return n;
    }

    private int sendFrame(int where, ByteBuffer frame, int len) throws SCRTerminalException {
        byte[] f = new byte[len];
        frame.rewind();
        frame.get(f);
        byte[] r = exchange(where, f, 0, len);
        rawReply = r == null ? new byte[0] : r;
        return 0;
    }

    public int scr01SetIoConfiguration(byte io1, byte io2, byte io3) throws SCRTerminalException {
        ioConfig = new byte[] { io1, io2, io3 };
        return 0;
    }

    // ------------------------------------------------------------------ settings

    public void setSWPActivationTime(int time) throws SCRTerminalException {
        swpActivationTime = time;
    }

    public int getSWPActivationTime() {
        return swpActivationTime;
    }

    public void setSWPACTSyncTime(int time) throws SCRTerminalException {
        swpActSyncTime = time;
    }

    public int getSWPACTSyncTime() {
        return swpActSyncTime;
    }

    public void setSWPWaitingTime(int time) throws SCRTerminalException {
        swpWaitingTime = time;
    }

    public int setSCR01ICCTrigger(double value) throws SCRTerminalException {
        iccTrigger = value;
        return 0;
    }

    public int setSCR01VTPTrigger(double value) throws SCRTerminalException {
        vtpTrigger = value;
        return 0;
    }

    public int setSCR01Trigger1(int value) throws SCRTerminalException {
        trigger1 = value;
        return 0;
    }

    public int setSCR01Trigger2(int value) throws SCRTerminalException {
        trigger2 = value;
        return 0;
    }

    /** 0 = ok, 0xE001 = voltage out of the range 0..6 V. */
    public int setVcc(double volt) throws SCRTerminalException {
        if (volt < 0 || volt > 6)
            return 0xE001;
        voltage = volt;
        return 0;
    }

    /** 0 = ok, 0x0028 = FI/DI outside 0..15, 0xE084 = RFU value or Fi/Di not an integer up to 1024. */
    public int scr01_raw_setbaudrate(byte fiIndex, byte diIndex) throws SCRTerminalException {
        if (fiIndex < 0 || fiIndex > 15 || diIndex < 0 || diIndex > 15)
            return 0x0028;
        int f = FI[fiIndex], d = DI[diIndex];
        if (f == 0 || d == 0 || f % d != 0 || f / d > 1024)
            return 0xE084;
        fi = fiIndex;
        di = diIndex;
        return 0;
    }

    // ------------------------------------------------------------------ log

    public void startLog(String fileName) throws SCRTerminalException {
        try {
            stopLog();
            log = new PrintWriter(new FileWriter(fileName, true), true);
        } catch (IOException e) {
            throw new SCRTerminalException(e.getMessage());
        }
    }

    public void stopLog() throws SCRTerminalException {
        if (log != null)
            log.close();
        log = null;
    }

    private void log(String what, byte[] command, byte[] response) {
        if (log == null || !START_LOG)
            return;
        HexFormat hex = HexFormat.of().withUpperCase();
        log.println(what + (command == null ? "" : hex.formatHex(command) + " <= ") + (response == null ? "-" : hex.formatHex(response)));
    }
}
