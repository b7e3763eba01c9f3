/*
 * Exercises the static JCShell in three ways: type feeds lines to lineInput as if typed at the
 * prompt, script writes a file and runs it through executeScript, and jcshell runs main in a child
 * JVM because main ends the process. The first two read what was printed from out, the buffer
 * handed to initialize, and reset it before each call so they return only their own output.
 * JCShell keeps its listener, input handler, error fields, GUI dialog and variables in static
 * state that outlives a single test, so start clears the listener and handler and initializes the
 * shell again before each one.
 */
package com.ibm.jc.tools;

import static org.junit.Assert.*;

import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.GetOptDialog;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.TextField;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The shell's jobs, run the way jcshell runs them: lines at its prompt, scripts, its command line. */
public class JCShellTest {

    /**
     * A fresh directory per test; it holds the written files and is the working directory of the
     * child JVM, so relative names such as s.jcsh and jcshell.rc passed to jcshell resolve there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Collects all shell output; the PrintStream wrapped around it is created with autoflush, so
     * text is in the buffer as soon as a line has run.
     */
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void start() throws Exception {
        // Both are static and are set by startAndQuit and abortAtThePrompt; without clearing them,
        // a later test would still report quits to the old listener or read from the aborting
        // handler.
        JCShell.setShellListener(null);
        JCShell.inputHandler = null;
        // Each test starts from a shell initialized with -n, the same option most child JVM runs
        // pass.
        JCShell.initialize(new PrintStream(out, true), new String[] {"-n"});
    }

    /** Output of the lines typed at the prompt. */
    String type(String... lines) {
        // Drops the output of initialize and of earlier calls, so the result holds only these
        // lines.
        out.reset();
        for (String l : lines)
            JCShell.lineInput(l);
        return out.toString();
    }

    /**
     * Overwrites any file of the same name, so a second script call in one test replaces s.jcsh.
     */
    File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    /** Output of a script run as `-f`; its errors follow the output. */
    String script(String text, String... args) throws Exception {
        // The file name shows up in error messages, which is why assertions look for text such as
        // s.jcsh[6].
        File f = file("s.jcsh", text);
        out.reset();
        // errorLog is static; clearing it keeps a failure report from carrying text of an earlier
        // run.
        JCShell.errorMsg = JCShell.errorLog = null;
        // The extra args become the script's positional arguments.
        boolean ok = JCShell.executeScript(f.getPath(), new FileReader(f), new Vector(Arrays.asList(args)), true);
        // On success only the output is returned; on failure "FAILED " and the error log are
        // appended, so the assertion message shows what went wrong.
        return out + (ok ? "" : "FAILED " + JCShell.errorLog);
    }

    /** Runs jcshell's main in its own JVM (it ends with System.exit): exit code, newline, output. */
    String jcshell(String stdin, String... args) throws Exception {
        // Standard input always comes from in.txt in the temporary folder, rewritten on each call;
        // an empty string gives the program empty input.
        return Jvm.run(tmp.getRoot(), file("in.txt", stdin), "com.ibm.jc.tools.JCShell", args);
    }

    @Test
    public void startAndQuit() throws Exception {
        // /quit 4 ends the child JVM with exit code 4 after printing its remaining words, and the
        // line after it never runs.
        String r = jcshell("/echo up\n/quit 4 bye now\n/echo never\n", "-n");
        assertTrue(r, r.startsWith("4\n") && r.contains("up") && r.contains("bye now"));
        assertFalse(r, r.contains("never"));
        // A one-element array lets the lambda store the event id it receives.
        int[] event = {0};
        JCShell.setShellListener((id, data) -> event[0] = id);
        // With a listener set, /quit reports QUIT_REQUEST to it and returns, which is why the test
        // can go on after it.
        type("/quit");
        assertEquals(JCShell.ShellListener.QUIT_REQUEST, event[0]);
    }

    @Test
    public void help() {
        String r = type("help");
        assertTrue(r, r.contains("List of currently active commands") && r.contains("/set-var") && r.contains("/list-vars"));
        r = type("help /sleep");
        assertTrue(r, r.contains("usage: /sleep time[s|ms]") && r.contains("Delay execution"));
        // ? works like help and /s-v resolves to /set-var; here only the usage line is printed,
        // without the description.
        r = type("? /s-v");
        assertTrue(r, r.contains("usage: /set-var") && !r.contains("Set specified variable"));
        assertEquals("usage: /identify [-q]\n", type("help /identify"));
    }

    @Test
    public void argumentErrors() {
        // Each argument error names the command and, for a bad value, the argument's spec, as in
        // /select: <0-3>.
        assertTrue(type("/set-var -z a b").contains("/set-var: unknown option: -z"));
        assertTrue(type("/select").contains("/select: missing AID"));
        assertTrue(type("/select A000 4").contains("/select: <0-3>: 4 is out of range 0..3"));
        assertTrue(type("/sleep x").contains("/sleep: time[s|ms]: not a number: x"));
        // 0x10ms is accepted as a hexadecimal count, 16 milliseconds, and the command prints
        // nothing.
        assertEquals("", type("/sleep 0x10ms"));
    }

    @Test
    public void commandLine() throws Exception {
        // The script prints the -D values, its arguments and, as ${0}, its own name, then the mode
        // settings.
        file("s.jcsh", "/echo x=${x} y=${y} args=${argv} ${0}\n/mode\n");
        String r = jcshell("", "-n", "-x", "-v", "-D", "x=1", "-D", "y", "-f", "s.jcsh", "A", "B");
        // -D y without a value yields y=1, ${argv} is "A B", and with echo on the unexpanded line
        // /echo x=${x} appears before its result.
        assertTrue(r, r.startsWith("0\n") && r.contains("/echo x=${x}") && r.contains("x=1 y=1 args=A B s.jcsh"));
        assertTrue(r, r.contains("verbose=on") && r.contains("echo=on"));
        // The rc file given by -R runs and its variable z is still set for the line read from
        // standard input; with --norc the jcshell.rc in the working directory does not run, while
        // -e alone runs it.
        file("rc.jcsh", "/echo rc ran\nz=from-rc\n");
        file("jcshell.rc", "/echo default rc\n");
        r = jcshell("/echo z=${z}\n", "--norc", "-R", "rc.jcsh", "-g", "-e");
        assertTrue(r, r.contains("rc ran") && r.contains("z=from-rc") && !r.contains("default rc"));
        assertTrue(jcshell("", "-e").contains("default rc"));
        file("bad.jcsh", "/error stop\n/echo never\n");
        // An /error in a -f script ends the run with exit code 1 and a file[line] prefix; a script
        // file that does not exist gives exit code 3.
        r = jcshell("", "-n", "-f", "bad.jcsh");
        assertTrue(r, r.startsWith("1\n") && r.contains("bad.jcsh[1]: stop") && !r.contains("never"));
        assertTrue(jcshell("", "-n", "-f", "missing.jcsh").startsWith("3\n"));
    }

    @Test
    public void syntaxErrorsOfScriptsAndRcFilesAreReported() throws Exception {
        file("bad.jcsh", "/echo before\nend\n");
        String r = jcshell("", "-n", "-f", "bad.jcsh");
        assertTrue(r, r.startsWith("1\n") && r.contains("bad.jcsh[2]: Orphan `end'") && !r.contains("before"));
        file("rc.jcsh", "/echo rc\nelse\n");
        // A syntax error in an rc file is reported, but the shell still reads standard input
        // afterwards.
        r = jcshell("/echo prompt-alive\n", "--norc", "-R", "rc.jcsh");
        assertTrue(r, r.contains("rc.jcsh[2]: else without if") && r.contains("prompt-alive"));
    }

    @Test
    public void controlFlow() throws Exception {
        // Tracing the loop: i becomes 1 and prints w1, 2 hits continue, 3 prints w3, 4 breaks, so
        // 5 is never reached. The catch condition matches last.error against bad*, the - prefix
        // lets the following /error pass, and ! turns the expected error into success.
        String r = script("i=0\n"
                + "while ${i} < 5\n  i=$(/expr ${i} + 1)\n  if ${i} == 2\n    continue\n  elseif ${i} == 4\n    break\n"
                + "  else\n    /echo w${i}\n  end\nend\n"
                + "for v a b c\n  /echo f${v}\nend\n"
                + "goto L\n/echo skipped\nL: /echo label\n/echo after-label\n"
                + "try\n  throw bad thing\n  /echo skipped\ncatch \"${last.error}\" =~ bad*\n  /echo caught ${last.error}\nend\n"
                + "-/error ignored\n!/error expected\n");
        // /echo of more than one word ends in a space before the newline while a single word does
        // not, hence "caught bad thing " but "w1".
        assertEquals("w1\nw3\nfa\nfb\nfc\nlabel\nafter-label\ncaught bad thing \n", r);
        // A ! line whose command succeeds is itself an error.
        assertTrue(script("!/echo fine\n").contains("Expected error didn't occur"));
    }

    /** A script line that expands to nothing, or a label with only a comment, is passed over. */
    @Test(timeout = 20000)
    public void linesThatExpandToNothing() throws Exception {
        // The empty ${e} line and the label with only a comment produce neither output nor error,
        // leaving just "after".
        assertEquals("after\n", script("e=\n${e}\nL: # comment\n/echo after\n"));
    }

    @Test
    public void procedures() throws Exception {
        file("part.jcsh", "shared=${1}\nreturn done\n");
        // $(add 2 3) yields the procedure's return value 5, which also lands in last.return.
        // Called with @, part.jcsh sets shared=one in the caller's scope and its return shows in
        // last.return; called by bare path with two, it leaves shared at one. $(< ...) captures
        // the command's printed output.
        String r = script("defun add\n  return $(/expr ${1} + ${2})\nend\n"
                + "/echo $(add 2 3) ${last.return}\n"
                + "@" + tmp.getRoot() + "/part.jcsh one\n/echo shared=${shared} ${last.return}\n"
                + tmp.getRoot() + "/part.jcsh two\n/echo shared=${shared}\n"
                + "o=$(</echo said)\n/echo o=${o}\n");
        assertEquals("5 5 \nshared=one done \nshared=one\no=said\n", r);
    }

    @Test
    public void echoPrintfError() throws Exception {
        // %3s pads on the left and %-3s on the right, %05d pads with zeros, 255 prints as ff, and
        // %[-]|3s turns x into -x-.
        assertEquals("a b \n[ ab][cd ][00042][ff][-x-]\n", type("/echo a b", "/printf \"[%3s][%-3s][%05d][%x][%[-]|3s]\\n\" ab cd 42 255 x"));
        // Assigning to x[*] splits the captured output into elements, and ${x[*]} joins them
        // again.
        assertEquals("a b c \nx=a b c \n", type("x[*]=$(/echo a b c)", "/echo x=${x[*]}"));
        String r = script("try\n  /error my fault\ncatch 1\n  /echo got ${last.error}\nend\n/error again\n/echo never\n");
        assertTrue(r, r.startsWith("got my fault") && r.contains("s.jcsh[6]: again") && !r.contains("never"));
    }

    @Test
    public void listAndClearVariables() throws Exception {
        // The == line splits the output: before it, the listing filtered by a* and !*na* at script
        // level; after it, the listing once /clr-var has run.
        String[] r = script("apple=1\nbanana=2\n/list-vars a* !*na*\n/clr-var\n/echo ==\n/list-vars a*\n").split("==");
        assertTrue(r[0], r[0].contains("Script Level 1") && r[0].contains("apple=1") && !r[0].contains("banana"));
        assertTrue(r[1], r[1].contains("Global") && !r[1].contains("apple"));
    }

    @Test
    public void globSleepTimers() throws Exception {
        file("a.jcsh", "");
        file("b.jcsh", "");
        String dir = tmp.getRoot().getPath();
        // Only a.jcsh and b.jcsh exist in this test's fresh folder, so ${f[*];l} gives the element
        // count 2.
        assertEquals("2\n", type("f[*]=$(/glob " + dir + "/*.jcsh)", "/echo ${f[*];l}"));
        long t = System.currentTimeMillis();
        type("/start-timer -i 3", "/sleep 200ms", "/stop-timer");
        assertTrue(System.currentTimeMillis() - t >= 200);
        // The elapsed time is stored as hexadecimal, so 200 ms or more means at least C8.
        assertTrue(Integer.parseInt(JCShell.getVariable("timer.execution.time"), 16) >= 200);
        assertEquals("0", JCShell.getVariable("timer.id"));
        // After the timer has been stopped, timer.id reads 0 and a second stop finds no timer.
        assertTrue(type("/stop-timer").contains("No valid timer Id exists."));
    }

    @Test(timeout = 20000)
    public void exec() throws Exception {
        type("/exec -s -t /bin/echo one two");
        // exec.output holds the whole output, exec.output.2 its second word.
        assertEquals("one two", JCShell.getVariable("exec.output"));
        assertEquals("two", JCShell.getVariable("exec.output.2"));
        // The command's exit status ends up in last.return.
        assertEquals("3", type("/exec /bin/sh -c \"exit 3\"", "/echo ${last.return}").trim());
        // -l bg labels a background process; /exec with no arguments lists the running ones by
        // label and command.
        assertTrue(type("/exec -a -l bg /bin/sleep 9", "/exec").contains("bg        /bin/sleep 9"));
        assertTrue(type("/exec -k bg").contains("Process killed."));
        type("/exec /bin/sh -c \"head -c 200000 /dev/zero >&2; echo out\"");   // stderr past a pipe buffer
        // The output is still captured although the command writes more to stderr than a pipe
        // holds.
        assertEquals("out", JCShell.getVariable("exec.output"));
    }

    /** /exec -i without a command feeds the labelled process; /printf prints %u/%x/%X unsigned and %d signed. */
    @Test
    public void execInputAndPrintfNumbers() throws Exception {
        File f = new File(tmp.getRoot(), "in.txt");
        // The labelled cat process copies its standard input into f; /exec -i passes "hello world"
        // to it, and the file later holds the words without a separator. 0 - 5 gives n=-5, so %d
        // prints it signed while %u prints 0x80000000 as 2147483648 and %x prints 0xFFFFFFFF as
        // ffffffff.
        String r = type("/exec -a -l cat /bin/sh -c \"cat > " + f + "\"", "/exec -i \"cat hello world\"", "n=$(/expr 0 - 5)",
                "/printf \"%u|%x|%X|%d\\n\" 0x80000000 0xFFFFFFFF 0x80000000 ${n}");
        assertEquals("2147483648|ffffffff|80000000|-5\n", r);
        // The process writes on its own schedule; polling for up to about 5 seconds waits until
        // the 10 bytes of helloworld have arrived.
        for (int i = 0; i < 50 && f.length() < 10; i++)
            Thread.sleep(100);
        // Killing the process before reading f ends its writes.
        type("/exec -k cat");
        assertEquals("helloworld", Files.readString(f.toPath()));
    }

    @Test
    public void logModeVersion() throws Exception {
        File log = new File(tmp.getRoot(), "sub/shell.log");
        // Log mode 3 with a path writes to both screen and file, creating the missing sub
        // directory; /log 1 - returns to screen only, so the second echo reaches only out.
        type("/log 3 " + log, "/echo both", "/log 1 -", "/echo screen only");
        assertEquals("both\n", Files.readString(log.toPath()));
        assertEquals("both\nscreen only \n", out.toString());
        // /mode with settings changes them, and without any prints them all; trace stays off.
        String r = type("/mode echo=on verbose=on", "/mode");
        assertTrue(r, r.contains("echo=on") && r.contains("verbose=on") && r.contains("trace=off"));
        assertTrue(type("/version").contains("current version is 2.3.0.2"));
    }

    @Test
    public void unknownAndAmbiguousCommands() {
        // lineInput returns false when the command is unknown.
        assertFalse(JCShell.lineInput("/no-such"));
        assertTrue(out.toString().contains("No such command: /no-such"));
        String r = type("/s");
        // /s is a prefix of several commands, so it is rejected and the candidates are listed; the
        // message spells it "ambigious".
        assertTrue(r, r.contains("/s is ambigious") && r.contains("/send") && r.contains("/set-var"));
        // /s-v resolves to /set-var and sets x even though /sel then fails for lack of a card.
        assertTrue(type("/s-v x 5", "/sel A000").contains("Not connected to a card"));
        assertEquals("5", JCShell.getVariable("x"));
    }

    @Test
    public void guiPrefix() {
        // guiDialog is static; the finally block restores it so later tests see the original one.
        GetOptDialog saved = JCShell.guiDialog;
        // Replaces the options window: for /set-var it returns new arguments without showing
        // anything, which the shell evaluates so 6 * 7 becomes 42; for any other title it returns
        // null.
        JCShell.guiDialog = new GetOptDialog() {
            public String[] edit(String title, ArgEater spec, String[] args) {
                return title.equals("/set-var") ? new String[] {"x", "6", "*", "7"} : null;
            }
        };
        try {
            // The dialog's arguments replace "y 1" entirely, so x is set and the echo prints 42.
            assertEquals("42\n", type("gui /set-var y 1", "/echo ${x}"));
            assertTrue(type("gui /echo a").contains("/echo: gui not supported."));
            assertTrue(type("gui").contains("gui prefix must be followed by some command."));
        } finally {
            JCShell.guiDialog = saved;
        }
    }

    /** The options window itself, on a display (.ci/run starts Xvfb): OK runs what was filled in. */
    @Test
    public void guiWindow() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // lineInput blocks while the window is open, so it runs on its own thread and pressOk
        // works the window from this one.
        Thread t = new Thread(() -> JCShell.lineInput("gui /set-var x 1"));
        t.start();
        pressOk(t, "1", "6 * 7");
        assertEquals("42", JCShell.getVariable("x"));
        // --gui at start-up opens the options window for the command line; pressOk edits the field
        // holding y=5 to y=6.
        t = new Thread(() -> {
            try {
                JCShell.initialize(new PrintStream(out, true), new String[] {"--gui", "-n", "-D", "y=5"});
            } catch (Exception e) {
            }
        });
        t.start();
        pressOk(t, "y=5", "y=6");
        assertEquals("6", JCShell.getVariable("y"));
    }

    /** In the window that shows up, fills in `to` where `from` stands and presses OK; waits for t. */
    static void pressOk(Thread t, String from, String to) throws Exception {
        // Polls every 100 ms for at most 100 rounds, about 10 seconds, while t runs, looking two
        // levels into each showing window; OK is pressed by calling the button's first action
        // listener on the event thread, repeated each round until t ends.
        for (int i = 0; i < 100 && t.isAlive(); i++, Thread.sleep(100))
            for (Window w : Window.getWindows())
                for (Component c : w.isShowing() ? ((Container) w).getComponents() : new Component[0])
                    for (Component b : c instanceof Container ? ((Container) c).getComponents() : new Component[0])
                        if (b instanceof TextField && ((TextField) b).getText().equals(from))
                            ((TextField) b).setText(to);
                        else if (b instanceof Button && ((Button) b).getLabel().equals("OK"))
                            EventQueue.invokeLater(() -> ((Button) b).getActionListeners()[0].actionPerformed(null));
        // A bounded join keeps a window that never closes from blocking the test forever.
        t.join(5000);
    }

    @Test
    public void abortAtThePrompt() {
        // A handler that reports an abort and supplies no lines; running any line then prints the
        // abort message.
        JCShell.inputHandler = new JCShell.InputHandler() {
            public String readLine(Object prev, String err, String log) { return null; }
            public boolean isAbortRequested() { return true; }
        };
        assertTrue(type("/echo x").contains("ABORT REQUESTED BY INPUT HANDLER"));
    }
}
