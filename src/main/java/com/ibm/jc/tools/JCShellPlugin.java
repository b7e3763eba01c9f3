package com.ibm.jc.tools;

import com.ibm.jc.JCApplet;
import com.ibm.jc.JCInfo;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.GetOptException;
import com.ibm.util.getopt.StringData;

import java.util.Arrays;

/**
 * A set of shell commands. getCommands() names them; the index of a name is the command number
 * that execute(mode, name, cmdNo, args) gets. Mode 0 runs the command, 1 runs it after the user
 * filled in its options in a window, 2 prints its usage and 3 its usage and help.
 * An applet plugin is registered under a nickname and an AID and holds the applet it talks to.
 */
public abstract class JCShellPlugin {

    public static JCInfo info = JCInfo.INFO;

    private String nickName;
    private byte[] aid;
    private JCApplet applet;

    public abstract String[] getCommands();

    public abstract void execute(int mode, String name, int cmdNo, String[] args);

    /**
     * Negative or too large indexes give the placeholder name instead of throwing.
     */
    public String getCommand(int index) {
        String[] commands = getCommands();
        return index >= 0 && index < commands.length ? commands[index] : "CMD_NOT_SUPPORTED";
    }

    /**
     * Handles the modes for a command described by spec: prints usage (2) or usage and help (3),
     * or lets the user fill in the options (1), then parses args into spec. Returns true when the
     * command is to run with the parsed values.
     */
    protected boolean execute(int mode, String name, String[] args, ArgEater spec) {
        if (mode == 2 || mode == 3) {
            JCShell.println("usage: " + name + " " + spec.usage());
            if (mode == 3) {
                StringBuffer sb = new StringBuffer();
                spec.help(sb, "");
                JCShell.print(sb.toString());
            }
            return false;
        }
        // In mode 1 the dialog's result replaces args. A null result stops the command without
        // parsing.
        if (mode == 1 && (args = JCShell.guiDialog.edit(name, spec, args)) == null)
            return false;
        try {
            // Null args are parsed as an empty argument list.
            spec.parseAll(args == null ? new String[0] : args);
        } catch (GetOptException e) {
            JCShell.error(name + ": " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The mode is not used. An Error, not an Exception, is thrown, so catch (Exception) blocks do
     * not stop it.
     */
    public static void throwModeNotSupported(int mode) {
        throw new Error(JCShell.NOT_SUPPORTED);
    }

    /**
     * Matches the response in hex against the patterns of args, read through rspArgs, as
     * CryptoPlugin.checkExpectedResult does. A mismatch is reported as an error.
     */
    public static boolean checkExpectedResult(ArgList args, StringData rspArgs, byte[] actual) {
        return CryptoPlugin.checkExpectedResult(args, rspArgs, actual);
    }

    /**
     * Neither input is changed, e.g. {"a"} and {"b", "c"} give {"a", "b", "c"}.
     */
    protected static String[] joinLists(String[] a, String[] b) {
        String[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    /**
     * The AID array is kept as passed, not copied, so later changes to it also change getAID() and
     * equals().
     */
    public void initialize(String nickName, byte[] aid) {
        this.nickName = nickName;
        this.aid = aid;
    }

    public String getNickName() {
        return nickName;
    }

    public byte[] getAID() {
        return aid;
    }

    public void setApplet(JCApplet applet) {
        this.applet = applet;
    }

    public JCApplet getApplet() {
        return applet;
    }

    /**
     * The value of ${nick:name}; plugins that know the name override this.
     */
    public String getSpecialVariable(String name) {
        return null;
    }

    /**
     * A plugin equals the AID (byte array) it is registered for.
     */
    public boolean equals(Object o) {
        // Only a byte array with the same AID contents, or this same instance, is equal. A plugin
        // whose AID is null never equals an array.
        return o instanceof byte[] ? Arrays.equals(aid, (byte[]) o) : this == o;
    }
}
