package com.ibm.util.getopt;

import static org.junit.Assert.*;

import com.ibm.jc.tools.JCApduData;
import com.ibm.util.Hex;
import org.junit.Test;

/** The parsing rules of the shell's command specs, on specs shaped like /send, /select and jcshell's. */
public class GetOptTest {

    JCApduData apdu = new JCApduData("apdu", "APDU data", null);
    IntegerData nad = new IntegerData("NAD", null, 0, 0, 0xff, null, null);
    IntegerData time = new IntegerData("time[s|ms]", null, 0, 0, 0x7fffffff,
                                       new String[] {"ms", "s", ""}, new long[] {1, 1000, 1000});
    Option raw = new Option("--raw", 'r', "raw mode", null);
    Option timeOpt = new Option("time", 't', "wait", time);
    StringData pattern = new StringData("pattern", null, null);
    ArgList expects = new ArgList(null, "Expected responses", pattern, 0, Integer.MAX_VALUE, false);
    ArgBlock send = new ArgBlock(new ArgEater[] {
        new OptionSet(new Option[] {raw, new Option("nad=", '\0', "node address", nad), timeOpt}, null),
        apdu, expects}, "Send APDU data.", 2, true);

    @Test
    public void optionsInAnyOrderWithTheirArguments() throws GetOptException {
        send.parseAll(new String[] {"nad=0x12", "time", "500ms", "-r", "00A4#(01)", "9000", "|", "-1"});
        assertTrue(raw.isSet());
        assertEquals(0x12, nad.getInt());
        assertEquals(500, time.getInt());
        assertEquals("00A40101", Hex.toString(apdu.getData()));
        assertEquals(3, expects.numberOfArgs());
        expects.getNthArg(2, pattern);
        assertEquals("-1", pattern.getString());

        send.parseAll(new String[] {"-t2", "00"});
        assertFalse(raw.isSet());
        assertEquals(2000, time.getInt());
        assertEquals(0, expects.numberOfArgs());
        assertEquals(2, send.nArgs());
    }

    @Test
    public void integersInHexAndRangeChecked() throws GetOptException {
        IntegerData ch = new IntegerData("<0-3>", null, -4, 0, 3, null, null);
        ArgBlock select = new ArgBlock(new ArgEater[] {new JCApduData("AID", null, null), ch}, "Select.", 1, false);
        select.parseAll(new String[] {"A000"});
        assertEquals(-4, ch.getInt());
        select.parseAll(new String[] {"A000", "0x3"});
        assertEquals(3, ch.getInt());
        assertError(select, "out of range", "A000", "4");
        assertError(select, "not a number", "A000", "x");
    }

    @Test
    public void errorsAreReported() {
        assertError(send, "unknown option: -x", "-x", "00");
        assertError(send, "-t needs an argument", "-t");
        assertError(send, "missing apdu", "-r");
        assertError(new ArgBlock(new ArgEater[] {new StringData("a", null, null)}, null), "unexpected argument: b", "a", "b");
    }

    @Test
    public void optionArgumentListsAccumulateAndCount() throws GetOptException {
        StringData def = new StringData("var[=value]", null, null);
        ArgList defs = new ArgList(null, null, def, 1, 1, true);
        StringData arg = new StringData("arg", null, null);
        ArgList args = new ArgList(null, null, arg, 0, Integer.MAX_VALUE, false);
        OptionSet opts = new OptionSet(new Option[] {new Option("--define", 'D', null, defs), new Option("--verbose", 'v', null, null)}, null);
        ArgBlock shell = new ArgBlock(new ArgEater[] {opts, args}, null);
        shell.parseAll(new String[] {"-D", "a=1", "-v", "--define=b", "s.jcsh", "-v"});
        assertEquals(2, defs.numberOfArgs());
        defs.getNthArg(1, def);
        assertEquals("b", def.getString());
        assertEquals(2, args.numberOfArgs());
        assertError(shell, "missing var[=value]", "-D");
    }

    @Test
    public void usageAndHelpComeFromTheSpec() {
        assertEquals("[-r|--raw] [nad=NAD] [-t|time time[s|ms]] apdu [pattern..]", send.usage());
        StringBuffer sb = new StringBuffer();
        send.help(sb, "");
        assertTrue(sb.toString(), sb.toString().startsWith("Send APDU data.\n  -r|--raw\n        raw mode\n"));
        assertTrue(sb.toString().contains("  pattern..\n        Expected responses\n"));
    }

    static void assertError(ArgEater spec, String msg, String... argv) {
        try {
            spec.parseAll(argv);
            fail("no error for " + String.join(" ", argv));
        } catch (GetOptException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(msg));
        }
    }
}
