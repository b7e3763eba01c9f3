/*
 * Starts a card server on a free port, connects a Remote terminal to it and reads the card's
 * memory through a NativeApplet, which MemoryDumpFrame renders. The frame's toString yields the
 * heap table of address, state, size, owner and type, compared whole, along with the used byte
 * count.
 */
package com.ibm.jc.tools;

import static org.junit.Assert.*;

import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCard;
import com.ibm.jc.NativeApplet;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Assume;
import org.junit.Test;

import standin.CardServer;

/** The heap map of the stand-in card's memory as text (the window needs a display, e.g. Xvfb). */
public class MemoryDumpFrameTest {

    @Test
    public void heapTable() throws Exception {
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        // Port 0 lets the server pick a free port, read back with getPort.
        CardServer card = CardServer.start(0);
        try {
            JCShell.initialize(new PrintStream(new ByteArrayOutputStream()), new String[] {"-n"});
            JCTerminal terminal = JCTerminal.getInstance("Remote", "localhost:" + card.getPort());
            terminal.open();
            NativeApplet memory = new NativeApplet();
            memory.setCard(new JCard(terminal, null, 3000));
            MemoryDumpFrame frame = new MemoryDumpFrame(memory, 0);
            assertEquals("\nADDR  STATE  SIZE  OWNER  TYPE\n"
                    + "8000:   80   0004         Object 0000\n"
                    + "800B:   81   0008         byte[] 0000\n"
                    + "801A:   87   0008  0002   package 0000\n"
                    + "8029:   87   0008  0003   package 0000\n"
                    + "8038:   80   0004  0003   Object 0000\n"
                    + "8043:   81   0008  0003   byte[] 0000\n"
                    + "8052:   00   1FA4         FREE \n", frame.toString());
            // 82 is 0x52, the distance from the first entry at 8000 to the free block at 8052.
            assertEquals(82, frame.getUsedBytes());
            frame.dispose();
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            card.stop();
        }
    }
}
