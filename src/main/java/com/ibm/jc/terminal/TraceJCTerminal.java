/*
 * Wraps another JCTerminal, the delegate, and forwards each call to it. Along the way it writes
 * hex dumps and timings to an optional PrintWriter. Each response is also published into JCShell
 * variables: the last data, the status and the APDU execution time. init builds or adopts the
 * delegate and must come before any I/O. blockIO arms a one-shot failure that the next open,
 * close, waitForCard, send or sendWithoutLog throws instead of reaching the delegate. Raw and
 * SCR-specific exchanges cast the delegate to SCRJCTerminal, so they work only when the delegate
 * is one.
 */
package com.ibm.jc.terminal;

import com.ibm.jc.JCException;
import com.ibm.jc.JCInfo;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCUtil;
import com.ibm.jc.tools.JCShell;
import com.ibm.jc.tools.CardHelper;
import com.ibm.jc.tools.DebugLog;
import com.nxp.id.javacard.wrapper.scr01.SCRTerminalException;

import java.io.PrintWriter;

/**
 * Traces a Java Card terminal.
 */

public class TraceJCTerminal extends JCTerminal {

    /** Original terminal. */
    private JCTerminal delegate;

    /** Print writer output. */
    private PrintWriter log;

    /** Log lines. */
    private int logLines;

    /** Last response. */
    private byte[] lastResponse;

    /**
     * One-shot flag set by blockIO and consumed by checkBlocked.
     */
    private boolean blocked = false;

    private void checkBlocked() {
        if (blocked) {
            // The flag is cleared before throwing, so only the first guarded call after blockIO
            // fails and the next one goes through.
            blocked = false;
            throw new JCException(-6, null,
                    "BLOCKED IO");
        }
    }

    public void blockIO() {
        blocked = true;
    }

    /**
     *
     * Create a tracer.
     */
    public TraceJCTerminal() {

        // With MAX_VALUE as the line limit, dumpBytes prints every line of a buffer until
        // setLogLines lowers it.
        logLines = Integer.MAX_VALUE;
    }

    /**
     *
     * Set the log writer.
     *
     * @param log Print writer.
     *
     * @return Previous print writer.
     */
    public PrintWriter setLog(PrintWriter log) {

        PrintWriter old = this.log;

        this.log = log;

        return old;
    }

    /**
     *
     * Get the log writer.
     *
     * @return Print writer.
     */
    public PrintWriter getLog() {

        return log;
    }

    /**
     *
     * Set number of log lines to display per I/O.
     *
     * @param logLines Lines to display (0=none).
     */
    public void setLogLines(int logLines) {

        this.logLines = logLines;
    }

    /**
     *
     * Get the terminal being filtered for.
     *
     * @return The terminal being filtered for.
     */
    @Override
    public JCTerminal filterFor() {

        return delegate;
    }

    /**
     *
     * Set the terminal being filtered for.
     *
     * @param delegate The terminal being filtered for.
     *
     * @return the old terminal.
     */
    @Override
    public JCTerminal filterFor(JCTerminal delegate) {

        JCTerminal result = this.delegate;

        this.delegate = delegate;

        return result;
    }

    public byte[] getLastResponse() {

        return lastResponse;
    }

    /**
     *
     * Sets the last response.
     *
     * @param lastResponse The last response.
     */
    public void setLastResponse(byte[] lastResponse) {

        setLastResponse(lastResponse, false);
    }

    /**
     *
     * Sets the last response.
     *
     * @param lastResponse The last response.
     * @param reset        true for reset data.
     */
    public void setLastResponse(byte[] lastResponse, boolean reset) {

        // A null response, such as a failed reset, leaves the shell variables unchanged but still
        // replaces the stored response.
        if (lastResponse != null) {

            if (reset) {

                // set the reset bytes

                JCShell.setVariable(0, "last.response.data",
                        CardHelper.bytesToHexRange(lastResponse,
                            0,
                            lastResponse.length));

                // Reset data such as an ATR has no status word, so the whole buffer is stored as
                // data and the status is emptied.
                JCShell.setVariable(0, "last.response.status", "");
            } else {

                // set the data

                JCShell.setVariable(0, "last.response.data",
                        CardHelper.bytesToHexRange(lastResponse,
                            0,
                            lastResponse.length - 2));

                // set the status

                JCShell.setVariable(0, "last.response.status",
                        Integer.toHexString(JCUtil.getStatus(lastResponse)));
            }
        }

        // The stored array is the caller's own reference and is not copied here.
        this.lastResponse = lastResponse;
    }

    @Override
    public JCTerminal init(Object obj) {

        // close the existing terminal first

        if ((obj != delegate) && (delegate != null)) {

            try {

                delegate.close();
            } catch (Exception e) {}
        }

        // if this is already a terminal, we're done

        if (obj instanceof JCTerminal) {

            delegate = (JCTerminal) obj;
        } else {

            // split "name:parameter" and look up the terminal

            String terminalName = (String) obj;
            String terminalType = null;

            int offset;

            // Splits at the first colon or '|', as JCTermSpec hands on "Remote|host:port": "a:b:c"
            // gives name "a" and type "b:c". Without either the type stays null.
            int bar = terminalName.indexOf('|');
            if ((offset = terminalName.indexOf(':')) < 0 || bar >= 0 && bar < offset)
                offset = bar;
            if (offset >= 0) {

                terminalType = terminalName.substring(offset + 1);
                terminalName = terminalName.substring(0, offset);
            }

            try {

                // Checked exceptions from the lookup are rethrown as RuntimeException carrying
                // only their text, so init never declares them.
                delegate = JCTerminal.getInstance(terminalName, terminalType);
            } catch (RuntimeException e) {

                throw e;
            } catch (Exception e) {

                throw new RuntimeException(e.toString());
            }
        }

        return this;
    }


    @Override
    public void open() {
        checkBlocked();
        if (log != null) {

            log.println("--Opening terminal");
        }

        // The log line is written before delegating, so a failing open still shows up in the log.
        delegate.open();
    }


    @Override
    public void close() {
        checkBlocked();
        if (log != null) {

            log.println("--Closing terminal");
        }

        delegate.close();
    }


    @Override
    public byte[] waitForCard(int timeout) {

        return waitForCard (timeout, false);

    }


    @Override
    public byte[] waitForCard(int timeout, boolean powerOnReset) {

        return waitForCard (timeout, powerOnReset, false);

    }


    @Override
    public byte[] waitForCard(int timeout, boolean powerOnReset,
                              boolean warmReset) {
        checkBlocked();
        if (log != null) {

            log.println("--Waiting for card...");
            log.flush();
        }

        byte[] result = delegate.waitForCard(timeout, powerOnReset, warmReset);

        // Marked as reset data, so the full ATR or ATS goes to last.response.data with an empty
        // status.
        setLastResponse(result, true);

        if (log != null) {

            if (result == null) {

                log.println("--No response to reset");
            } else {

                if (log != null) {

                    // A first byte equal to the array length is taken as an ATS length prefix. For
                    // example, a 5-byte response starting 0x05 is labelled "ATS=", while any other
                    // response is labelled "ATR=".
                    dumpBytes((result.length > 0 && result[0] == result.length)
                            ? "ATS="
                            : "ATR=",
                            result,
                            0,
                            result.length);
                }
            }
        }

        return result;
    }

    @Override
    public String getErrorMessage() {

        return delegate.getErrorMessage();
    }

    @Override
    public int getState() {

        return delegate.getState();
    }

    @Override
    public byte[] send(int nad, byte[] apdu, int offset, int length, byte T) {
        long ms = 0L;
        long msec_execution_time = 0L;
        checkBlocked();
        long execStart;
        if (log != null) {

            if (nad != 0) {

                log.println("NAD=" + JCInfo.toHex(nad, 2));
            }

            dumpBytes(" => ", apdu, offset, length);
            log.flush();

            // ms feeds only the logged duration, while execStart feeds the shell execution-time
            // variable, so execStart is taken in both branches.
            ms = CardHelper.nanoTime();
            execStart = CardHelper.nanoTime();
        } else {

            execStart = CardHelper.nanoTime();
        }
        byte[] result = null;

        // T of -1 is the marker used by the 4-argument send: it selects the delegate's plain send,
        // and any other T is passed on to the delegate.
        if (T == (byte) -1) {
            result = delegate.send(nad, apdu, offset, length);

        } else {
            result = delegate.send(nad, apdu, offset, length, T);
        }
        setLastResponse(result);

        // convert the elapsed time to milliseconds
        String nano_sec = CardHelper.elapsedTime(execStart);
        // elapsedTime is read as "value unit", and the value is converted to milliseconds. For
        // example, "250 usec" becomes 0.25 ms and "2 sec" becomes 2000 ms. An unmatched unit
        // leaves 0.0.
        String[] nano_sec_array = nano_sec.split(" ");
        String unit_nano_sec = nano_sec_array[1];
        double new_execution_time = 0.0;
        if (unit_nano_sec.equalsIgnoreCase("nsec"))
        { new_execution_time = (Double.parseDouble
      		  (nano_sec.split(" ")[0])/1000000.0);
          };
        if (unit_nano_sec.equalsIgnoreCase("usec"))
          { new_execution_time = (Double.parseDouble
        		  (nano_sec.split(" ")[0])/1000.0);
            };
          if (unit_nano_sec.equalsIgnoreCase("msec"))
              { new_execution_time = (Double.parseDouble
            		  (nano_sec.split(" ")[0])/1.0);
                };


        if (unit_nano_sec.equalsIgnoreCase("sec"))
        { new_execution_time = (Double.parseDouble(nano_sec.split(" ")[0])*1000);
        };

        if (unit_nano_sec.equalsIgnoreCase("min"))
        { new_execution_time = (Double.parseDouble(nano_sec.split(" ")[0])*1000*60);
        };

        // store the execution time in the configured unit
        String unit_of_time = (String)JCShell.getVariable ( 0, "last.apdu.executiontime.unit");
        // When the unit variable is unset, msec is stored as the default and read back, so later
        // sends find it set.
        if(unit_of_time==null)
           {
        	JCShell.setVariable(0,"last.apdu.executiontime.unit","msec");
        	unit_of_time = (String)JCShell.getVariable ( 0, "last.apdu.executiontime.unit");
           }

        if ( unit_of_time.equalsIgnoreCase("msec") || unit_of_time.equalsIgnoreCase("ms"))
            {
             JCShell.setVariable(0, "last.apdu.executiontime", Double.toString(new_execution_time));
            }
    else if(unit_of_time.equalsIgnoreCase("usec"))
            {

           // Converts back from milliseconds: with unit usec, 0.25 ms is stored as "250.0".
           JCShell.setVariable(0, "last.apdu.executiontime", Double.toString(new_execution_time*1000.0));
             }
    else if (unit_of_time.equalsIgnoreCase("sec") || unit_of_time.equalsIgnoreCase("s"))
             {
              JCShell.setVariable(0, "last.apdu.executiontime",Double.toString(new_execution_time/1000.0));
              }
     else if (unit_of_time.equalsIgnoreCase("min") || unit_of_time.equalsIgnoreCase("m"))
              {
               JCShell.setVariable(0, "last.apdu.executiontime",Double.toString(new_execution_time/1000.0/60.0));
              }
      else
      { JCShell.println("illegal value in last.apdu.executiontime.unit. default msec will be used.\n");
      JCShell.setVariable(0,"last.apdu.executiontime.unit","msec");
      JCShell.setVariable(0, "last.apdu.executiontime", Double.toString(new_execution_time));
         }



        DebugLog.record(result);
        if (log != null) {

            log.println(" (" + CardHelper.elapsedTime(ms) + ")");
            log.flush();

            if (result != null) {
                if (log != null) {
                    dumpBytes(" <= ", result, 0, result.length);
                }

                String statusString;
                int status = JCUtil.getStatus(result);

                // For 0x6501 from a remote terminal, the status text comes from the remote side's
                // debug command instead of the status table. A failed query is put into the text
                // rather than thrown.
                if ((status == 0x6501)
                        && (delegate instanceof RemoteJCTerminal)) {

                    byte[] cmd = "tricerror".getBytes();

                    try {

                        statusString =
                            new String(((RemoteJCTerminal) delegate).
                                       debug(cmd, 0, cmd.length));
                    } catch (Exception e) {

                        statusString = "(error occured while retrieving "
                                       + "tric error: " + e + ")";
                    }
                } else {

                    statusString = JCInfo.INFO.toString("apdu.status",
                                       (short) status);
                }

                log.println("Status: " + statusString);
            }

            log.flush();
        }

        return result;
    }

    @Override
    public byte[] sendWithoutLog(int nad, byte[] apdu, int offset, int length) {
        checkBlocked();
        if (log != null) {

            log.flush();
        }

        // Unlike send, nothing is dumped and no execution time is stored, but the response is
        // still recorded and published to the shell variables.
        byte[] result = delegate.send(nad, apdu, offset, length);

        DebugLog.record(result);

        setLastResponse(result);

        if (log != null) {

            log.flush();

            if (result != null) {

                String statusString;
                int status = JCUtil.getStatus(result);

                if ((status == 0x6501)
                        && (delegate instanceof RemoteJCTerminal)) {

                    byte[] cmd = "tricerror".getBytes();

                    try {

                        statusString =
                            new String(((RemoteJCTerminal) delegate).
                                       debug(cmd, 0, cmd.length));
                    } catch (Exception e) {

                        statusString = "(error occured while retrieving "
                                       + "tric error: " + e + ")";
                    }
                } else {

                    statusString = JCInfo.INFO.toString("apdu.status",
                                       (short) status);
                }
            }
        }

        return result;
    }

    @Override
    public byte[] sendraw(byte data[], int i, int j, int k) {
        // The 4-argument form passes -1 as the expected length. On a raw I2C SCR terminal this
        // makes the exchange below return an empty array.
        return sendraw(data, i, j, k, -1);
    }

    public byte[] sendraw(byte data[], int i, int j, int k,
                          int expectedRespLength) {
        long ms = 0L;

        if (log != null) {
            dumpBytes(" >> ", data, i, j);
            log.flush();

            ms = CardHelper.nanoTime();
        }
        byte[] result = null;
        // Raw I2C SCR terminals need the response length up front; every other delegate uses its
        // own sendraw.
        if (delegate != null && delegate instanceof SCRJCTerminal
                && (((SCRJCTerminal) delegate).isRawI2CTerminal())) {
            if (expectedRespLength < 0) {
                JCShell.error(" Invalid expected response length");
                return new byte[0];
            }

            try {
                // The I2C frame call receives the length j, the expected length and k. An
                // SCRTerminalException is reported and leaves result null.
                result = ((SCRJCTerminal) delegate).scr01RawI2CExchangeFrame
                                        (data, j, expectedRespLength, k);
            } catch (SCRTerminalException e) {
                JCShell.error(" jcshell : " + e.getMessage());
            }

        }
        else
        {
            result = delegate.sendraw(data, i, j, k);
        }
        setLastResponse(result);

        DebugLog.record(result);

        if (log != null) {
            log.println(" (" + CardHelper.elapsedTime(ms) + ")");
            log.flush();

            if (result != null) {
                dumpBytes(" << ", result, 0, result.length);
            }
            log.flush();
        }

        return result;
    }

    public byte[] iso7816ExchangeWarmReset(byte data[], int i, int j, int k) {
        long ms = 0L;

        if (log != null) {
            dumpBytes(" >> ", data, i, j);
            log.flush();

            ms = CardHelper.nanoTime();
        }

        // Casts without checking, so a delegate that is not an SCRJCTerminal throws
        // ClassCastException here.
        byte[] result = ((SCRJCTerminal) delegate).
                        scr01ISO7816ExchangeWarmReset(data, i, j, k);

        setLastResponse(result);

        DebugLog.record(result);

        if (log != null) {

            log.println(" (" + CardHelper.elapsedTime(ms) + ")");
            log.flush();

            if (result != null) {
                dumpBytes(" << ", result, 0, result.length);
            }

            log.flush();
        }

        return result;
    }

    public byte[] iso7816ExchangePowerOff(byte data[], int i, int j, int k) {
        long ms = 0L;

        if (log != null) {
            dumpBytes(" >> ", data, i, j);
            log.flush();

            ms = CardHelper.nanoTime();
        }

        byte[] result = ((SCRJCTerminal) delegate).
                        scr01ISO7816ExchangePowerOff(data, i, j, k);

        setLastResponse(result);

        DebugLog.record(result);

        if (log != null) {

            log.println(" (" + CardHelper.elapsedTime(ms) + ")");
            log.flush();

            if (result != null) {
                dumpBytes(" << ", result, 0, result.length);
            }

            log.flush();
        }

        return result;
    }

    public byte[] swpExchangePowerOff(byte data[], int offset, int length,
                                 Byte Cntrl, int timerVal) {
        long ms = 0L;

        if (log != null) {
            dumpBytes(" >> ", data, offset, length);
            log.flush();

            ms = CardHelper.nanoTime();
        }
        byte[] result = null;

        try {
            // An SCRTerminalException is reported through JCShell.error, and the null result is
            // still published and logged.
            result = ((SCRJCTerminal) delegate).scr01SWPExchangePowerOff
                                                (data, offset, length, Cntrl,
                                                 timerVal);
        } catch (SCRTerminalException e) {
            JCShell.error(e.getMessage());
        }
        setLastResponse(result);

        DebugLog.record(result);

        if (log != null) {

            log.println(" (" + CardHelper.elapsedTime(ms) + ")");
            log.flush();

            if (result != null) {
                dumpBytes(" << ", result, 0, result.length);
            }

            log.flush();
        }

        return result;
    }

    @Override
    public void pps(int t, int pps) {

        if (log != null) {

            log.println(" PPS(T=" + t + ", param=0x" + Integer.toHexString(pps)
                        + ")");

            log.flush();
        }

        // Logged before delegating, with the parameter in hex: for example, pps 0x11 prints
        // "param=0x11".
        delegate.pps(t, pps);
    }

    @Override
    public void generateParityError(int position) {

        if (log != null) {

            log.println(" GEN PARITY ERROR AT " + position + "-th CHARACTER.");

            log.flush();
        }

        delegate.generateParityError(position);
    }

    @Override
    public byte[] ioctl(int code, byte[] parm, int offset, int length) {

        if (log != null) {

            log.println(" IOCTL().");

            log.flush();
        }

        return delegate.ioctl(code, parm, offset, length);
    }

    /** Logs the bytes as hex and ASCII, 16 per line, at most logLines lines. */
    private void dumpBytes(String title, byte[] apdu, int offset, int len) {

        int max = offset + len;
        boolean isFirst = true;

        // count caps the number of printed lines: 0 prints nothing and 1 prints only the first 16
        // bytes.
        int count = logLines;

        if (count == 0) {
            return;
        }

        // The do-while prints at least one line, so a zero-length buffer still prints its title.
        do {

            StringBuffer buf = new StringBuffer(80);

            // Each line holds up to 16 bytes. For example, 20 bytes give a 16-byte line and then a
            // 4-byte line padded to align the ASCII column.
            int total = Math.min(16, max - offset);

            if (isFirst) {
                buf.append(title);
            } else {
                buf.append("    ");
            }

            isFirst = false;

            for (int i = 0; i < total; ++i) {
                buf.append(CardHelper.bytesToHexRange(apdu, offset + i, 1));
                buf.append(" ");
            }

            for (int i = total; i < 16; ++i) {
                buf.append("   ");
            }

            // The ".. " marker appears only on the last allowed line and only when bytes are cut
            // off. With logLines 1 and 20 bytes, the first line ends with ".." and the other 4
            // bytes are dropped.
            buf.append((count == 1) && (offset + total < max) ? ".. " : "   ");

            for (int i = 0; i < total; ++i) {

                int c = apdu[offset + i] & 0xff;

                // Control and non-ASCII bytes are shown as '.' so the text column stays printable.
                buf.append((c < 32) || (c >= 127) ? '.' : (char) c);
            }

            if (log != null) {
                log.println(buf.toString());
            }
        } while ((--count > 0) && ((offset += 16) < max));
    }

    /** Start the timer. */
    static long startTime() {

        try {

            // nanoTime is reached by reflection; if that fails, the start value is in milliseconds
            // instead.
            return ((Long) Class.forName("java.lang.System").getMethod(
                        "nanoTime", new Class[] {}).invoke(null,
                            new Object[] {}))
                                .longValue();
        } catch (Exception e) {
        }

        return System.currentTimeMillis();
    }

    /** Stop the timer. */
    static String stopTime(long ya) {

        try {

            // If reflection fails here, the catch below treats ya as a millisecond start time and
            // reports the difference in msec.
            long yb = ((Long) Class.forName("java.lang.System").getMethod(
                          "nanoTime", new Class[] {}).invoke(null,
                              new Object[] {}))
                                  .longValue();

            yb -= ya;

            // Divides by 1000 while the value exceeds 999999, picking the coarsest unit that still
            // fits. For example, 2,500,000 ns becomes "2500 usec".
            if (yb > 999999) {

                if ((yb /= 1000) > 999999) {

                    if ((yb /= 1000) > 999999) {

                        return (yb / 1000) + " sec";
                    }

                    return yb + " msec";
                }

                return yb + " usec";
            }

            return yb + " nsec";
        } catch (Exception e) {
        }

        ya = System.currentTimeMillis() - ya;

        return ya + " msec";
    }


    @Override
    public byte[] send(int nad, byte[] apdu, int offset, int length) {

        // Goes through the T-aware send with the -1 marker, so plain sends get the same logging
        // and timing.
        return send (nad, apdu, offset, length, (byte)-1);

    }

    public JCTerminal readTerminal(){
        // Returns the delegate only when it is an MPReaderJCTerminal; any other delegate gives
        // null.
        if(!(delegate instanceof MPReaderJCTerminal))
        {
            return null;

        }
        else
        {
                return  delegate;
        }


    }

}
