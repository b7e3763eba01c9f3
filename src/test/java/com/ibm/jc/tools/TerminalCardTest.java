/*
 * Runs jcshell's terminal and card commands against a CardServer on a local port, typing each
 * command line through JCShell.lineInput and checking the text captured in the buffer out. The
 * server is started once for the whole class. Each test gets a freshly initialized JCShell
 * connected through the "Remote|localhost:<port>" terminal, and after each test the shell turns
 * tracing off and closes the terminal. type clears the buffer before each batch, so an assertion
 * sees only the output of its own lines, and var reads a shell variable by echoing it.
 */
package com.ibm.jc.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.CardServer;

/** The terminal and card commands of jcshell against the stand-in card, typed at the prompt as a user would. */
public class TerminalCardTest {

    /**
     * Shared by all tests and started before any of them; the terminal spec in remote is built
     * from the port this server reports.
     */
    static CardServer card;
    static String remote;

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void startCard() throws Exception {
        // The port actually in use is read back through getPort, so remote always names the port
        // the server got.
        card = CardServer.start(0);
        remote = "Remote|localhost:" + card.getPort();
    }

    @AfterClass
    public static void stopCard() {
        card.stop();
    }

    /** jcshell started with `--terminal Remote|localhost:<port>`. */
    @Before
    public void start() throws Exception {
        // JCShell is used through static members, so the listener and input handler are cleared
        // here so that nothing set by an earlier test reaches this one.
        JCShell.setShellListener(null);
        JCShell.inputHandler = null;
        // The PrintStream flushes automatically, so everything the shell prints is already in out
        // when type reads it.
        JCShell.initialize(new PrintStream(out, true), new String[] {"-n", "--terminal", remote});
    }

    @After
    public void close() {
        // Tracing is switched on by remoteEchoProtocolTrace, so it is turned off before closing,
        // ahead of the next test's initialize.
        type("/mode trace=off", "/close");
    }

    String type(String... lines) {
        // Clearing first makes the result hold only the output of these lines, for example "" when
        // every /send matched its pattern.
        out.reset();
        for (String l : lines)
            JCShell.lineInput(l);
        return out.toString();
    }

    String var(String name) {
        // trim removes the newline of /echo, so an unset or empty variable compares equal to "".
        return type("/echo ${" + name + "}").trim();
    }

    @Test
    public void terminals() {
        String r = type("/terminal");
        assertTrue(r, r.contains("Terminal:   Remote(Socket[") && r.contains("Status:     Card present"));
        // The Trace| prefix wraps the remote terminal in TraceJCTerminal, and /terminal lists it
        // as a Filter line above the Terminal line.
        r = type("/terminal \"Trace|" + remote + "\"", "/terminal");
        assertTrue(r, r.contains("Filter:     com.ibm.jc.terminal.TraceJCTerminal\nTerminal:   Remote("));
        r = type("/terminal \"Time|" + remote + "\"", "/terminal");
        assertTrue(r, r.contains("Terminal:   Time (4)"));
        for (int i = 0; i < 25; i++) // it keeps the times of 25 commands
            type("/send 80CA006600");
        // After the 25 earlier commands, a /send whose answer matches 66*9000 still prints
        // nothing.
        assertEquals("", type("/send 80CA006600 66*9000"));
        r = type("/terminal " + remote + "/init", "/terminal");
        assertTrue(r, r.startsWith("Terminal:   Remote("));
        // Once closed, ${terminal} echoes as "[]" and any /send reports that no terminal is
        // connected.
        r = type("/close", "/echo [${terminal}]", "/send 00A4040000");
        assertTrue(r, r.startsWith("[]") && r.contains("Not connected to a terminal"));
    }

    @Test
    public void atrCardIdentify() {
        assertTrue(type("/atr").startsWith("ATR: 3B8A80014750205354414E44494E77"));
        type("/card");
        assertEquals("cm", var("plugin"));
        // /card leaves the plugin named cm active, and it must be a CardManagerPlugin.
        assertTrue(JCShell.nameToPlugin.get("cm") instanceof CardManagerPlugin);
        String r = type("/identify");
        assertTrue(r, r.contains("MASK ID:     0x2A (42)") && r.contains("MASK NAME:   STANDN"));
    }

    @Test
    public void sendWithPatterns() {
        type("/card");
        // With &, both patterns must match the one response; the empty output shows that they did.
        assertEquals("", type("/send 80CA9F7F00 9F7F2A* & *9000"));
        assertTrue(type("/send 80CA9F7F00 6A82").contains("Result did not match expected value!\n  expected:   6A82"));
        // T=0: the card asks for GET RESPONSE (61xx) and for the length (6Cxx, also of get-cplc's 6-byte buffer)
        type("/terminal Remote|T0:localhost:" + card.getPort(), "/card");
        // The same port reached with the T0 spec, so the matches here pass through the 61xx and
        // 6Cxx exchanges described above.
        assertEquals("", type("/send 00A4040008A000000003000000 6F*9000", "/send 80CA9F7F00 9F7F2A*9000"));
        String r = type("get-cplc");
        assertTrue(r, r.contains("Operating System release level     : 0211"));
    }

    @Test
    public void channels() {
        type("/card", "/manage-channel open");
        // Opening a channel makes channel 1 current, and it has no applet plugin yet.
        assertTrue(type("/channel").contains("*  1         ----- no applet plugin -----"));
        type("/manage-channel close");
        assertEquals("0", var("channel"));
        // a SELECT on another channel opens it; coming back brings the card manager's plugin back
        type("/select A000000003000000 2");
        assertEquals("2", var("channel"));
        assertEquals("", var("plugin"));
        type("/select A000000003000000 0");
        assertEquals("cm", var("plugin"));
        type("/channel 2");
        assertEquals("", var("plugin"));
        // Channel 3 was never opened, so the test expects the answer 6881 there and then a normal
        // reply once back on channel 0; the empty output shows that both patterns matched.
        assertEquals("", type("/set-channel 3", "/send 80CA006600 6881", "/set-channel 0", "/send 80CA006600 66*9000"));
    }

    @Test
    public void registerAndApplet() {
        type("/card", "/register isd A000000003000000");
        // A registered name is listed with its AID and with OPAppletPlugin as its plugin class.
        assertTrue(type("/register").contains("isd        A000000003000000                 com.ibm.jc.tools.OPAppletPlugin"));
        type("/applet isd");
        assertEquals("isd", var("plugin"));
        assertEquals("", type("/send 80CA006600 66*9000"));
    }

    @Test
    public void remoteEchoProtocolTrace() {
        assertEquals("", type("/recho to the card"));
        assertEquals("Return code 0: SUCCESS\nT=1\n", type("/change-protocol -m 0 -t 1"));
        String r = type("/mode trace=on", "/send 80CA006600");
        // With tracing on, the command bytes appear after " => " and the response bytes after " <=
        // ".
        assertTrue(r, r.contains(" => 80 CA 00 66 00 ") && r.contains(" <= 66 31 73 2F ") && r.contains("Status: "));
    }
}
