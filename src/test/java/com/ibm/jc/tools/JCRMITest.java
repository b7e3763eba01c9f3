/*
 * Runs Java Card RMI calls against a CardServer that starts once for the whole class and stops
 * after it. Each test initializes the shell into its own buffer and closes the terminal
 * afterwards. rmi() connects, selects the applet and binds the ADD and DIV method variables,
 * asserting each step succeeds. It then clears the buffer so only the output of the test's own
 * lines is returned. clientExample goes through the same steps with JCRMIClient calls.
 */
package com.ibm.jc.tools;

import static org.junit.Assert.*;

import com.ibm.jc.JCException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.CardServer;

/** Java Card RMI from jcshell and through JCRMIClient, against the stand-in card's RMI applet. */
public class JCRMITest {

    /**
     * Shared by all tests; only the shell is re-initialized between them.
     */
    static CardServer card;
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void startCard() throws Exception {
        card = CardServer.start(0);
    }

    @AfterClass
    public static void stopCard() {
        card.stop();
    }

    @Before
    public void start() throws Exception {
        JCShell.initialize(new PrintStream(out, true), new String[] {"-n"});
    }

    @After
    public void close() {
        JCShell.lineInput("/close");
    }

    String terminal() {
        return "Remote|localhost:" + card.getPort();
    }

    /** Output of the lines typed at the prompt after selecting the RMI applet and resolving its methods. */
    String rmi(String... lines) {
        for (String l : new String[] {"/terminal " + terminal(), "/card", "/select D0D1D2D3D4D60201",
                "method -m ADD 0001 add \"short(short,short)\"", "method -m DIV 0001 div \"short(short,short)\""})
            assertTrue(l + "\n" + out, JCShell.lineInput(l));
        out.reset();
        for (String l : lines)
            JCShell.lineInput(l);
        return out.toString();
    }

    @Test
    public void invokePrintsTheResult() {
        // 0x0102 + 0x7FFF = 0x8101, past the largest positive short, and shown as 16-bit hex.
        String r = rmi("invoke ${ADD} 0102 7FFF");
        assertEquals("8101", r.trim());
        assertEquals("8101", JCShell.getReturnValue()[0]);
    }

    @Test
    public void invokeShowsTheCardsException() {
        // Divides 0x64 (100) by 0 on the card.
        String r = rmi("invoke ${DIV} 0064 0000");
        assertTrue(r, r.contains("Remote API Exception") && r.contains("java.lang.ArithmeticException"));
    }

    @Test
    public void clientExample() throws Exception {
        JCRMIClient client = new JCRMIClient(new PrintStream(out, true), terminal());
        client.initShell(new String[] {"-n"});
        client.startSession();
        client.selectApplet("D0D1D2D3D4D60201");
        client.setRmiMethods(client.prepareMethod(new String[] {"add \"short(short,short)\"", "div \"short(short,short)\""}));
        // The client returns the raw response: 81, then the short 0007 (3 + 4), then status word
        // 9000.
        assertEquals("8100079000", client.executeMethod("add", "0003 0004"));
        try {
            // The card's exception reaches the client as a JCException.
            client.executeMethod("div", "0001 0000");
            fail();
        } catch (JCException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ArithmeticException"));
        }
        assertTrue(client.close());
    }
}
