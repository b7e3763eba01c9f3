/*
 * Checks that jcshell reaches the card served by CardServer through several kinds of terminal. One
 * CardServer runs for the whole class, with its port kept in a system property. jobs initializes
 * the shell so it writes into out, opens a terminal, and runs /atr, /card, a GET DATA send and
 * /terminal. It then checks the ATR text, card presence and the response variables. The PC/SC
 * tests also run a VpcdCard thread on localhost port 35963 carrying the same card, and the @After
 * method types /close so each test starts without an open terminal.
 */
package com.ibm.jc.terminal;

import static org.junit.Assert.*;

import com.ibm.jc.tools.JCShell;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.CardServer;
import standin.VpcdCard;

/** Each kind of terminal, opened from jcshell, reaches the stand-in card: /atr, /card and /send. */
public class TerminalsTest {
    static CardServer card;
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void startCard() throws Exception {
        card = CardServer.start(0);
        // Port 0 lets the server pick a free port; the property holds the port it got.
        System.setProperty("standin.port", String.valueOf(card.getPort()));
    }

    @AfterClass
    public static void stopCard() {
        card.stop();
    }

    @After
    public void close() {
        // Closing the terminal after each test leaves the next test free to open its own.
        type("/close");
    }

    String type(String... lines) {
        // Reset first, so the returned text holds only the output of these lines.
        out.reset();
        for (String l : lines)
            JCShell.lineInput(l);
        return out.toString();
    }

    /** Starts the shell, opens the terminal and runs the card jobs through it. */
    void jobs(String open, String... args) throws Exception {
        // The args are joined and split again on spaces after -n. With no args, splitting "-n "
        // gives just {"-n"}, because the trailing empty string is dropped.
        JCShell.initialize(new PrintStream(out, true), ("-n " + String.join(" ", args)).split(" "));
        // open may be empty when the terminal comes from the command line, as in scComm. The GET
        // DATA response is expected to start with tag 9F7F and length 0x2A, which is 42 bytes.
        String r = type(open, "/atr", "/card", "/send 80CA9F7F00", "/terminal");
        assertTrue(r, r.contains("ATR: 3B8A80014750205354414E44494E77") && r.contains("Card present"));
        assertEquals(r, "9000", JCShell.getVariable("last.response.status"));
        assertTrue(r, JCShell.getVariable("last.response.data").startsWith("9F7F2A"));
    }

    @Test
    public void scr() throws Exception {
        jobs("/terminal SCR");
        jobs("/terminal SCR:SWP:1");
    }

    @Test
    public void scComm() throws Exception {
        jobs("", "--terminal", "SCComm:4");
        // After the command-line open worked, opening SCComm:4 again with /terminal is expected to
        // print the Windows-only message.
        assertTrue(type("/terminal SCComm:4").contains("SCComm is supported only on Windows platform"));
    }

    @Test
    public void mp() throws Exception {
        jobs("/terminal MP65");
        jobs("/terminal MP300:");
        jobs("/terminal MP500:");
    }

    @Test
    public void ocf() throws Exception {
        jobs("/terminal OCF");
    }

    @Test
    public void nativeLibrary() throws Exception {
        jobs("/terminal pcsc:4");
    }

    /** Needs pcscd with vsmartcard's vpcd running (.ci/run starts it). */
    @Test
    public void pcsc() throws Exception {
        // VpcdCard serves the CardServer's card to the reader at localhost port 35963 on its own
        // thread, and stop in finally takes the card out again.
        VpcdCard vpcd = new VpcdCard("localhost", 35963, card.getCard());
        new Thread(vpcd).start();
        try {
            // Waits up to 10 seconds for the reader named Virtual PCD 00 00 to see the card before
            // any shell command runs.
            assertTrue(TerminalFactory.getDefault().terminals().getTerminal("Virtual PCD 00 00").waitForCardPresent(10000));
            jobs("/terminal");
            jobs("/terminal pcsc");
            assertTrue(out.toString(), type("/list-readers").contains("Virtual PCD 00 00\t( PCSC )"));
        } finally {
            vpcd.stop();
        }
    }

    /** A card taken out of the PC/SC reader and put back is used again at the next /card. */
    @Test
    public void pcscCardPutBack() throws Exception {
        CardTerminal reader = TerminalFactory.getDefault().terminals().getTerminal("Virtual PCD 00 00");
        // This reader must first show no card, so the insert below is a fresh one.
        assertTrue(reader.waitForCardAbsent(10000)); // the card of an earlier test is gone
        VpcdCard vpcd = new VpcdCard("localhost", 35963, card.getCard());
        new Thread(vpcd).start();
        try {
            assertTrue(reader.waitForCardPresent(10000));
            // The quoted argument gives the terminal class and the reader name joined by a bar.
            jobs("/terminal \"com.ibm.jc.terminal.PcscJCTerminal|Virtual PCD 00 00\"");
            // Stopping vpcd takes the card out; a new VpcdCard then puts the same card back.
            vpcd.stop();
            assertTrue(reader.waitForCardAbsent(10000));
            vpcd = new VpcdCard("localhost", 35963, card.getCard());
            new Thread(vpcd).start();
            assertTrue(reader.waitForCardPresent(10000));
            // No /terminal here: the terminal that jobs opened must pick up the reinserted card at
            // /card.
            String r = type("/card", "/send 80CA9F7F00");
            assertEquals(r, "9000", JCShell.getVariable("last.response.status"));
        } finally {
            vpcd.stop();
        }
    }

    /** Remote terminal in PCSC mode: the TCP interface program's stand-in (stubs/tcpserver) hands the requests to vpcd's reader. */
    @Test
    public void remotePcsc() throws Exception {
        VpcdCard vpcd = new VpcdCard("localhost", 35963, card.getCard());
        new Thread(vpcd).start();
        int port;
        // Opening a ServerSocket on port 0 and closing it at once yields a port number that was
        // free, used below for the remote terminal.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // JCSHELL_TCPINTERFACE is set as a system property naming the stubs/ directory for the TCP
        // interface program.
        System.setProperty("JCSHELL_TCPINTERFACE", "stubs/");
        try {
            assertTrue(TerminalFactory.getDefault().terminals().getTerminal("Virtual PCD 00 00").waitForCardPresent(10000));
            JCShell.initialize(new PrintStream(out, true), new String[] {"-n"});
            String r = type("/terminal \"Remote|PCSC|Virtual PCD 00 00:" + port + "\"", "/card", "/send 80CA004500");
            // The GET DATA for tag 45 returns 45 05 followed by five bytes, with status 9000.
            assertEquals(r, "45050000000001", JCShell.getVariable("last.response.data"));
            assertEquals(r, "9000", JCShell.getVariable("last.response.status"));
            // After /close, a reader name the remote side does not have must be reported by name.
            r = type("/close", "/terminal \"Remote|PCSC|No Such Reader:" + port + "\"");
            assertTrue(r, r.contains("no such reader No Such Reader"));
        } finally {
            vpcd.stop();
        }
    }
}
