/*
 * Exercises the script language through lineInput: /expr arithmetic, comparison and logic,
 * expected-response patterns, variable modifiers, arrays, nested expansion and variable scopes in
 * a script file. expr() returns the return value when the line succeeds and the printed error
 * otherwise. echo() returns what /echo printed, trimmed.
 */
package com.ibm.jc.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

/** The expression and variable rules of the shell's script language. */
public class JCShellRulesTest {

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void start() throws Exception {
        JCShell.inputHandler = null;
        JCShell.initialize(new PrintStream(out, true), new String[] {"-n"});
    }

    /** The result of /expr with these words, or the error it reports. */
    String expr(String words) {
        out.reset();
        return JCShell.lineInput("/expr " + words) ? JCShell.getReturnValue()[0] : out.toString().trim();
    }

    /** What /echo prints for text, without the line end. */
    String echo(String text) {
        out.reset();
        JCShell.lineInput("/echo \"" + text + "\"");
        return out.toString().trim();
    }

    @Test
    public void arithmetic() {
        // 7 / 2 truncates to 3, and -7 % 3 keeps the dividend's sign. -16 >>> 28 is 15, since
        // 0xFFFFFFF0 is shifted as 32 bits. 1+2 written as one word is returned unevaluated.
        String[][] cases = {
            {"1 + 2 * 3", "7"}, {"( 1 + 2 ) * 3", "9"}, {"10 - 2 - 3", "5"}, {"7 / 2", "3"}, {"-7 % 3", "-1"},
            {"1 << 4", "16"}, {"-16 >> 2", "-4"}, {"-16 >>> 28", "15"}, {"6 & 3", "2"}, {"6 | 3", "7"},
            {"6 ^ 3", "5"}, {"~ 0", "-1"}, {"- 5 + 1", "-4"}, {"0x10 + 1", "17"}, {"1+2", "1+2"},
        };
        for (String[] c : cases)
            assertEquals(c[0], c[1], expr(c[0]));
    }

    @Test
    public void comparisonsAndLogic() {
        // Numbers compare as numbers and other words as text. || and && return one of their
        // operands, so 0 || b gives b. =~ and !~ match glob patterns with ?, * and [A-F].
        String[][] cases = {
            {"10 < 9", "0"}, {"abc < abd", "1"}, {"0x10 == 16", "1"}, {"a != b", "1"}, {"3 >= 3", "1"},
            {"2 <= 1", "0"}, {"2 > 1", "1"}, {"0 || b", "b"}, {"a && b", "b"}, {"0 && b", "0"},
            {"! 0", "1"}, {"! abc", "0"}, {"abc =~ a?c", "1"}, {"abc !~ a*", "0"}, {"A1 =~ [A-F]1", "1"},
            {"1 == 1 && 2 < 3", "1"}, {"0 || 1 == 2", "0"},
        };
        for (String[] c : cases)
            assertEquals(c[0], c[1], expr(c[0]));
        // As a condition, an empty word, 0 and 0x0 are false, and every other word here, -1
        // included, is true.
        for (String[] c : new String[][] {{"", "0"}, {"0", "0"}, {"0x0", "0"}, {"abc", "1"}, {"-1", "1"}})
            assertEquals(c[0], c[1], JCShell.evalExpr(JCShell.EXPR_BOOL, "\"" + c[0] + "\"", 0) == Boolean.TRUE ? "1" : "0");
    }

    @Test
    public void badExpressions() {
        assertTrue(expr("1 + -").contains("Missing operand"));
        assertTrue(expr("( 1 + 2").contains("Unbalanced parenthesis"));
        assertTrue(expr("1 2").contains("Bad expression: 2"));
        assertTrue(expr("a + 1").contains("Illegal expression"));
    }

    @Test
    public void expectedResponses() throws Exception {
        // For the patterns 6A82 | *9000 & !61*, the bytes 129000 and 6A82 pass. 61109000 fails
        // because it ends in 9000 but starts with 61.
        JCShellBasePlugin.expects.parseAll(new String[] {"6A82", "|", "*9000", "&", "!61*"});
        assertTrue(JCShellPlugin.checkExpectedResult(JCShellBasePlugin.expects, JCShellBasePlugin.expctArg, new byte[] {0x12, (byte) 0x90, 0}));
        assertTrue(JCShellPlugin.checkExpectedResult(JCShellBasePlugin.expects, JCShellBasePlugin.expctArg, new byte[] {0x6A, (byte) 0x82}));
        out.reset();
        assertFalse(JCShellPlugin.checkExpectedResult(JCShellBasePlugin.expects, JCShellBasePlugin.expctArg, new byte[] {0x61, 0x10, (byte) 0x90, 0}));
        // A mismatch prints the patterns joined together and the calculated bytes.
        assertTrue(out.toString(), out.toString().contains("expected:   6A82|*9000&!61*\n  calculated: 61109000"));
    }

    @Test
    public void modifiers() {
        JCShell.lineInput("p=\"C:\\\\dir\\\\name.tar.gz\"");
        // dirname shows / in place of the backslash, and basename drops only the last extension.
        assertEquals("C:/dir name.tar.gz name.tar .gz", echo("${p;dirname} ${p;filename} ${p;basename} ${p;extension}"));
        JCShell.lineInput("s=HelloWorld");
        // l is the length. s5 starts at index 5, s2,3 takes 3 characters from index 2, and s20
        // starts past the end and gives nothing.
        assertEquals("10 helloworld HELLOWORLD World llo", echo("${s;l} ${s;lc} ${s;uc} ${s;s5} ${s;s2,3} ${s;s20}"));
        JCShell.lineInput("n=26");
        // h4 gives 4 hex digits: 26 = 0x001A.
        assertEquals("001A \"26\" '26'", echo("${n;h4} ${n;q} ${n;qq}"));
        assertTrue(echo("${s;zz}").contains("Unrecognized variable modifier: zz"));
    }

    @Test
    public void arrays() {
        JCShell.lineInput("a[*]=x y z");
        JCShell.lineInput("a[1]=Y");
        JCShell.lineInput("a[#]=w");
        // 1..2 includes both ends, while 1+2 means two elements starting at index 1. ;l on an
        // array counts elements, and index 9 is past the end, so it is empty.
        assertEquals("x Y z w|Y z|x Y|z w|Y z|4|w|", echo("${a[*]}|${a[1..2]}|${a[..1]}|${a[2..]}|${a[1+2]}|${a[*];l}|${a[3]}|${a[9]}"));
        // Replaces elements 0 to 2 with the single A, which leaves A w.
        JCShell.lineInput("a[0..2]=A");
        assertEquals("A w", echo("${a[*]}"));
        JCShell.lineInput("b=plain");
        // A plain variable acts as a one-element array, while ;l counts its characters.
        assertEquals("plain||5", echo("${b[0]}|${b[1]}|${b;l}"));
        assertTrue(echo("${a[x]}").contains("bad range: x"));
        JCShell.Words w = new JCShell.Words(new String[] {"a", "b", "c"});
        // Negative bounds count from the end: -2 is index 1, and an end of -1 drops the last word.
        // Bounds before the start give an empty join.
        assertEquals("b c|a b|", w.join(-2, 3) + "|" + w.join(0, -1) + "|" + w.join(-9, -5));
        assertEquals(0, new JCShell.Words((String[]) null).size());
    }

    @Test
    public void nesting() {
        JCShell.lineInput("i=2");
        JCShell.lineInput("v2=two");
        assertEquals("two", echo("${v${i}}"));
        // 31 levels still expand, to an empty result; one more level is refused.
        String deep = "${".repeat(31) + "i" + "}".repeat(31);
        assertEquals("", echo(deep));
        assertEquals("jcshell: Too many nested variables", echo("${" + deep + "}"));
    }

    @Test
    public void scopes() throws Exception {
        java.io.File f = java.io.File.createTempFile("scope", ".jcsh");
        f.deleteOnExit();
        // The script sets its own outer, then calls inner with p q. Inside, ${0} is the script
        // path, ${1} is p and argv holds 2 words.
        java.nio.file.Files.writeString(f.toPath(), "defun inner\n  /set-var -d outer changed\n  /set-var -g g set\n"
                + "  /echo ${outer} ${0} ${1} ${argv[*];l}\nend\nouter=local\ninner p q\n/echo ${outer} ${g}\n");
        JCShell.lineInput("outer=global");
        out.reset();
        assertTrue(JCShell.lineInput(f.getPath()));
        // /set-var -d changed the script's outer, which the script sees after the call. The global
        // outer stays as it was, while -g set g globally.
        assertEquals("changed " + f.getPath() + " p 2 \nchanged set \n", out.toString());
        assertEquals("global", JCShell.getVariable("outer"));
        assertEquals("set", JCShell.getVariable("g"));
    }
}
