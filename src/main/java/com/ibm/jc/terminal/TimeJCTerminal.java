package com.ibm.jc.terminal;

import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCUtil;

/**
 * Returns a terminal which times each transaction.
 */
public class TimeJCTerminal extends JCTerminal {

    /** Maximum timings stored by this terminal */
    public static final int MAX_TIMINGS = 25;

    /** Original terminal */
    protected JCTerminal terminal;

    /** Timings */
    private long[] timings;

    /** Next timings index */
    private int timingIndex;

    /** Summing time */
    private boolean summing;

    /** Overhead time */
    private int overhead;

    /**
     *
     * Reset the timings.
     */
    public void reset() {

        // Counts down from MAX_TIMINGS, clearing every slot, so timingIndex ends at 0 and the next
        // timed command lands in slot 0.
        timingIndex = MAX_TIMINGS;

        do {

            timings[--timingIndex] = 0;
        } while (timingIndex > 0);

        // Leaving reset also ends summing mode; nothing else in this class turns summing off.
        summing = false;
    }

    /**
     *
     * Sum up subsequent commands.
     */
    public void sum() {

        summing = true;
    }

    /**
     *
     * Configure the calculation overhead time.
     */
    public void setOverhead(int overhead) {

        this.overhead = overhead;
    }

    /**
     *
     * Get the command time at the index.
     *
     * @param index Index.
     *
     * @return Command time in microseconds.
     */
    public long getCmdTime(int index) {

        // Subtracts the configured overhead and clamps at zero; e.g. a stored 120 with overhead
        // 150 reads as 0.
        return timings[index] - overhead < 0 ? 0 : timings[index] - overhead;
    }

    /**
     *
     * Create an instance of this time terminal.
     */
    public TimeJCTerminal() {

        timings = new long[MAX_TIMINGS];

        reset();
    }

    @Override
    public JCTerminal init(Object obj) {

        // close the existing terminal first

        if (terminal != null) {

            try {

                // The previous terminal is closed even when obj is that same terminal; close
                // failures are only printed.
                terminal.close();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        // if this is already a terminal, we're done

        if (obj instanceof JCTerminal) {

            terminal = (JCTerminal) obj;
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

                terminal = JCTerminal.getInstance(terminalName, terminalType);
            } catch (RuntimeException e) {

                throw e;
            } catch (Exception e) {

                // Checked exceptions are rethrown unchecked, keeping only their text.
                throw new RuntimeException(e.toString());
            }
        }

        return this;
    }


    @Override
    public void open() {

        terminal.open();
    }


    @Override
    public void close() {

        terminal.close();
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

        long ya = System.currentTimeMillis();

        byte[] result = terminal.waitForCard(timeout, powerOnReset, warmReset);

        // Stored in microseconds, e.g. a 3 ms wait is recorded as 3000. Each call takes the next
        // slot; after MAX_TIMINGS entries without reset() the slots are used again from 0.
        timings[timingIndex++ % MAX_TIMINGS] = 1000 * (System.currentTimeMillis() - ya);

        return result;
    }

    @Override
    public String getErrorMessage() {

        return terminal.getErrorMessage();
    }

    @Override
    public int getState() {

        return terminal.getState();
    }

    @Override
    public byte[] send(int nad, byte[] apdu, int offset, int length) {

        long ya = 0L;

        try {

            // ioctl code 0 is tried first; the wall-clock start time is taken only if it throws.
            terminal.ioctl(0, null, 0, 0);
        } catch (Exception e) {

            ya = System.currentTimeMillis();
        }

        // clear the last status

        (new TraceJCTerminal()).setLastResponse("".getBytes(), true);

        // The TraceJCTerminal created above is discarded; its call only resets the shared shell
        // last-response variables before this exchange.
        byte[] result = terminal.send(nad, apdu, offset, length);

        try {

            byte[] apdu2 = terminal.ioctl(1, null, 0, 0);

            // Prefers the terminal's own measurement: the last four bytes of the ioctl 1 reply,
            // read most significant byte first.
            ya = JCUtil.getMSBF(apdu2, apdu2.length - 4, 4);
        } catch (Exception e) {

            // Fallback when ioctl 1 fails: elapsed milliseconds times 1000, e.g. 4 ms gives 4000.
            ya = 1000 * (System.currentTimeMillis() - ya);
        }

        // In summing mode every command adds to the same slot, minus overhead, and the index does
        // not advance.
        if (summing) {

            timings[timingIndex % MAX_TIMINGS] += (ya - overhead);
        } else {

            timings[timingIndex++ % MAX_TIMINGS] = ya;
        }

        return result;
    }


    @Override
    public byte[] sendraw (byte data[], int i, int j, int k) {

        long ya = 0L;

        try {
            terminal.ioctl(0, null, 0, 0);
        } catch (Exception e) {
            ya = System.currentTimeMillis();
        }

        // clear the last status
        (new TraceJCTerminal()).setLastResponse("".getBytes(), true);

        byte[] result = terminal.sendraw(data, i, j, k);

        try {
            byte[] apdu2 = terminal.ioctl(1, null, 0, 0);
            ya = JCUtil.getMSBF(apdu2, apdu2.length - 4, 4);
        } catch (Exception e) {
            ya = 1000 * (System.currentTimeMillis() - ya);
        }

        if (summing) {
            timings[timingIndex % MAX_TIMINGS] += (ya - overhead);
        } else {
            timings[timingIndex++ % MAX_TIMINGS] = ya;
        }
        return result;
    }

    @Override
    public void pps(int t, int pps) {

        terminal.pps(t, pps);
    }

    @Override
    public void generateParityError(int position) {

        terminal.generateParityError(position);
    }

    /**
     *
     * Get the original terminal.
     *
     * @return The original terminal.
     */
    public JCTerminal getOriginal() {

        return terminal;
    }

    @Override
    public byte[] sendWithoutLog(int nad, byte[] apdu, int offset, int length) {
        return send(nad, apdu, offset, length);
    }

    @Override
    public byte[] send(int nad, byte[] apdu, int offset, int length, byte T) {
        return send(nad, apdu, offset, length);
    }

}
