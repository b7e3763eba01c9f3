package com.ibm.jc.tools;

import com.ibm.jc.ATR;
import com.ibm.jc.CapFile;
import com.ibm.jc.CardManager;
import com.ibm.jc.JCApplet;
import com.ibm.jc.JCException;
import com.ibm.jc.JCInfo;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCard;
import com.ibm.jc.OPKey;
import com.ibm.jc.terminal.MPReaderJCTerminal;
import com.ibm.jc.terminal.NativeJCTerminal;
import com.ibm.jc.terminal.RemoteJCTerminal;
import com.ibm.jc.terminal.SCRJCTerminal;
import com.ibm.util.FileName;
import com.ibm.util.RegExp;
import com.ibm.util.Sorter;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.StringData;
import com.nxp.id.javacard.wrapper.mpreader.MPReaderTerminalException;
import com.nxp.id.javacard.wrapper.scr01.SCRTerminalException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * Implementations of shell commands and functions that are not handled
 * by the plugins: terminal and card handling, plugin selection, logging,
 * variables, timers, token and DAP generation for CAP files and the
 * control of SCR and MP reader terminals.
 */
public class ShellCommands
{

    /**
     * Lengths, in hex characters, that tell a literal value from a token-key spec in generateDap
     * and the *Authorize methods. 128 and 256 characters are parsed as a ready-made token of 64 or
     * 128 bytes, and in generateDap 32 characters are parsed as a 16-byte DES key. Any other
     * length is handed to JCShell.openToken as a token-key spec.
     */
    private static final int shortTokenLength = 128;
    private static final int longTokenLength = 256;
    private static final int keyLength = 32;

    /**
     * Running timers. timers maps a timer id in lower-case hex ("1" to "f") to its start time from
     * System.currentTimeMillis(), also stored as hex. timerStack holds the ids in start order with
     * the newest on top. Ids of timers stopped out of order stay in it until closeTimer pops them
     * once they reach the top.
     */
    static Hashtable timers = new Hashtable();
    static Stack timerStack = new Stack();

    /**
     * Algorithm names that generateDap accepts when isIni is set. Each token or key length admits
     * only its own family: ECDSA for 128 characters, the three RSA names for 256 and the two DES
     * names for 32.
     */
    private static final String desVopAlgorithm = "DESVOP201";
    private static final String desGpAlgorithm = "DESGP211";
    private static final String rsaVopAlgorithm = "RSAVOP201";
    private static final String rsaGpAlgorithm = "RSAGP211";
    private static final String ecdsaAlgorithm = "ECDSA";
    private static final String rsaGpseAlgorithm = "RSAGPSE";

    /**
     * True only while a terminal opened with a spec starting with SCComm:4 is in use. openTerminal
     * clears it first and sets it after a successful open, closeTerminal clears it, and
     * detectJCOP3 reads it.
     */
    private static boolean scComm4Active = false;

    /**
     * Parallel lists of open log files: the entry at index i of logFiles is the absolute path
     * whose stream is at index i of logStreams, and the global logfile.list variable mirrors
     * logFiles in the same order. lastLogIndex is the index of the last entry, or -1 when none is
     * open. Every add or remove in log() adjusts both lists and this index together.
     */
    private static List logFiles = new ArrayList();
    private static List logStreams = new ArrayList();
    private static int lastLogIndex = -1;

    /**
     * Action names passed to updateLogVariable, which compares them ignoring case.
     */
    private static final String addAction = "add";
    private static final String removeAction = "remove";
    /**
     * Terminal-spec prefix that turns on scComm4Active. openTerminal matches it case-sensitively
     * with startsWith.
     */
    private static final String scComm4Spec = "SCComm:4";

    /**
     * Argument descriptor for listing variables. printVariables reads whatever patterns were last
     * parsed into listArgs, each one through patternArg, so an empty list shows every variable.
     */
    static StringData patternArg = new StringData("[pattern|!pattern]", null, null);
    static ArgList listArgs = new ArgList(null, "List only variables matching the listed patterns.\n"
            + "A leading !means the pattern must not match the variable\nname.", patternArg, 0, Integer.MAX_VALUE, false);

    /**
     * Quits only when JCShell.sendEvent(1, null) returns false. A true result leaves the shell
     * running and prints nothing.
     */
    public void quit(int exitcode)
    {
        if (!JCShell.sendEvent(1, null))
            JCShell.exit(exitcode, "Bye");
    }

    /**
     * Builds the sorted command listing from the shell plugin's commands, plus the selected applet
     * plugin's commands when there is one, minus a fixed set of names that are never listed. Names
     * offered by both plugins are not merged and appear twice.
     */
    public String getCommandList()
    {
        // List.remove(Object) drops only the first occurrence, so each name here is removed once
        // from each list. Removing a name that is absent changes nothing.
        String[] commandToKeepControlled = { "change-pin", "put-data", "unblock-pin", "set-aid", "cvm-update",
                "cvm-block-unblock", "install-rom-package", "store-dap-key", "make-selectable", "begin-RMAC", "end-RMAC" };

        List actuallistInShell = new ArrayList(0);
        List actuallistInShellCard = new ArrayList(0);

        String[] commandFromShell = JCShell.shellPlugin.getCommands();
        String[] commandFromShellCard = JCShell.appletPlugin == null ? null : JCShell.appletPlugin.getCommands();

        if (commandFromShell != null)
            actuallistInShell.addAll(Arrays.asList(commandFromShell));

        if (commandFromShellCard != null)
            actuallistInShellCard.addAll(Arrays.asList(commandFromShellCard));

        int iterator = 0;
        while (iterator < commandToKeepControlled.length)
        {
            if (actuallistInShell != null)
                actuallistInShell.remove(commandToKeepControlled[iterator]);

            if (actuallistInShellCard != null)
                actuallistInShellCard.remove(commandToKeepControlled[iterator]);

            iterator++;
        }

        String[] allShellPlugins = null;
        String[] allShellCardPlugins = null;
        if (actuallistInShell != null)
        {
            allShellPlugins = new String[actuallistInShell.size()];
            for (int i = 0; i < actuallistInShell.size(); i++)
                allShellPlugins[i] = (String) actuallistInShell.get(i);
        }

        if (actuallistInShellCard != null)
        {
            allShellCardPlugins = new String[actuallistInShellCard.size()];
            for (int i = 0; i < actuallistInShellCard.size(); i++)
                allShellCardPlugins[i] = (String) actuallistInShellCard.get(i);
        }

        // The shell list is never null here because it was created above, even when the shell
        // plugin returns no commands. Only the card part can be missing, and it then counts as
        // zero.
        String[] finalCommands = new String[allShellPlugins.length       //Internal shell commands
                + (allShellCardPlugins == null ? 0 : allShellCardPlugins.length)]; //Card commands

        System.arraycopy(allShellPlugins, 0, finalCommands, 0, allShellPlugins.length);

        if (allShellCardPlugins != null)
            System.arraycopy(allShellCardPlugins, 0, finalCommands, allShellPlugins.length, allShellCardPlugins.length);

        // Sorts the array in place before JCShell.formatStrings lays it out.
        Sorter.stringSorter.sortDestructive(finalCommands);

        return JCShell.formatStrings(finalCommands, 1, 79, " ");
    }

    /**
     * Prints usage text when invoked as "?", or help text otherwise, for each named command.
     * JCShell.findCommand resolves a name and leaves the command, its number and its plugin in
     * JCShell.cmd, cmdNo and cmdPlugin, which are read right after. Names it cannot resolve are
     * skipped without a message.
     */
    public void runHelp(String cmd, int cmdNo, String[] arg)
    {
        boolean help = cmd.equals("?");
        for (int i = 0; i < arg.length; i++)
        {
            if (!JCShell.findCommand(arg[i]))
                continue;
            cmd = JCShell.cmd;
            cmdNo = JCShell.cmdNo;
            try
            {
                // Mode 2 asks the plugin for usage and mode 3 for help. A blank line separates
                // entries, but none follows the last one.
                JCShell.cmdPlugin.execute(help ? 2 : 3,
                        cmd, cmdNo, null);
                if (i + 1 < arg.length)
                    JCShell.println("");
            }
            catch (Throwable e)
            {
                // A failure whose message is "not supported" becomes a short notice and any other
                // failure a plugin error. Either way the loop goes on with the next name.
                if (e.getMessage() == "not supported")
                    JCShell.println("No " + (cmd.equals("?") ? "usage" : "help")
                            + " available for " + cmd);
                else
                    JCShell.error("Failure calling plugin " + JCShell.cmdPlugin.getClass().getName()
                            + ": " + e);
            }
        }
    }

    public String getVersion()
    {
        return JCShell.getVersion();
    }

    /**
     * Returns the live list that log() changes, not a copy.
     */
    public List getLogFiles()
    {
        return logFiles;
    }

    /**
     * Handles the log command. arg[0] is an output-channel selector from 0 to 3, applied at the
     * end through JCShell.setChannels. An optional arg[1] names a log file: a plain name starts a
     * new log and deletes any existing file, "+name" appends to the file, "-name" closes that log
     * and a lone "-" closes the most recent one. Opening a log sends output to slot 1 of
     * JCShell.outMux and records the file in logFiles, logStreams and logfile.list.
     */
    public void log(String cmd, String[] arg)
    {
        if (arg == null || arg.length < 1 || arg[0].length() == 0)
        {
            JCShell.println(cmd + ": Expecting output channel specification.");
            return;
        }
        if (arg.length > 2)
            JCShell.println(cmd + ": Ignoring excess arguments.");
        // The selector must be exactly one character between '0' and '3'. "2" reaches
        // JCShell.setChannels(2), while "4" or "02" is rejected before any file work.
        if (arg[0].length() != 1
                || arg[0].charAt(0) < '0'
                || arg[0].charAt(0) > '3')
        {
            JCShell.println(cmd + ": Illegal channel selector: " + arg[0]);
            return;
        }
        if (arg.length > 1)
        {
            String fn = arg[1];
            boolean appendLog = false;
            boolean closeLog = false;
            boolean startNewLog = false;
            // Only the first character can be a prefix. After it is stripped, "+a.log" opens a.log
            // for appending and "-a.log" closes a.log.
            if (fn.startsWith("+") || fn.startsWith("-"))
            {
                if (fn.startsWith("+"))
                    appendLog = true;
                else if (fn.startsWith("-"))
                    closeLog = true;

                fn = fn.substring(1);
            }
            else
                startNewLog = true;

            FileOutputStream fos;
            if (startNewLog || appendLog)
            {
                try
                {
                    File f = new File(fn);
                    // These checks run before anything is touched. A directory, or a path already
                    // in logFiles (findLogFile compares ignoring case), is refused, and the method
                    // returns without applying the channel selection.
                    if (f.isDirectory())
                    {
                        JCShell.error("log file name provided is a directory.");
                        return;
                    }
                    if (findLogFile(f.getAbsolutePath()) != -1)
                    {
                        JCShell.println("log file is already in use.");
                        return;
                    }
                    // Without '+' the old file is deleted, so a new log starts empty. Missing
                    // parent directories are created next so that the stream can be opened.
                    if (f.exists() && f.isFile() && !appendLog)
                        f.delete();

                    File dirs = f.getParentFile();
                    if (dirs != null)
                        dirs.mkdirs();

                    // The second argument is the append flag, so a '+' log continues an existing
                    // file. Earlier logs stay open in logStreams even after a newer one takes the
                    // output slot.
                    fos = new FileOutputStream(fn, appendLog);
                    // The stream takes the log slot (1) of JCShell.outMux; logFiles keeps its path.
                    JCShell.outMux.streams[1] = fos;
                    logFiles.add(f.getAbsolutePath());
                    logStreams.add(fos);
                    // The index argument is only used for removals; for an add, the path is
                    // appended to the end of logfile.list.
                    updateLogVariable(addAction, logFiles.size(), f.getAbsolutePath());
                    // Moves lastLogIndex to the new last entry: it is 0 after the first log and 1
                    // after the second.
                    lastLogIndex++;
                }
                catch (Exception x)
                {
                    JCShell.error(cmd + "Failed to create log file: " + fn);
                }
            }
            else if (closeLog && !logFiles.isEmpty())
            {
                try
                {
                    String logFileToRemove = null;
                    int index2RemoveLogFile = -1;

                    // An empty name after "-" closes the most recently opened log, the one at
                    // lastLogIndex.
                    if ((fn.length() == 0) || (fn.isEmpty()))
                    {
                        ((OutputStream) logStreams.remove(lastLogIndex)).close();
                        // The stream is closed before its path is removed. Both lists are indexed
                        // by lastLogIndex, so they stay aligned.
                        logFileToRemove = (String) logFiles.remove(lastLogIndex);
                        index2RemoveLogFile = lastLogIndex;
                        lastLogIndex--;
                    }
                    else
                    {
                        // A named close finds the log by absolute path, so "a.log" and the full
                        // path of the same file match. An unknown name reports an error and
                        // returns without changing channels.
                        File f = new File(fn);
                        int index = findLogFile(f.getAbsolutePath());

                        if (index == -1)
                        {
                            JCShell.error(cmd + "Failed to close log file: no log file initiated with name = " + fn);
                            return;
                        }
                        ((OutputStream) logStreams.remove(index)).close();
                        index2RemoveLogFile = index;
                        logFileToRemove = (String) logFiles.remove(index);
                        // Decrementing keeps lastLogIndex at size minus one, whichever entry was
                        // removed. With three logs open (index 2), closing the first leaves two
                        // logs and index 1.
                        lastLogIndex--;
                    }
                    // Using the same index removes the matching entry from logfile.list, which
                    // keeps it aligned with logFiles.
                    updateLogVariable(removeAction, index2RemoveLogFile, logFileToRemove);
                }
                catch (Exception x)
                {
                    JCShell.error(cmd + "Failed to close log file: " + x);
                }
            }
        }

        // Runs after any file handling and also when only a selector was given. For example, "log
        // 0" applies selector 0 with no change to files.
        JCShell.setChannels(arg[0].charAt(0) - '0');
    }

    /**
     * Mirrors logFiles in the global variable logfile.list (scope 0). Adding splices the path in
     * at the end, because spliceRange(size, size, ...) replaces an empty range there. Removing
     * drops the element at the index logFiles used, so both lists keep the same order.
     */
    private void updateLogVariable(String action, int fosIndex, String fn)
    {
        JCShell.Words logFilesList = (JCShell.Words) JCShell.getVariable(0, "logfile.list");
        if (addAction.equalsIgnoreCase(action))
        {
            int index = logFilesList.size();
            logFilesList.spliceRange(index, logFilesList.size(), new String[] { fn });
        }
        else if (removeAction.equalsIgnoreCase(action))
            logFilesList.removeAt(fosIndex);
    }

    /**
     * Searches linearly for a path, ignoring case, and returns the first matching index or -1. So
     * "C:\Logs\a.log" finds an entry stored as "c:\logs\A.LOG".
     */
    private int findLogFile(String path)
    {
        int index = -1;
        for (int iIndex = 0; iIndex < logFiles.size(); ++iIndex)
        {
            if (((String) logFiles.get(iIndex)).equalsIgnoreCase(path))
            {
                index = iIndex;
                break;
            }
        }
        return index;
    }

    /**
     * Connects or reconnects to the card. Every saved per-channel plugin and the current applet
     * plugin are dropped, so after a reset no plugin is selected on any channel. JCShell.card is
     * created on JCShell.traceTerminal the first time and only reset after that, so timeout counts
     * only on first use. The ATR is printed, logged through DebugLog and finally examined by
     * detectJCOP3. The method returns true whenever it returns; failures surface as exceptions
     * from the card.
     */
    public boolean resetCard(int timeout, boolean keepChannel, boolean keepState)
    {
        // Forget the plugins that were active on the channels
        for (int i = 0; i < JCShell.activePlugin.length; i++)
            JCShell.activePlugin[i] = null;

        if (JCShell.trace)
            JCShell.println("resetCard with timeout: " + timeout + " (ms)");
        if (JCShell.card == null)
            JCShell.card = new JCard(JCShell.traceTerminal, null, timeout,
                    keepChannel, keepState);
        else
            JCShell.card.reset(keepChannel, keepState);

        JCShell.appletPlugin = null;
        ATR atr = JCShell.card.getATR();
        // With no script running, the ATR and, when present, the UID, ATQ and SAK are printed in
        // hex unless tracing is on, followed by the decoded ATR. Inside a script, the decoded ATR
        // is shown only when tracing is on.
        if (JCShell.scriptName == null)
        {
            if (!JCShell.trace)
            {
                JCShell.println("ATR: " + CardHelper.bytesToHex(atr.getBytes()));
                if (atr.getUID() != null)
                    JCShell.println("UID: " + CardHelper.bytesToHex(atr.getUID()));

                if (atr.getATQ() != null)
                    JCShell.println("ATQ: " + CardHelper.bytesToHex(atr.getATQ()));

                if (atr.getSAK() != null)
                    JCShell.println("SAK: " + CardHelper.bytesToHex(atr.getSAK()));

            }
            JCInfo.atrToString(atr, JCShell.commDetails);
        }
        else
        {
            if (JCShell.trace)
                JCInfo.atrToString(atr, JCShell.commDetails);
        }
        DebugLog.logAtr(JCShell.card.getATR().getStatus(),
                JCShell.card.getATR().getBytes());

        // Must follow the card setup, because detectJCOP3 reads the ATR of JCShell.card.
        detectJCOP3();
        return true;
    }

    /**
     * Sets JCShell.isJCOP3 from the ATR. All bytes except the last four are turned into a string
     * in the platform's default charset. The flag is set when that string is empty, when it
     * contains one of six fixed marker words (upper- and lower-case forms of three names), or when
     * an SCComm:4 terminal is open; otherwise it is cleared. A 4-byte ATR gives an empty string
     * and so sets the flag, while an ATR shorter than 4 bytes, or none, leaves the flag as it was.
     */
    public void detectJCOP3()
    {
        byte[] atrBytes = JCShell.card.getATR().getBytes();
        if ((atrBytes != null) && (atrBytes.length >= 4))
        {
            final int AID_SIZE = 4;
            String hist_bytes = new String(atrBytes, 0, atrBytes.length - AID_SIZE);

            if ((hist_bytes == null) || (hist_bytes.length() == 0))
                JCShell.isJCOP3 = true;
            else if (hist_bytes.contains("NXP") || hist_bytes.contains("nxp") || hist_bytes.contains("JCOP3") || hist_bytes.contains("jcop3") || hist_bytes.contains("JCOP4") || hist_bytes.contains("jcop4"))
                JCShell.isJCOP3 = true;
            else if (JCShell.getOpenTerminal() != null && scComm4Active)
                JCShell.isJCOP3 = true;
            else
                JCShell.isJCOP3 = false;
        }
    }

    /**
     * Makes the applet plugin registered under pluginName current. With no arguments (channels is
     * 0) it only lists the plugins, and if the nickname is already current nothing happens. The
     * "-r"/"--reuse" option takes the instance already saved for another channel. Otherwise a new
     * instance of the registered plugin's class is created, initialized with its nickname and AID
     * and bound to the card; the registered entry itself is kept as a template and is not made
     * current here.
     */
    public void selectPlugin(int channels, String pluginName, String thirdArg)
    {
        JCShellPlugin newPlugin;
        String pluginClass;
        CardManager manager;

        if (channels == 0)
        { // no arguments: list the registered plugins
            listPlugins();
            return;
        }

        // A reuse flag in the nickname position means the nickname was left out.
        if (pluginName.equals("-r") || pluginName.equals("--reuse"))
        {
            JCShell.error("Missing nickname");
            return;
        }
        if ((JCShell.appletPlugin != null) && (pluginName.equals(JCShell.appletPlugin.getNickName())))
        {
            // Already selected
            return;
        }

        JCShellPlugin plugin;

        plugin = (JCShellPlugin) JCShell.nameToPlugin.get(pluginName);
        if (plugin == null)
        {
            JCShell.error("No applet plugin with nickname \"" + pluginName + "\" registered");
            return;
        }
        // Only the reuse flag is accepted as a third argument. Any other value is reported and
        // nothing changes.
        if ((thirdArg != null) && (thirdArg.length() > 0))
        {
            if (thirdArg.equals("-r") || thirdArg.equals("--reuse"))
            {
                JCShellPlugin reusePlugin;
                // Check if the plugin with nickName is already active
                reusePlugin = null;
                // Searches the saved slots of the channels. The current channel's slot is null
                // while its plugin is in JCShell.appletPlugin, so it never matches here. The first
                // channel holding a plugin with this nickname wins.
                for (int i = 0; i < JCShell.activePlugin.length; i++)
                {
                    if ((JCShell.activePlugin[i] != null) && (JCShell.activePlugin[i].getNickName().equals(pluginName)))
                    {
                        reusePlugin = JCShell.activePlugin[i];
                        break;
                    }
                }
                if (reusePlugin == null)
                {
                    JCShell.error("Cannot reuse plugin \"" + pluginName + "\", plugin not yet active on another channel");
                    return;
                }
                JCShell.appletPlugin = reusePlugin;
                return;
            }
            JCShell.error("Invalid option \"" + thirdArg + "\"");
            return;
        }

        newPlugin = null;
        pluginClass = null;
        try
        {
            // loadPlugin receives a full class name here, so it makes a single attempt. A failure
            // is reported and newPlugin stays null.
            pluginClass = plugin.getClass().getName();
            newPlugin = loadPlugin(pluginClass);
        }
        catch (Throwable e)
        {
            JCShell.error("Failed to load plugin <" + pluginClass + ">: " + e);
        }
        // Handle applet plugins
        if ((plugin.getApplet()) != null)
        {
            manager = null;
            try
            {
                pluginClass = plugin.getApplet().getClass().getName();
                manager = (CardManager) Class.forName(pluginClass).newInstance();
            }
            catch (Throwable e)
            {
                JCShell.error("Failed to load Card Manager implementation <" + pluginClass + ">: " + e);
            }
            manager.setCard(JCShell.card);
            manager.setAID(plugin.getAID(), false);
            ((CardManagerPlugin) newPlugin).initialize(pluginName, plugin.getAID(), manager.getSessionMode());
            newPlugin.setApplet(manager);
        }
        else
        {
            newPlugin.initialize(pluginName, plugin.getAID());
        }

        try
        {
            // Other plugins get a JCApplet for their AID unless initialize already supplied an
            // applet. When no reset has happened yet, a card object with timeout 0 is created
            // first.
            if (newPlugin.getApplet() == null)
            {
                if (JCShell.card == null)
                    JCShell.card = new JCard(JCShell.traceTerminal, null, 0);
                newPlugin.setApplet(new JCApplet(JCShell.card, newPlugin.getAID()));
            }
        }
        catch (Exception e)
        {
        }
        JCShell.appletPlugin = newPlugin;
    }

    /**
     * Prints one line per registered plugin, with the nickname padded to 10 and the AID to 32
     * characters. Rows follow Hashtable enumeration order and are not sorted. Nothing at all, not
     * even the header, is printed when no plugin is registered.
     */
    protected static void listPlugins()
    {
        JCShellPlugin sPlg;
        Enumeration i;

        i = JCShell.nameToPlugin.elements();
        if (i.hasMoreElements())
        {
            JCShell.println("Nickname   AID                              Plugin");
            JCShell.println("--------   ---                              ------");
            while (i.hasMoreElements())
            {
                sPlg = (JCShellPlugin) i.nextElement();
                JCShell.println(JCShell.pad(sPlg.getNickName(), 10, true) + " "
                        + JCShell.pad(JCInfo.dataToString(sPlg.getAID()), 32, false) + " "
                        + sPlg.getClass().getName());
            }
        }
    }

    /**
     * Instantiates a plugin. A class name without a package is retried as
     * <code>com.ibm.jc.tools.&lt;name&gt;Plugin</code>.
     *
     * @param pluginClass the class name of the plugin
     * @return The plugin (command)
     */
    protected static JCShellPlugin loadPlugin(String pluginClass)
            throws Throwable
    {
        // Runs at most twice. The first attempt uses the name as given, through
        // JCShell.customLoader when one is set. If that fails and the name has no dot, it becomes
        // com.ibm.jc.tools.<name>Plugin, so "Foo" becomes "com.ibm.jc.tools.FooPlugin". The second
        // attempt now has dots in the name and rethrows on failure.
        for (;;)
        {
            try
            {
                JCShellPlugin plugin;

                if (JCShell.customLoader == null)
                    plugin = (JCShellPlugin) Class.forName(pluginClass).newInstance();
                else
                    plugin = (JCShellPlugin) Class.forName(pluginClass, true,
                            JCShell.customLoader).newInstance();
                return plugin;
            }
            catch (Throwable e)
            {
                if (pluginClass.indexOf('.') >= 0)
                    throw e;
                pluginClass = "com.ibm.jc.tools." + pluginClass + "Plugin";
            }
        }
    }

    /**
     * Reads a CAP file. On failure the error is reported and null is returned, so callers must
     * check the result.
     */
    public CapFile loadCapFile(String pathname, String label)
    {
        CapFile cf = null;
        try
        {
            cf = new CapFile(pathname, label);
        }
        catch (Exception e)
        {
            JCShell.error("Cannot read file <" + pathname + ">: " + e);
        }
        return cf;
    }

    /**
     * Adds a DAP to the CAP file cap, writing through capoutfile and outFile. The length of
     * tokenSpec picks the method: 128 hex characters are an EC token and 256 an RSA token, both
     * appended as ready-made DAP blocks; 32 are a DES key that signs the file; anything else is a
     * token-key spec resolved by JCShell.openToken. When isIni is set, algo must name one of the
     * six algorithms and fit the chosen family, and it selects the type code. Without isIni, the
     * family's default type is used.
     */
    public void generateDap(String tokenSpec, String tokenPath, boolean isIni,
            String algo, byte[] dap, String outFile, boolean tryOP2xDAP,
            String cap, String capoutfile, String capName)
    {
        CapFile cf = null;
        try
        {
            cf = new CapFile(cap, capoutfile);
        }
        catch (Exception e)
        {
            JCShell.error("Cannot read file <" + capName + ">: " + e);
            return;
        }
        // The name check runs only with isIni, and before any writing, so an unknown name leaves
        // the file untouched.
        if (isIni && !(algo.equals(desVopAlgorithm)) && !(algo.equals(desGpAlgorithm))
                && !(algo.equals(rsaVopAlgorithm)) && !(algo.equals(rsaGpAlgorithm))
                && !(algo.equals(ecdsaAlgorithm)) && !(algo.equals(rsaGpseAlgorithm)))
            throw new IllegalArgumentException("Unknown DAP generation algorithm: " + algo);
        // Only exact lengths select a case. A 64-character hex string is not an EC token here; it
        // falls to the default branch as a token-key spec.
        switch (tokenSpec.length())
        {
            case shortTokenLength: // 128 hexadecimal characters, EC
                int type = 4;
                if (isIni && !algo.equals(ecdsaAlgorithm))
                    throw new IllegalArgumentException("Mismatch of algorithm for input EC token: " + algo);
                // EC always uses type 4. The tryOP2xDAP flag is not applied on the literal-token
                // paths; only the signCapFile calls OR it into the type.
                cf.appendDapBlock(dap, CardHelper.parseHexOrNull(tokenSpec), outFile, type, null);
                break;
            case longTokenLength: // 256 hexadecimal characters, RSA
                // For a 256-character token, isIni with RSAGP211 yields type 3 and isIni with
                // RSAGPSE yields type 5. RSAVOP201, or no isIni at all, keeps the default type 2.
                type = 2;
                if (isIni)
                {
                    if (algo.equals(rsaGpAlgorithm))
                        type = 3;
                    else if (algo.equals(rsaGpseAlgorithm))
                        type = 5;
                    else if (!algo.equals(rsaVopAlgorithm))
                        throw new IllegalArgumentException("Mismatch of algorithm for input RSA token: " + algo);
                }
                cf.appendDapBlock(dap, CardHelper.parseHexOrNull(tokenSpec), outFile, type, null);
                break;
            case keyLength: // 32 hexadecimal characters, DES
                type = 0;
                if (isIni)
                {
                    if (algo.equals(desGpAlgorithm))
                        type = 1;
                    else if (!algo.equals(desVopAlgorithm))
                        throw new IllegalArgumentException("Mismatch of algorithm for input DES key: " + algo);
                }
                // The 32 hex characters parse to a 16-byte key wrapped in an OPKey. The type is 0,
                // or 1 for DESGP211, and with tryOP2xDAP the 0x8000 bit is ORed in, so DESGP211
                // becomes 0x8001.
                cf.signCapFile(dap, new OPKey(72, 1, 129,
                                CardHelper.parseHexOrNull(tokenSpec)), outFile,
                        tryOP2xDAP ? type | 0x8000 : type);
                break;
            default:
                /* Token key specification */
                tokenSpec = JCShell.openToken(tokenSpec, tokenPath);

                // The TOKENKEYRSA and TOKENKEYEC flags, read after openToken, decide how the
                // resolved spec signs. A null result in the RSA branch, or an EC result that is
                // not exactly 64 characters long, produces no DAP and no message.
                if (JCShell.TOKENKEYRSA)
                {
                    /* Token key is RSA */
                    if (tokenSpec != null)
                    {
                        type = 2;
                        if (isIni)
                        {
                            if (algo.equals(rsaGpAlgorithm))
                                type = 3;
                            else if (algo.equals(rsaGpseAlgorithm))
                                type = 5;
                            else if (!algo.equals(rsaVopAlgorithm))
                                throw new IllegalArgumentException("Mismatch of algorithm for input RSA token: " + algo);
                        }
                        cf.signCapFile(dap, tokenSpec, outFile,
                                tryOP2xDAP ? type | 0x8000 : type);
                    }
                }
                else if (JCShell.TOKENKEYEC)
                {
                    /* Token key is EC */
                    if ((tokenSpec != null) && (tokenSpec.length() == 64))
                    {
                        if (isIni && !algo.equals(ecdsaAlgorithm))
                            throw new IllegalArgumentException("Mismatch of algorithm for input EC token: " + algo);
                        type = 4;
                        cf.signCapFile(dap, tokenSpec, outFile,
                                tryOP2xDAP ? (type | 0x8000) : type);
                    }
                }
                else
                    JCShell.error("DAP generation failed !");
        }
    }

    /**
     * Opens the CAP file tokenpathname with output ccap and calls clearMetaInf on it. A failure is
     * reported using the name given in cap.
     */
    public void clearMetaInf2(String tokenpathname, String ccap,
            String cap)
    {

        CapFile cf = null;
        try
        {
            cf = new CapFile(tokenpathname, ccap);
            cf.clearMetaInf();
        }
        catch (Exception e)
        {
            JCShell.error("Cannot read file <" + cap + ">: " + e);
        }
    }

    /**
     * Adds a load token to the CAP file. CapFile.hashAlgorithm is a static field, so the algorithm
     * set here stays in effect for later CapFile operations until another method sets it. A 128-
     * or 256-character hex token is appended directly; any other spec is resolved with
     * JCShell.openToken and used to sign. The signature and key points are passed only when their
     * flags are set, and null otherwise.
     */
    public void loadAuthorize(String algorithm, String tokenspec, boolean sigSpecified,
            byte[] sigPoint, boolean keySpecified, byte[] keyPoint,
            String outfile, String tokenPath, String cap, String capoutfile)
    {
        CapFile cf = null;
        try
        {
            cf = new CapFile(cap, capoutfile);
        }
        catch (Exception e)
        {
            JCShell.error("Cannot read file <" + cap + ">: " + e);
            return;
        }
        CapFile.hashAlgorithm = algorithm;

        if ((tokenspec.length() == longTokenLength) || (tokenspec.length() == shortTokenLength))
        {
            /* Token given directly as hex string */
            cf.appendLoadToken(CardHelper.parseHexOrNull(tokenspec),
                    sigSpecified ? sigPoint : null, keySpecified ? keyPoint : null, outfile);
        }
        else
        {
            /* Token is signed with token key */
            tokenspec = JCShell.openToken(tokenspec, tokenPath);
            if (tokenspec != null)
                cf.loadAuthorize(sigSpecified ? sigPoint : null, keySpecified ? keyPoint : null, tokenspec, outfile);
            else
                JCShell.error("Invalid tokenspec");
        }
    }

    /**
     * Adds an install token. The install parameters pass through three InstallParameters steps in
     * order, each taking the previous result: contactless protocol parameters under tags EF and
     * A0, user interaction parameters under EF and A1, then cumulative granted memory under EF.
     * The instance AID comes from InstallParameters.iInst only when iiOpt is set. A literal hex
     * token is appended; otherwise the spec is resolved with JCShell.openToken and the file is
     * signed, and only this path passes the ioOpt flag.
     */
    public void installAuthorize(String algorithm, String tokenspec, byte[] aid,
            byte[] privileges, byte[] installParams, String outfile, String tokenPath, String cap, String capoutfile)
    {
        CapFile cf = null;
        try
        {
            cf = new CapFile(cap, capoutfile);
        }
        catch (Exception e)
        {
            JCShell.error("Cannot read file <" + cap + ">: " + e);
            return;
        }

        CapFile.hashAlgorithm = algorithm;

        byte[] tagEF;
        byte[] tagA0;
        byte[] tagA1;

        byte[] preBytes; // Original Instance specific parameters

        // One-byte tag arrays handed to the InstallParameters helpers.
        tagEF = new byte[] { (byte) 0xEF };
        tagA0 = new byte[] { (byte) 0xA0 };
        tagA1 = new byte[] { (byte) 0xA1 };

        //Create a variable to hold the input data and process it throughout the stages below
        byte[] preBytesNew;
        preBytes = installParams;
        //Construct and add the contactless protocol parameters
        preBytesNew = InstallParameters.populateTagEFWithContactlessProtocolParameters(preBytes, tagEF, tagA0);
        
        //Construct and add the user interaction parameters
        preBytesNew = InstallParameters.populateTagEFWithUserInteractionParameters(preBytesNew, tagEF, tagA1);
        
        //Construct and add the memory usage parameters
        preBytesNew = InstallParameters.populateTagEFWithCumulativeGrantedMemoryOpts(preBytesNew, tagEF);

        if ((tokenspec.length() == longTokenLength)
                || (tokenspec.length() == shortTokenLength))
        {
            /* Token given directly as hex string */
            cf.appendInstallToken(CardHelper.parseHexOrNull(tokenspec),
                    aid, InstallParameters.iiOpt.isSet() ? InstallParameters.iInst.getData() : null, privileges, preBytesNew == null ? null : preBytesNew, outfile);
        }
        else
        {
            /* Token is signed with token key */
            tokenspec = JCShell.openToken(tokenspec, tokenPath);
            if (tokenspec != null)
                cf.installAuthorize(aid, InstallParameters.iiOpt.isSet() ? InstallParameters.iInst.getData() : null, privileges, 
                    preBytesNew == null ? null : preBytesNew, tokenspec, outfile, InstallParameters.ioOpt.isSet());
            else
                JCShell.error("Invalid tokenspec");
        }
    }

    /**
     * Adds a registry-update token to the CAP file, which is opened with no separate output name;
     * outfile is passed on instead. The hash algorithm is checked against SHA1 and SHA2 and stored
     * in the static CapFile.hashAlgorithm. Literal 128- or 256-character tokens are appended and
     * other specs are resolved through JCShell.openToken. The delete data is passed only when
     * delOpt is set.
     */
    public void registryUpdateAuthorize(String algorithm, String tokenspec,
            String cap, String outfile, byte[] rId, byte[] pId, byte[] version,
            boolean delOpt, byte[] del, String tokenPath)
    {
        CapFile cf = null;
        try
        {
            cf = new CapFile(cap, null);
        }
        catch (Exception e)
        {
            JCShell.error("Cannot read file <" + cap + ">: " + e);
            return;
        }

        if (!algorithm.equals("SHA1") && !algorithm.equals("SHA2"))
            JCShell.error("Invalid Hash algorithm: " + algorithm);

        CapFile.hashAlgorithm = algorithm;

        if ((tokenspec.length() == longTokenLength)
                || (tokenspec.length() == shortTokenLength))
        {
            /* Token given directly as hex string */
            cf.appendRegistryUpdateToken(CardHelper.parseHexOrNull(tokenspec),
                    rId, pId, version, delOpt ? del : null, outfile);
        }
        else
        {
            /* Token is signed with token key */
            tokenspec = JCShell.openToken(tokenspec, tokenPath);
            if (tokenspec != null)
                cf.regupdateAuthorize(pId, rId, version, delOpt ? del : null,
                        tokenspec, outfile);
            else
                JCShell.error("Invalid tokenspec");
        }

    }

    /**
     * Adds an extradite token using the same pattern: CapFile.hashAlgorithm is set, then a literal
     * 128- or 256-character token is appended, or any other spec is resolved with
     * JCShell.openToken and used to sign. Load-file version, code-file version and applet are
     * passed only when their option flags are set. hostaid is handed through unchanged, and the
     * output goes to capoutfile.
     */
    public void extraditeAuthorize(String algorithm, String tokenspec,
            byte[] from, byte[] appletVersion, boolean loadFileOpt,
            byte[] loadfileversion, boolean codefileOpt, byte[] codefileversion,
            boolean appletOpt, byte[] applet, String hostaid,
            String tokenPath, String cap, String capoutfile)
    {
        CapFile cf = null;
        try
        {
            cf = new CapFile(cap, capoutfile);
        }
        catch (Exception e)
        {
            JCShell.error("Cannot read file <" + cap + ">: " + e);
            return;
        }
        CapFile.hashAlgorithm = algorithm;

        if ((tokenspec.length() == longTokenLength)
                || (tokenspec.length() == shortTokenLength))
        {
            /* Token given directly as hex string */
            cf.appendExtraditeToken(CardHelper.parseHexOrNull(tokenspec),
                    from, appletVersion, loadFileOpt ? loadfileversion : null,
                    codefileOpt ? codefileversion : null,
                    appletOpt ? applet : null, hostaid);
        }
        else
        {
            /* Token is signed with token key */
            tokenspec = JCShell.openToken(tokenspec, tokenPath);
            if (tokenspec != null)
                cf.extraditeAuthorize(appletVersion, from, loadFileOpt ? loadfileversion : null,
                        codefileOpt ? codefileversion : null,
                        appletOpt ? applet : null, tokenspec, hostaid);
            else
                JCShell.error("Invalid tokenspec");
        }

    }

    /**
     * Adds a delete token for aid in the same way as extraditeAuthorize. The static hash algorithm
     * is set first, then either the literal hex token or a resolved token key is used, with each
     * optional value passed as null unless its flag is set.
     */
    public void deleteAuthorize(String algorithm, String tokenspec, byte[] aid,
            boolean loadFileOpt, byte[] loadfileversion, boolean codefileOpt,
            byte[] codefileversion, boolean appletOpt, byte[] applet,
            String hostaid, String tokenPath, String cap, String capoutfile)
    {
        CapFile cf = null;
        try
        {
            cf = new CapFile(cap, capoutfile);
        }
        catch (Exception e)
        {
            JCShell.error("Cannot read file <" + cap + ">: " + e);
            return;
        }
        CapFile.hashAlgorithm = algorithm;

        if ((tokenspec.length() == longTokenLength)
                || (tokenspec.length() == shortTokenLength))
        {
            /* Token given directly as hex string */
            cf.appendDeleteToken(CardHelper.parseHexOrNull(tokenspec),
                    aid, loadFileOpt ? loadfileversion : null,
                    codefileOpt ? codefileversion : null,
                    appletOpt ? applet : null, hostaid);
        }
        else
        {
            /* Token is signed with token key */
            tokenspec = JCShell.openToken(tokenspec, tokenPath);
            if (tokenspec != null)
                cf.deleteAuthorize(aid, loadFileOpt ? loadfileversion : null,
                        codefileOpt ? codefileversion : null,
                        appletOpt ? applet : null, tokenspec, hostaid);
            else
                JCShell.error("Invalid tokenspec");
        }

    }

    /**
     * Creates the card manager object and then selects it. The class name is resolved first: a
     * trailing ".class" is cut off. An empty name means the generic com.ibm.jc.CardManager when
     * JCShell.isJCOP3 is set; otherwise it means the name returned by JCShell.card.identifyCard(),
     * where one special result is also mapped to the generic class. For example, "MyManager.class"
     * loads MyManager. The instance goes into JCShell.cm, bound to the card and aid, and
     * selectCardManager runs only when this succeeded.
     */
    public void loadCardManager(final String cmClassName, byte[] aid,
            boolean doSelect, boolean dumpFCI)
    {
        // Placeholder so that the failure message has a name even when the error occurs before the
        // name is resolved.
        String _cmClassName = "error class name";
        try
        {
            if (JCShell.isJCOP3)
            {
                // - if class name ends with .class, trim it off
                if (cmClassName.endsWith(".class"))
                    _cmClassName = cmClassName.substring(0, cmClassName.length() - 6);
                else
                {
                    _cmClassName = cmClassName;
                    // empty class name means to use the generic CardManager
                    if ((_cmClassName == null) || (_cmClassName.length() == 0))
                        _cmClassName = "com.ibm.jc.CardManager";

                    JCShell.cm = (CardManager) Class.forName(_cmClassName).newInstance();
                }
            }
            else
            {
                _cmClassName = cmClassName;
                // empty class name means identify the card
                if ((_cmClassName == null) || (_cmClassName.length() == 0))
                    _cmClassName = JCShell.card.identifyCard();

                // JCOP3 cards use the generic CardManager
                if (_cmClassName.equals("JCOP3"))
                    _cmClassName = "com.ibm.jc.CardManager";
            }

            if (_cmClassName.endsWith(".class"))
                _cmClassName = _cmClassName.substring(0, _cmClassName.length() - 6);

            JCShell.cm = (CardManager) Class.forName(_cmClassName).newInstance();
            JCShell.cm.setCard(JCShell.card);
            JCShell.cm.setAID(aid, false);
        }
        catch (Throwable e)
        {
            // A PRINT.STACKTRACE setting with any value adds the stack trace.
            if (ConfigSettings.get("PRINT.STACKTRACE") != null)
                e.printStackTrace();
            // Card errors are explained from the trace terminal's state bits, checked in order:
            // mask 8 gives communication errors, otherwise mask 1 gives not connected, otherwise
            // mask 2 gives a card-inserted hint. The last terminal error is appended when there is
            // one.
            if (e instanceof JCException)
            {
                String msg = "Unknown problems with terminal.";
                if ((JCShell.traceTerminal.getState() & 8) != 0)
                    msg = "Communication errors with terminal.";
                else if ((JCShell.traceTerminal.getState() & 1) != 0)
                    msg = "Not connected to a terminal";
                else if ((JCShell.traceTerminal.getState() & 2) != 0)
                    msg = "Card inserted?";
                String s = JCShell.traceTerminal.getErrorMessage();
                JCShell.error(msg + (s == null ? "" : "\nLast terminal error: " + s));
            }
            else
                JCShell.error("Failed to load Card Manager <" + _cmClassName + ">: " + e);
            return;
        }
        selectCardManager(doSelect, dumpFCI);
    }

    /**
     * Selects the card manager in JCShell.cm, with its AID when doSelect is set and without it
     * otherwise, and optionally prints its FCI. It then registers a new CardManagerPlugin for it
     * under the nickname "cm" and its hex AID, and makes that plugin current. When selection or
     * FCI parsing throws a JCException, a warning is printed and the nickname "??" is used
     * instead, but the plugin is still registered. Hashtable.put replaces any earlier plugin with
     * the same nickname or AID.
     */
    public void selectCardManager(boolean doSelect, boolean dumpFCI)
    {
        String hexData;
        int i;
        byte[] s;
        CardManagerPlugin stackPlugin;
        String unknownCM = "??";

        String aidName = "cm";
        try
        {
            if (doSelect)
                JCShell.cm.select();
            else
                JCShell.cm.selectCMWithoutAid();

            if (dumpFCI)
            {
                JCShell.println("FCI Data:");
                JCShell.println(" Max. Block Length: " + JCShell.cm.getMaxBlockLen());
                // CPLC output uses three 2-byte fields at offsets 0, 2 and 4, so at least six
                // bytes are read. The date field is also formatted by
                // CardAdminCommands.formatJulianDate.
                if ((s = JCShell.cm.getCardProdLifeCycle()) != null)
                {
                    JCShell.println(" CPLC Data: ");
                    JCShell.println("  Operating System ID                : " + JCInfo.toHex(s, 0, 2));
                    JCShell.println("  Operating System release date      : " + JCInfo.toHex(s, 2, 2) + CardAdminCommands.formatJulianDate(s, 2));
                    JCShell.println("  Operating System release level     : " + JCInfo.toHex(s, 4, 2));
                }
                if ((s = JCShell.cm.getFciDiscretionaryData()) != null)
                    JCShell.println(" FCI discretionary data: " + JCInfo.toHex(s, 0, s.length));

                // Security domain management data is decoded only when its first byte is 0x06.
                if (((s = JCShell.cm.getSDManagementData()) != null) && (s.length > 0))
                {
                    if (s[0] == 0x06)
                    {
                        JCShell.println(" Security Domain Management Data: ");
                        // When the data is longer than 20 bytes and s[9] is 0x60, s[12] minus 7
                        // bytes starting at index 20 form the version, printed as signed decimals
                        // joined by dots. With s[12] = 10, the bytes at 20, 21 and 22, say 2, 1
                        // and 1, print "2.1.1".
                        if ((s.length > 20) && (s[9] == 0x60))
                        {
                            String version = "";
                            for (int j = 0; j < s[12] - 7; j++)
                                version += (j == 0 ? "" : ".") + s[20 + j];
                            JCShell.println("  Global Platform Version: " + version);
                        }
                        hexData = JCInfo.toHex(s, 0, s.length);
                        // Looks for a fixed 22-character marker in the hex dump. The two hex
                        // digits after it are printed as the protocol and the next two as its
                        // option, so the marker followed by "0215" prints protocol 02, option 15.
                        if ((i = hexData.indexOf("640B06092A864886FC6B04")) > 0)
                            JCShell.println("  Secure Channel Protocol: "
                                    + hexData.substring(i + 22, i + 24)
                                    + " (option " + hexData.substring(i + 24, i + 26) + ")");

                    }
                }
            }
        }
        catch (JCException e)
        {
            aidName = unknownCM;
            JCShell.error("Unable to select Card Manager or invalid FCI: Unknown Global Platform Java Card.\n" +
                    "Subsequent commands might fail! Inspection might not be possible!");
        }
        // Register the card manager plugin by name and AID
        stackPlugin = new CardManagerPlugin();
        stackPlugin.initialize(aidName, JCShell.cm.getAID(),
                JCShell.cm.getSessionMode());
        stackPlugin.setApplet(JCShell.cm);
        JCShell.appletPlugin = stackPlugin;
        JCShell.nameToPlugin.put(aidName, stackPlugin);
        JCShell.aidToPlugin.put(CardHelper.bytesToHex(JCShell.cm.getAID()), stackPlugin);
    }

    /**
     * switches to the given channel (with saving current channel and plugin).
     * <p>
     * If the channel is active (that is AppletPlugin!=null ) then this channel
     * is activated (with selecting the channel, set JCShell.appletPlugin
     * related) data.
     * </p>
     * If the channel is not active, this results in an error.
     * 
     * @param channel the new channel
     */
    public void switchChannel(int channel)
    {
        // Requires JCShell.card, which supplies the current channel number.
        int currentChannel = JCShell.card.getChannel();

        if (channel == currentChannel)
            return;

        // A channel whose slot is null has nothing saved, so switching to it is refused.
        if (JCShell.activePlugin[channel] == null)
        {
            JCShell.error("Cannot switch, channel " + (channel) + " not active.");
            return;
        }
        // Save active data on the current original channel (JCShell.card)
        // When we returned back to this channel, the corresponding data must be reactivated
        JCShell.activePlugin[JCShell.card.getChannel()] = (JCShell.appletPlugin != null) ? JCShell.appletPlugin : JCShell.shellPlugin;

        // The current plugin was saved just above, with JCShell.shellPlugin standing for none, so
        // that slot is non-null and the channel can be switched back to. Only now does the card
        // move.
        JCShell.card.setChannel(channel);

        // Restores the target's saved plugin, turning the shellPlugin marker back into no plugin,
        // and empties its slot because the plugin now lives in JCShell.appletPlugin. For example,
        // on channel 0 with plugin A, switching to channel 1 where B was saved leaves slot 0 = A,
        // appletPlugin = B and slot 1 = null.
        JCShell.appletPlugin = (JCShell.activePlugin[channel] != null && JCShell.activePlugin[channel] != JCShell.shellPlugin) ? JCShell.activePlugin[channel]
                : null;
        JCShell.activePlugin[channel] = null;
    }

    public void clearVariables()
    {
        JCShell.clearVariables();
    }

    public void closeTerminal()
    {
        JCShell.closeTerminal();
        // Clearing scComm4Active keeps detectJCOP3 from treating a closed SCComm:4 terminal as
        // open.
        scComm4Active = false;
    }

    /**
     * Joins the arguments after those taken by JCShell.checkChannel, whose result is the first
     * index used. A single remaining argument is returned as is; several are each followed by a
     * blank, so ["a", "b"] gives "a b " with a trailing space. The shell return value is set to
     * all arguments, including those checkChannel took.
     */
    public String joinArgs(String[] arg)
    {
        String result;
        int i = JCShell.checkChannel(arg);
        if (i + 1 == arg.length)
            result = arg[i];
        else
        {
            StringBuffer tmp = new StringBuffer();
            while (i < arg.length)
                tmp.append(arg[i++]).append(" ");
            result = tmp.toString();
        }
        JCShell.setReturnValue(new JCShell.Words(arg));
        return result;
    }

    /**
     * Opens a terminal from termSpec, closing the previous one first and finalizing it when it is
     * native. Specs starting with SCComm are checked before opening: JCShell.getOS() must be 1,
     * and the text after SCComm must start with '|' or ':'. The next character is an API digit,
     * and the ID starts at the fourth character after SCComm, so "SCComm:1:Reader A" gives API '1'
     * and ID "Reader A". The terminal is then wrapped by JCShell.traceTerminal and opened, and
     * scComm4Active is set for specs starting with SCComm:4.
     */
    public void openTerminal(JCTermSpec termSpec)
    {
        scComm4Active = false;
        if (JCShell.openTerminal != null)
        {
            JCShell.openTerminal.close();
            if (JCShell.openTerminal instanceof NativeJCTerminal)
                ((NativeJCTerminal) JCShell.openTerminal).finalize();
        }

        String terminalSpec = termSpec.getString();
        Hashtable p11scr01 = null;
        boolean error = false;
        String scrID = "";

        if (terminalSpec.startsWith("SCComm"))
        {
            if (JCShell.getOS() != 1)
            { // not Windows
                JCShell.error("SCComm is supported only on Windows platform " + terminalSpec);
                JCShell.error("Try /term PCSC for PCSC Readers on linux/Mac.");
                JCShell.closeTerminal();
                return;
            }

            int readerInd = terminalSpec.indexOf("SCComm") + 6; // Sees if readername is specified or not
            String reader = terminalSpec.substring(readerInd);
            if (!reader.startsWith("|") && !reader.startsWith(":"))
            {
                JCShell.error("Couldn't open the terminal with param " + terminalSpec);
                JCShell.closeTerminal();
                return;
            }
            try
            {
                // With fewer than three characters after SCComm, substring throws and the ID
                // becomes NotSpecified, which skips all of the reader checks below.
                scrID = reader.substring(3);
            }
            catch (IndexOutOfBoundsException ee)
            {
                scrID = "NotSpecified";
            }

            if (!scrID.equalsIgnoreCase("NotSpecified"))
            {
                // API digits 1 and 2 require a reader of that name listed for type 4 or 1. Digits
                // 5 and 6 likewise require types 8 and 9, unless the ID starts with a digit. Digit
                // 4 requires an ID that starts with a digit, and digit 3 passes unchecked. A name
                // listed with another type sets error and is reported below; an unknown name or
                // digit is rejected at once.
                switch (reader.charAt(1))
                {
                    case '1': // PCSC reader
                        p11scr01 = CardHelper.listReadersByType(4);
                        if (p11scr01.get(scrID) == null)
                        {
                            JCShell.error("Couldn't open the terminal with param " + terminalSpec);
                            JCShell.closeTerminal();
                            return;
                        }
                        if (!(((Integer) p11scr01.get(scrID)).intValue() == 4))
                        {
                            error = true;
                        }
                        break;

                    case '2': // T=CL reader
                        p11scr01 = CardHelper.listReadersByType(1);
                        if (p11scr01.get(scrID) == null)
                        {
                            JCShell.error("Couldn't open the terminal with param " + terminalSpec);
                            JCShell.closeTerminal();
                            return;
                        }
                        if (!(((Integer) p11scr01.get(scrID)).intValue() == 1))
                        {
                            error = true;
                        }
                        break;

                    case '3':
                        break;

                    case '4': // reader given by serial number
                        if (!Character.isDigit(scrID.charAt(0)))
                        {
                            error = true;
                        }
                        break;

                    case '5': // I2C reader
                        if (!Character.isDigit(scrID.charAt(0)))
                        {
                            // Anything after the first ':' (or, failing that, the first '|') is
                            // cut from the ID before lookup, so "Rdr:x" is looked up as "Rdr".
                            if (scrID.indexOf(':') != -1)
                                scrID = scrID.substring(0, scrID.indexOf(':'));
                            else if (scrID.indexOf('|') != -1)
                                scrID = scrID.substring(0, scrID.indexOf('|'));
                            p11scr01 = CardHelper.listReadersByType(8);
                            if (p11scr01.get(scrID) == null)
                            {
                                JCShell.error("Couldn't open the terminal with param " + terminalSpec);
                                JCShell.closeTerminal();
                                return;
                            }
                            if (!(((Integer) p11scr01.get(scrID)).intValue() == 8))
                            {
                                error = true;
                            }
                        }
                        break;

                    case '6': // SPI reader
                        if (!Character.isDigit(scrID.charAt(0)))
                        {
                            if (scrID.indexOf(':') != -1)
                                scrID = scrID.substring(0, scrID.indexOf(':'));
                            else if (scrID.indexOf('|') != -1)
                                scrID = scrID.substring(0, scrID.indexOf('|'));
                            p11scr01 = CardHelper.listReadersByType(9);
                            if (p11scr01.get(scrID) == null)
                            {
                                JCShell.error("Couldn't open the terminal with param " + terminalSpec);
                                JCShell.closeTerminal();
                                return;
                            }
                            if (!(((Integer) p11scr01.get(scrID)).intValue() == 9))
                            {
                                error = true;
                            }
                        }
                        break;

                    default:
                        JCShell.error("Couldn't open the terminal with param " + terminalSpec);
                        JCShell.closeTerminal();
                        return;
                }

                if (error)
                {
                    JCShell.error("Illegal API number " + reader.charAt(1) + " for reader " + scrID);
                    JCShell.closeTerminal();
                    return;
                }
            }
        }

        // The trace terminal is pointed at the new terminal before it is opened, so resetCard and
        // sendApdu then go through it.
        JCShell.openTerminal = termSpec.getTerminal();
        JCShell.traceTerminal.init(JCShell.openTerminal);
        JCShell.traceTerminal.open();

        if (terminalSpec.startsWith(scComm4Spec))
        {
            scComm4Active = true;
        }
        else
        {
            scComm4Active = false;
        }
    }

    /**
     * Formats the arguments according to a printf-like format string and
     * prints the result. Supports the conversions d, u, x, X and s with
     * optional filler, adjustment, width and precision, and the escapes
     * \E, \L, \U (case themes), \n, \t, \r, \f and \\.
     */
    public void printf(String[] arg)
    {
        try
        {
            int idx = 0;

            // Leading channel arguments are skipped by checkChannel and the format comes next. The
            // remaining arguments are consumed left to right by '*' fields and conversions.
            idx = JCShell.checkChannel(arg);
            String format = arg[idx++];
            int pos = 0;
            char c;
            char fill = ' ';
            int width;
            int prec;
            char just;
            int npos;
            int[] valptr = new int[1];
            int len;
            int theme = 0; // 0=Default, -1=Lower, 1=Upper
            String val;
            StringBuffer out = new StringBuffer();

            len = format.length();
            while (pos < len)
            {
                // Scan next character
                if ((c = format.charAt(pos++)) != '%')
                {
                    // \L, \U and \E switch the case theme and emit nothing, while \n, \t, \r, \f
                    // and \\ become their characters. Any other escape keeps the backslash, so
                    // "\q" prints as "\q".
                    if ((c == '\\') && (pos <= len))
                    {
                        c = format.charAt(pos++);
                        switch (c)
                        {
                        case 'L':
                            theme = -1;
                            continue;

                        case 'U':
                            theme = 1;
                            continue;

                        case 'E':
                            theme = 0;
                            continue;

                        case 'n':
                            c = '\n';
                            break;

                        case 't':
                            c = '\t';
                            break;

                        case 'r':
                            c = '\r';
                            break;

                        case 'f':
                            c = '\f';
                            break;

                        case '\\':
                            c = '\\';
                            break;

                        default:
                            out.append('\\');
                            break;
                        }
                    }
                    // The theme also applies to literal text: after \U, "ab" prints "AB".
                    if (theme < 0)
                        c = Character.toLowerCase(c);
                    else
                    if (theme > 0)
                        c = Character.toUpperCase(c);
                    out.append(c);
                    continue;
                }

                // Scan format
                npos = pos;
                // Defaults for each specification: width 0, no precision limit, right-justified
                // with blank fill.
                width = 0;
                prec = Integer.MAX_VALUE;
                just = '+';
                fill = ' '; // default
                try
                {
                    if (npos < len)
                    {
                        c = format.charAt(npos++);
                        // Scan fill
                        if (c == '%')
                        {
                            // A doubled % prints a single % and scanning resumes after it.
                            out.append('%');
                            pos = npos;
                            continue;
                        }
                        else
                        if ((c == '[') && (npos + 2 < len) && (format.charAt(npos + 1) == ']'))
                        {
                            // The fill syntax is %[c]: the character between the brackets pads,
                            // and c becomes the character after ']'. For example, "%[*]8s" with
                            // "ab" prints "******ab".
                            fill = format.charAt(npos);
                            npos += 3;
                            c = format.charAt(npos - 1);
                        }
                        // Scan just
                        if ((c == '-') || (c == '+') || (c == '|'))
                        {
                            // '-' left-justifies, '+' right-justifies and '|' centers.
                            just = c;
                            c = format.charAt(npos++);
                        }
                        // Scan width
                        if (c == '0')
                        {
                            // A leading 0 switches the fill to '0' as in C, so "%05d" with 42
                            // prints "00042".
                            fill = c;
                            c = format.charAt(npos++);
                        }
                        if (c == '*')
                        {
                            // '*' reads the width from the next argument, and negative values
                            // become 0.
                            width = JCShell.getInt(arg[idx++]);
                            if (width < 0)
                                width = 0;
                            if (just == 0 && width < 0)
                            {
                                just = '-';
                                width = -width;
                            }
                            c = format.charAt(npos++);
                        }
                        else
                        if (c >= '1' && c <= '9')
                        {
                            // scanInt starts at the first digit (npos - 1) and returns the index
                            // after the number, so "12s" gives width 12 followed by 's'.
                            npos = JCShell.scanInt(format, npos - 1, valptr);
                            width = valptr[0];
                            c = format.charAt(npos++);
                        }
                    }
                    // Scan precision
                    if (c == '.')
                    {
                        // A precision truncates the text: "%.3s" with "abcdef" prints "abc". A
                        // negative '*' precision means no limit.
                        c = format.charAt(npos++);
                        if (c == '*')
                        {
                            prec = JCShell.getInt(arg[idx++]);
                            if (prec < 0)
                                prec = Integer.MAX_VALUE;
                            c = format.charAt(npos++);
                        }
                        else
                        if (c >= '0' && c <= '9')
                        {
                            npos = JCShell.scanInt(format, npos - 1, valptr);
                            prec = valptr[0];
                            c = format.charAt(npos++);
                        }
                    }
                    // A conversion without a matching argument formats an empty string.
                    val = idx >= arg.length ? "" : arg[idx++];
                    switch (c)
                    {
                    case 'd':
                    case 'u':
                    case 'x':
                    case 'X':
                        long value;

                        value = JCShell.getInt(val); // just treat it as integer
                        // 'u' masks the value with Integer.MAX_VALUE, so -1 prints 2147483647.
                        if (c == 'u') // for unsigned, clear sign bit
                            value &= Integer.MAX_VALUE;
                        // Long.toString keeps a minus sign rather than using two's complement, so
                        // -255 with 'x' prints "-ff"; 'X' then upper-cases it.
                        val = Long.toString(value, (c == 'x' || c == 'X') ? 16 : 10);
                        if (c == 'X')
                            val = val.toUpperCase();
                        else
                        if (c == 'x')
                            val = val.toLowerCase();
                        break;

                    case 's':
                        break;

                    default:
                        // An unknown conversion marks the spec as invalid. '%' is then written
                        // literally and scanning resumes just after it, so the rest of the spec
                        // prints as text; the same happens when scanning runs off the end of the
                        // format.
                        c = '%';
                        break;
                    }
                    if (c != '%')
                    {
                        StringBuffer fillBuf = new StringBuffer();
                        int vlen;

                        if ((vlen = val.length()) > prec)
                        {
                            vlen = prec;
                            val = val.substring(0, prec);
                        }
                        if (width > vlen)
                        {
                            // Centering puts half the padding on the left and the rest on the
                            // right, with the odd fill character on the right. "%|7s" with "ab"
                            // prints "  ab   ".
                            int i = width - vlen;

                            if (just == '|') // Center
                                i /= 2;
                            while (--i >= 0)
                                fillBuf.append(fill);
                            if (just == '+')
                                val = fillBuf + val;
                            else
                            if (just == '-')
                                val = val + fillBuf;
                            else
                            if (just == '|') // Center
                                val = ((width - vlen) & 1) == 0 ? fillBuf + val + fillBuf : fillBuf + val + fillBuf + fill;
                        }
                        // The theme is applied after padding, so fill characters that are letters
                        // change case too.
                        if (theme < 0)
                            val = val.toLowerCase();
                        else
                        if (theme > 0)
                            val = val.toUpperCase();
                        out.append(val);
                        pos = npos;
                        continue;
                    }
                }
                catch (Exception x)
                {
                }
                // Invalid format specification: output the '%' literally
                out.append('%');
            }
            // The whole result becomes the shell return value and is printed without an added
            // newline.
            val = out.toString();
            JCShell.setReturnValue(val);
            JCShell.print(val);
            JCShell.flush();
        }
        finally
        {
            // Always restores the output channels, also when an exception leaves printf.
            JCShell.revertChannels();
        }
    }

    /**
     * Writes the command line to DebugLog. Several words are joined, each followed by a blank; a
     * single word is used as is. Inside a script, the script name and the 1-based line number are
     * prefixed, so with scriptLineNo 4 the prefix is "name[5]: ".
     */
    public String logCommandLine(String[] args)
    {
        String msg;
        if (args.length == 1)
            msg = args[0];
        else
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < args.length;)
            {
                sb.append(args[i++]);
                sb.append(" ");
            }
            msg = sb.toString();
        }
        DebugLog.write("jcshell: " + ((JCShell.scriptName != null) ? JCShell.scriptName + "[" + (1 + JCShell.scriptLineNo) + "]: " : "") + msg);
        return msg;
    }

    /**
     * Starts an external process in startingDir, inheriting the environment because null is
     * passed. A single argument with blanks is split at each blank, so quotes are not honored and
     * two adjacent blanks give an empty word. Returns null after reporting when the start fails.
     */
    public Process execProcess(String[] commandLine, String startingDir)
    {
        // A single argument containing blanks is split into words
        if (commandLine.length == 1 && commandLine[0].contains(" "))
            commandLine = commandLine[0].split(" ");
        try
        {
            return Runtime.getRuntime().exec(commandLine, null, new File(startingDir));
        }
        catch (Exception e)
        {
            JCShell.error("Exec failed: " + e);
            return null;
        }
    }

    /**
     * Evaluates the arguments as one expression with JCShell.evalExpr and stores the result as the
     * return value. No arguments give "0".
     */
    public void eval(String[] args)
    {
        String result = "0";
        if (args.length > 0)
        {
            Vector expr = new Vector(args.length);
            for (int i = 0; i < args.length; i++)
                expr.addElement(args[i]);
            result = (String) JCShell.evalExpr(1, expr, 0);
        }
        JCShell.setReturnValue(result);
    }

    /**
     * Expands each file spec through FileName.match with a fixed option string and concatenates
     * the results in spec order. They are then sorted together with Arrays.sort, which is
     * case-sensitive String order, and duplicates are kept. The sorted names become the return
     * value as Words.
     */
    public void matchFiles(String[] specs)
    {
        String[] matched = null;
        for (int i = 0; i < specs.length; i++)
        {
            String[] found = FileName.match("\0\uffff\0\uff00\u00ff", specs[i]);
            if (matched == null)
                matched = found;
            else
            {
                String[] merged = new String[matched.length + found.length];
                System.arraycopy(matched, 0, merged, 0, matched.length);
                System.arraycopy(found, 0, merged, matched.length, found.length);
                matched = merged;
            }
        }
        Arrays.sort(matched);
        JCShell.setReturnValue(new JCShell.Words(matched));
    }

    /**
     * Pauses the thread. An interrupt ends the pause early without a message.
     */
    public void sleepMs(long value)
    {
        try
        {
            Thread.sleep(value);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Prints identity details. identifyCard() runs first, and its result appears only in the
     * failure message. A card for which isNotJCOP24x() is true gets a notice, a negative target ID
     * gets an error, and otherwise printCardInfo prints the details and returns them.
     */
    static void identifyCard(JCard theCard, String args[])
    {
        int tgtID;

        String cmName = theCard.identifyCard();

        if (theCard.isNotJCOP24x())
        {
            JCShell.println("Identification not supported by the card.");
            return;
        }

        tgtID = theCard.getTargetID();
        if (tgtID < 0)
        {
            JCShell.error("Identification failed - unexpected response (CM=" + cmName + ").");
            return;
        }
        printCardInfo(theCard, tgtID, args);
    }

    /**
     * Reads the mask, fabkey, patch and custom IDs, the mask name, fuse state, ROM info and FIPS
     * mode from the card, and builds a combined name that becomes the shell return value. The
     * target name is "generic" when the mask name starts with "tools"; otherwise it is looked up
     * in JCInfo.INFO under njcop.target.id.
     */
    static void printCardInfo(JCard theCard, int tgtID, String[] args)
    {
        int mskID;
        int fabkeyID;
        int presetID;
        int customID;
        String mskName;
        int fuseState;
        byte[] romInfo;
        byte fipsMode;

        mskID = theCard.getMaskID();
        fabkeyID = theCard.getFabkeyID();
        presetID = theCard.getPatchID();
        customID = theCard.getCustomID();
        mskName = theCard.getMaskName();
        fuseState = theCard.getFuseState();
        romInfo = theCard.getRomInfo();
        fipsMode = theCard.getFipsMode();

        String tgtName = mskName.startsWith("tools") ? "generic" : JCInfo.INFO.findString("njcop.target.id",
                tgtID, 2);
        // Name layout: target, "-m", two hex digits of the mask ID, ".fabkey" when patch or fabkey
        // is non-zero, ".patch" when fabkey is non-zero, the eight-digit custom ID when non-zero,
        // then "-" and the mask name. For example, target T, mask 0x12, fabkey 1, patch 2, custom
        // 0 and name N give "T-m12.01.02-N".
        String cardName = tgtName + "-m" + JCInfo.toHex(mskID, 2) + (presetID == 0 && fabkeyID == 0 ? "" : "."
                + JCInfo.toHex(fabkeyID, 2)) + (fabkeyID == 0 ? "" : "." + JCInfo.toHex(presetID, 2))
                + (customID == 0 ? "" : "." + JCInfo.toHex(customID, 8)) + "-" + mskName;

        // A sole argument of -q suppresses the printout; the return value is set either way.
        if ((args.length != 1) || !(args[0].equals("-q")))
        {
            JCShell.println("FABKEY ID:   0x" + JCInfo.toHex(fabkeyID, 2));
            JCShell.println("PATCH ID:    0x" + JCInfo.toHex(presetID, 2));
            JCShell.println("TARGET ID:   0x" + JCInfo.toHex(tgtID, 2) + " (" + tgtName + ")");
            JCShell.println("MASK ID:     0x" + JCInfo.toHex(mskID, 2) + " (" + (mskID & 255) + ")");
            JCShell.println("CUSTOM MASK: " + JCInfo.toHex(customID, 8));
            JCShell.println("MASK NAME:   " + mskName);
            // A negative fuse state prints "?", zero prints "not fused" and anything else prints
            // "fused".
            JCShell.println("FUSE STATE:  " + (fuseState < 0 ? "?" : (fuseState == 0 ? "not fused"
                    : "fused")));
            JCShell.println("ROM INFO:    " + (romInfo == null ? "-" : JCInfo.toHex(romInfo)));
            JCShell.println("COMBO NAME:  " + cardName);
            // The FIPS line appears only when the low byte of the mask ID is at least 59.
            if ((mskID & 255) >= 59)
                JCShell.println("FIPS MODE:   "
                        + (fipsMode > 0 ? "ENABLED" : "DISABLED"));
        }
        JCShell.setReturnValue(cardName);
    }

    /**
     * Prints variables by scope: the globals, then each outer script level from
     * scopeStack[i].savedVars, then the current level from localVariables. With scriptLevel 3 this
     * shows Global, levels 1 and 2 from the stack and level 3 from the locals. At level 0 only the
     * globals are shown.
     */
    public void showVariables()
    {
        printVariables("Global", JCShell.globalVariables);
        for (int i = 1; i < JCShell.scriptLevel; ++i)
            printVariables("Script Level " + i,
                    JCShell.scopeStack[i].savedVars);
        if (JCShell.scriptLevel > 0)
            printVariables("Script Level " + JCShell.scriptLevel,
                    JCShell.localVariables);
    }

    /**
     * Prints one scope's variables in sorted key order, filtered by the patterns in listArgs. A
     * key is shown only if every pattern agrees: a plain pattern must match and a "!" pattern must
     * not, because match XOR negation has to be true. Object[] values print their first two
     * elements as (a:b); other values print as key=value.
     */
    private void printVariables(String title, Hashtable var)
    {
        Enumeration i = Sorter.stringSorter.sort(var.keys());
        String patternString;
        int nargs = listArgs.numberOfArgs();
        RegExp[] patterns = new RegExp[nargs];
        boolean neg[] = new boolean[nargs];

        for (int j = 0; j < nargs; ++j)
        {
            listArgs.getNthArg(j, patternArg);
            patternString = patternArg.getString();
            if (patternString.startsWith("!"))
            {
                patternString = patternString.substring(1);
                neg[j] = true;
            }
            patterns[j] = new RegExp(patternString);
        }
        JCShell.println(title + ":____________________________________________");
        mainLoop: while (i.hasMoreElements())
        {
            String key = (String) i.nextElement();

            for (int j = 0; j < nargs; ++j)
                if (!(patterns[j].match(key) ^ neg[j]))
                    continue mainLoop;
            Object value = var.get(key);
            if (value instanceof Object[])
                JCShell.println(
                        "   " + key + " (" + ((Object[]) value)[0] + ":" + ((Object[]) value)[1] + ")");
            else
                JCShell.println("   " + key + "=" + var.get(key));
        }
    }

    /**
     * Opens or closes a logical channel on the card.
     * 
     * @param mode the operation ('open' , 'close')
     */
    public boolean setOpenCloseMode(String mode, int channelNumber)
    {
        String operation = mode;
        // Mode names are compared ignoring case, and anything other than open or close throws
        // IllegalArgumentException. The method returns true whenever it returns.
        if (operation.equalsIgnoreCase("open"))
        {
            // ****** activate manage channel on the card
            int oldChannelNumber = JCShell.card.getChannel();
            JCShell.card.manageChannel(1); // open

            // ****** save the active plugin in activeList
            // from which the command is executed
            JCShell.activePlugin[oldChannelNumber] = (JCShell.appletPlugin != null) ? JCShell.appletPlugin
                    : JCShell.shellPlugin;
            // The plugin of the channel that issued the open was saved above (shellPlugin when
            // there is none), so switchChannel can return to it. The new channel starts with no
            // plugin.
            JCShell.appletPlugin = null;
        }
        else if (operation.equalsIgnoreCase("close"))
        {
            // ****** deactivate manage channel on the card
            JCShell.card.manageChannel(0); // close

            // ****** make the last active plugin the active one for channel 0
            JCShell.appletPlugin = ((JCShell.activePlugin[0] != null) && (JCShell.activePlugin[0] != JCShell.shellPlugin) ? JCShell.activePlugin[0]
                    : null);

            // Close always restores channel 0's saved plugin, whichever channel was closed, and
            // empties slot 0 because that plugin is current again.
            JCShell.activePlugin[0] = null;
        }
        else
        {
            throw new IllegalArgumentException("Invalid operation mode: " + operation);
        }
        return true;
    }

    /**
     * Selects applet on newChannel. When newChannel is -4 or the current channel, it selects there
     * with no plugin bookkeeping. Otherwise the card moves to newChannel first; if selection
     * throws a JCException, the old channel is restored and the exception rethrown with the slots
     * unchanged. On success, the old channel's plugin is saved in its slot, the new channel's
     * saved plugin (if any) becomes current with shellPlugin meaning none, and the card stays on
     * newChannel.
     */
    public byte[] selectOnChannel(int newChannel, byte[] applet)
    {
        byte[] result;
        if (newChannel == -4 || newChannel == JCShell.card.getChannel())
            result = JCShell.selectApplet(JCShell.card, applet);
        else
        {
            // Save the current channel
            int oldChannelNumber = JCShell.card.getChannel();
            JCShell.card.setChannel(newChannel); // switch to the new channel (even if it is not opened) !!!
            try
            {
                result = JCShell.selectApplet(JCShell.card, applet);
            }
            catch (JCException e)
            {
                JCShell.card.setChannel(oldChannelNumber);
                throw e;
            }
            JCShell.activePlugin[oldChannelNumber] = (JCShell.appletPlugin != null) ? JCShell.appletPlugin
                    : JCShell.shellPlugin;

            JCShellPlugin activePlugin = JCShell.activePlugin[newChannel];
            if (activePlugin != null)
            {
                JCShell.appletPlugin = activePlugin == JCShell.shellPlugin ? null : activePlugin;
                JCShell.activePlugin[newChannel] = null;
            }
            else
                JCShell.appletPlugin = null;
        }
        return result;
    }

    /**
     * Sends an APDU. Raw sends go straight to the trace terminal and are the only ones that use
     * timeout. Otherwise the card sends on the given channel, or the trace terminal does when no
     * card exists yet.
     */
    public byte[] sendApdu(byte[] apdu, boolean isRaw, int timeout, int channel)
    {
        byte[] result;
        if (isRaw)
            result = JCShell.traceTerminal.sendraw(apdu, 0, apdu.length, timeout);
        else if (JCShell.card != null)
            result = JCShell.card.send(channel, apdu, 0, apdu.length);
        else
            result = JCShell.traceTerminal.send(channel, apdu, 0, apdu.length);
        return result;
    }
    /**
     * Uses the same routing as sendApdu. poll, like timeout, reaches only the raw path.
     */
    public byte[] sendApduTimed(byte[] apdu, boolean isRaw, int timeout, int channel, int poll)
    {
        byte[] result;
        if (isRaw)
            result = JCShell.traceTerminal.sendraw(apdu, 0, apdu.length, timeout, poll);
        else if (JCShell.card != null)
            result = JCShell.card.send(channel, apdu, 0, apdu.length);
        else
            result = JCShell.traceTerminal.send(channel, apdu, 0, apdu.length);
        return result;
    }

    /**
     * Requires a card from resetCard; without one it reports an error and changes nothing.
     */
    public void setChannel(int channel)
    {
        if (JCShell.card != null)
            JCShell.card.setChannel(channel);
        else
            JCShell.error("Not connected to a card, reset card first!");
    }

    public void setVariable(int scope, String var, Object value)
    {
        JCShell.setVariable(scope, var, value);
    }

    /**
     * Initializes stackPlugin with the nickname and AID and registers it under both its hex AID
     * and its nickname. An existing plugin under either key is replaced.
     */
    public void registerPlugin(String pluginClass, String nickName, byte[] appletId, JCShellPlugin stackPlugin, String cardOutFile)
    {
        String pluginNickName = nickName;
        stackPlugin.initialize(nickName, appletId);
        JCShell.aidToPlugin.put(CardHelper.bytesToHex(appletId), stackPlugin);
        JCShell.nameToPlugin.put(pluginNickName, stackPlugin);
    }

    /**
     * Sends the specified data unchanged to the remote terminal.
     *
     * @param data the raw data to send
     */
    public void sendRaw(byte[] data)
    {
        ((RemoteJCTerminal) JCShell.getOpenTerminal()).send(6, 0, data, 0, data.length);
    }

    /**
     * Lists each known reader with its type label: 17 SIMULATOR, 4 PCSC, 1 T=CL, 8 I2C, 9 SPI and
     * 0 SCR; any other code leaves the label empty. Rows follow Hashtable order, and a null table
     * prints only the header and a blank line.
     */
    public void listReaderTypes()
    {
        Hashtable p11 = CardHelper.listReaders();

        JCShell.println("----------------------");
        JCShell.println("Name ( Type )");
        JCShell.println("----------------------");

        if (p11 == null)
        {
            JCShell.println("");
            return;
        }

        Object key;

        Enumeration e = p11.keys();
        while (e.hasMoreElements())
        {
            key = e.nextElement();
            // Display the name of the reader that
            // the user has to use to connect to the terminal
            JCShell.print(key.toString().trim() + " ( ");

            if (((Integer) p11.get(key)).intValue() == 17)
            {
                JCShell.print("SIMULATOR )");
            }
            else if (((Integer) p11.get(key)).intValue() == 4)
            {
                JCShell.print("PCSC )");
            }
            else if (((Integer) p11.get(key)).intValue() == 1)
            {
                JCShell.print("T=CL )");
            }
            else if (((Integer) p11.get(key)).intValue() == 8)
            {
                JCShell.print("I2C )");
            }
            else if (((Integer) p11.get(key)).intValue() == 9)
            {
                JCShell.print("SPI )");
            }
            else if (((Integer) p11.get(key)).intValue() == 0)
            {
                JCShell.print("SCR )");
            }
            JCShell.println("");
        }
    }

    /**
     * Starts a timer. With isEnable false it takes the lowest free id from 1 to 15 and refuses
     * when 15 are running. With isEnable true it uses id, which must be 1 to 15 and not already in
     * timerStack. The start time is stored in timers, the id is pushed on timerStack and written
     * to timer.id, in scope 0 at top level or scope 2 inside a script. For example, with timers 1
     * and 3 running, an automatic start gets id 2.
     */
    public void manageTimer(boolean isEnable, int id)
    {
        if (!isEnable)
        {
            if (timers.size() >= 15)
            {
                JCShell.error("No more timers allowed. Capacity reached");
                return;
            }
            // Ids are stored as lower-case hex, so timer 10 has the key "a".
            for (int i = 1; i <= 15; i++)
            {
                if (timers.get(Integer.toHexString(i)) == null)
                {
                    if (JCShell.scriptLevel == 0)
                    {
                        JCShell.setVariable(0, "timer.id", Integer.toHexString(i));
                    }
                    else
                    {
                        JCShell.setVariable(2, "timer.id", Integer.toHexString(i));
                    }
                    timers.put(Integer.toHexString(i), Long.toHexString(System.currentTimeMillis()));
                    timerStack.push(Integer.toHexString(i));

                    break;

                }
            }
        }
        else
        {
            int timerValue = id;

            if (timerValue <= 0 || timerValue > 15)
            {
                JCShell.error("Id should be between 0x1 and 0xF.");
                return;
            }
            // Stack.search returns -1 only when the id is absent, so any id still on the stack
            // counts as taken.
            if (timerStack.search(Integer.toHexString(timerValue)) != -1)
            {
                JCShell.error("Id 0x" + Integer.toHexString(timerValue) + " is not unique");
                return;
            }

            if (JCShell.scriptLevel == 0)
            {
                JCShell.setVariable(0, "timer.id", Integer.toHexString(timerValue));
            }
            else
            {
                JCShell.setVariable(2, "timer.id", Integer.toHexString(timerValue));
            }

            timers.put(Integer.toHexString(timerValue), Long.toHexString(System.currentTimeMillis()));
            timerStack.push(Integer.toHexString(timerValue));
        }
    }

    public void stopTimer2(int id)
    {
        closeTimer(id);
    }

    /**
     * Stops timer id and stores its elapsed milliseconds as hex in timer.execution.time (1500 ms
     * is stored as "5dc"), in scope 0 or 2 as in manageTimer. If id is on top of timerStack it is
     * popped; ids of timers already stopped out of order are then popped until a running one is on
     * top, and timer.id is set to it. Stopping a lower timer leaves the stack alone. For example,
     * after starting 1, 2 and 3, stopping 2 and then 3 makes the second call pop 3 and the stale
     * 2, and timer.id becomes "1".
     */
    private void closeTimer(int id)
    {
        long timeStamp;

        if (id == Integer.parseInt((String) timerStack.peek(), 16))
        {
            timerStack.pop();
            timeStamp = Long.parseLong((String) timers.get(Integer.toHexString(id)), 16);

            timers.remove(Integer.toHexString(id));
            if (JCShell.scriptLevel == 0)
            {
                JCShell.setVariable(0, "timer.execution.time", Long.toHexString(System.currentTimeMillis()
                        - timeStamp));
            }
            else
            {
                JCShell.setVariable(2, "timer.execution.time", Long.toHexString(System.currentTimeMillis()
                        - timeStamp));
            }

            try
            {
                // Move the timer id variable to the next timer at the top of the stack
                while (timers.get(timerStack.peek()) == null)
                {
                    timerStack.pop();
                }

            }
            catch (EmptyStackException e)
            {
                // Reached when peek finds the stack empty. No timer remains, so timer.id is reset
                // to "0".
                if (JCShell.scriptLevel == 0)
                {
                    JCShell.setVariable(0, "timer.id", "0");
                }
                else
                {
                    JCShell.setVariable(2, "timer.id", "0");
                }
                return;
            }

            if (JCShell.scriptLevel == 0)
            {
                JCShell.setVariable(0, "timer.id", timerStack.peek());
            }
            else
            {
                JCShell.setVariable(2, "timer.id", timerStack.peek());
            }
        }
        else
        {
            timeStamp = Long.parseLong((String) timers.get(Integer.toHexString(id)), 16);

            timers.remove(Integer.toHexString(id));
            if (JCShell.scriptLevel == 0)
            {
                JCShell.setVariable(0, "timer.execution.time", Long.toHexString(System.currentTimeMillis()
                        - timeStamp));
            }
            else
            {
                JCShell.setVariable(2, "timer.execution.time", Long.toHexString(System.currentTimeMillis()
                        - timeStamp));
            }
        }
    }

    /**
     * Changes the protocol of the open terminal, which must be a RemoteJCTerminal. A first
     * parameter byte of 0 sets "T0" and 1 sets "T1"; other values keep the current setting. The
     * whole param array is then passed to changeProtocol and its response returned.
     */
    public byte[] changeProtocol(byte[] param)
    {
        RemoteJCTerminal p11scr01 = (RemoteJCTerminal) JCShell.openTerminal;

        if (param[0] == 0)
        {
            p11scr01.setProtocol("T0");
        }
        if (param[0] == 1)
        {
            p11scr01.setProtocol("T1");
        }

        return p11scr01.changeProtocol(param);
    }

    /**
     * Each SCR accessor here casts the open terminal to SCRJCTerminal. With another terminal type
     * the cast throws ClassCastException, and with no terminal the call throws
     * NullPointerException.
     */
    public int getScrExecutionTime(int multiplier)
    {
        return ((SCRJCTerminal) JCShell.getOpenTerminal()).getExecutionTime(multiplier);
    }

    public void startScrTimer(int resolution)
    {
        ((SCRJCTerminal) JCShell.getOpenTerminal()).startTimer(resolution);
    }

    public int stopScrTimer()
    {
        return ((SCRJCTerminal) JCShell.getOpenTerminal()).stopTimer();
    }

    public int getScrSerialNumber()
    {
        return ((SCRJCTerminal) JCShell.getOpenTerminal()).getSCRSerialNumber();
    }

    /**
     * Copies fields out of a fixed-layout buffer: kind at 0, a block from 1 sized by the holder's
     * buffer, flags at 11, tag at 12, two status bytes at 13, payload from 15, length at 47,
     * level, count and code at 48 to 50, and a 3-byte header at 51. At least 54 bytes are
     * therefore needed. Copy lengths are masked with 0xFF, so an array of 300 bytes would get only
     * 44. The length byte is sign-extended, so 0x80 becomes -128.
     */
    protected ScrInfo parseCardInfo(byte[] buffer)
            throws SCRTerminalException
    {
        ScrInfo info = new ScrInfo();

        info.setKind(buffer[0]);
        info.setFlags(buffer[11]);
        System.arraycopy(buffer, 1, info.getBuffer(), 0, (info.getBuffer().length & 0x00FF));
        info.setTag(buffer[12]);
        System.arraycopy(buffer, 13, info.getStatus(), 0, 2);
        info.setLength((int) buffer[47]);
        System.arraycopy(buffer, 15, info.getPayload(), 0, (info.getPayload().length & 0x00FF));
        info.setLevel(buffer[48]);
        info.setCount(buffer[49]);
        info.setCode(buffer[50]);
        System.arraycopy(buffer, 51, info.getHeader(), 0, 3);

        return info;
    }

    /**
     * Takes the same approach for the extended block: tag at 0, key data from 1, length at 11,
     * mode at 12, a 4-byte header at 13, digest from 17, offset at 49 (sign-extended) and a 3-byte
     * version at 50. At least 53 bytes are needed.
     */
    protected ScrExtInfo parseInfoBlock(byte[] buffer)
            throws SCRTerminalException
    {
        ScrExtInfo info = new ScrExtInfo();

        info.setTag(buffer[0]);
        info.setLength(buffer[11]);
        System.arraycopy(buffer, 1, info.getKeyData(), 0, (info.getKeyData().length & 0x00FF));
        info.setMode(buffer[12]);
        System.arraycopy(buffer, 13, info.getHeader(), 0, 4);
        info.setOffset((int) buffer[49]);
        System.arraycopy(buffer, 17, info.getDigest(), 0, (info.getDigest().length & 0x00FF));
        System.arraycopy(buffer, 50, info.getVersion(), 0, 3);

        return info;
    }

    /**
     * Sets the SWP gate of the open SCR or remote terminal.
     */
    public void setSwpGate(int gate)
    {
        // The gate must lie between the two SCRJCTerminal constants, inclusive. The reader name
        // prefix, "SCR" or "Remote", decides which terminal class handles setSWPGate, and the
        // value is narrowed to a byte.
        if (gate >= SCRJCTerminal.SCR01_SWP_GATE_CARD_EMULATION_TYPEA.byteValue()
                && gate <= SCRJCTerminal.SCR01_SWP_APDU_CARD_ETSI_GATE.byteValue())
        {
            JCTerminal p11scr01 = null;
            if (JCShell.getOpenTerminal().getReaderName().startsWith("SCR"))
                p11scr01 = (SCRJCTerminal) JCShell.getOpenTerminal();
            else if (JCShell.getOpenTerminal().getReaderName().startsWith("Remote"))
                p11scr01 = (RemoteJCTerminal) JCShell.getOpenTerminal();

            p11scr01.setSWPGate((byte) gate);
        }
        else
        {
            throw new IllegalArgumentException("Invalid target gate value: " + gate);
        }
    }

    /**
     * Any reader failure becomes JCException -8 with a fixed message; the reader's own message is
     * not kept.
     */
    public void selectScr01(int serialNumber)
    {
        try
        {
            SCRJCTerminal.selectSCR01BySerialNumber(serialNumber);
        }
        catch (SCRTerminalException e)
        {
            throw new JCException(-8, null, "Failed to select specified SCR01 reader");
        }
    }

    /**
     * Sets the voltage comparator reference from the string s2value. DecimalFormat.parse reads the
     * longest numeric prefix, so "1.2V" gives 1.2; only text without a leading number causes a
     * ParseException, which is reported as JCException -3. Values from 0.000 to 2.500 inclusive go
     * to the reader and others raise JCException -3. A non-zero reader status returns false, and a
     * reader exception becomes JCException -8.
     */
    public boolean setVtpTrigger(double value, String s2value)
    {
        double vtpValue;
        SCRJCTerminal p11scr01 = (SCRJCTerminal) JCShell.getOpenTerminal();

        // parse and convert to numerical value (java primitive) 'double'
        try
        {
            vtpValue = (new DecimalFormat("#.000")).parse(s2value).doubleValue();
        }
        catch (ParseException e)
        {
            throw new JCException(-3, null, " Input reference value for VTP comparator block is non numerical value. ");
        }

        try
        {
            // Accepts 0.000 to 2.500 V.
            if ((vtpValue >= 0.000) && (vtpValue <= 2.500))
            {
                int status = p11scr01.setSCR01VTPTrigger(vtpValue);
                if (status != 0)
                    return false;
            }
            else
            {
                throw new JCException(-3, null, " Input reference value for VTP comparator block should be in range 0.000 to 2.500 (V). ");
            }
        }
        catch (SCRTerminalException sportException)
        {
            throw new JCException(-8, null, " Failed to set the reference value for voltage comparator block due to : "
                    + sportException.getMessage());
        }

        return true;
    }

    /**
     * Current comparator counterpart of setVtpTrigger, with the range 0.000 to 40.000 mA
     * inclusive. Parsing, status handling and error handling are the same.
     */
    public boolean setIccTrigger(double value, String s2value)
    {
        double iccValue;
        SCRJCTerminal p11scr01 = (SCRJCTerminal) JCShell.getOpenTerminal();

        // parse and convert to numerical value (java primitive) 'double'
        try
        {
            iccValue = (new DecimalFormat("##.000")).parse(s2value).doubleValue();
        }
        catch (ParseException e)
        {
            throw new JCException(-3, null, " Input reference value for ICC comparator block is non numerical value. ");
        }

        try
        {
            if ((iccValue >= 0.000) && (iccValue <= 40.000))
            {
                int status = p11scr01.setSCR01ICCTrigger(iccValue);
                if (status != 0)
                    return false;
            }
            else
            {
                throw new JCException(-3, null, " Input reference value for ICC comparator block should be in range 0.000 to 40.000 (mA). ");
            }
        }
        catch (SCRTerminalException iccException)
        {
            throw new JCException(-8, null, " Failed to set the reference value for current comparator block due to : "
                    + iccException.getMessage());
        }
        return true;
    }

    /**
     * Maps triggerInput to a TriggerIndex constant, rejecting unknown input with JCException -3,
     * then passes its value to trigger 1. A non-zero status returns false, and a reader exception
     * becomes JCException -8.
     */
    public boolean setTrigger1(String triggerInput)
    {
        SCRJCTerminal p11scr01 = (SCRJCTerminal) JCShell.getOpenTerminal();
        TriggerIndex index = null;

        index = (TriggerIndex) TriggerIndex.findConstant(triggerInput, TriggerIndex.class);
        if (index == null)
        {
            throw new JCException(-3, null, "Error : invalid input for index value. "
                    + "Please refer help information of /set-scr01-trigger1 for valid inputs. ");
        }

        try
        {
            int status = p11scr01.setSCR01Trigger1(index.getValue());
            if (status != 0)
                return false;
        }
        catch (SCRTerminalException sportException)
        {
            throw new JCException(-8, null, " Failed due to " + sportException.getMessage());
        }
        return true;
    }

    /**
     * Same as setTrigger1, but for trigger 2.
     */
    public boolean setTrigger2(final String triggerInput)
    {
        SCRJCTerminal p11scr01 = (SCRJCTerminal) JCShell.getOpenTerminal();
        TriggerIndex index = null;
        index = (TriggerIndex) TriggerIndex.findConstant(triggerInput, TriggerIndex.class);
        if (index == null)
        {
            throw new JCException(-3, null, " Error : invalid input for index value. "
                    + "Please refer help information of /set-scr01-trigger2 for valid inputs. ");
        }
        try
        {
            int status = p11scr01.setSCR01Trigger2(index.getValue());
            if (status != 0)
                return false;
        }
        catch (SCRTerminalException sportException)
        {
            throw new JCException(-8, null, " Failed due to : " + sportException.getMessage());
        }
        return true;
    }

    /**
     * Starts the timer on an open MP reader. A null terminal raises JCException -6 and another
     * terminal type fails the cast. Reader exceptions pass through unchanged, unlike in
     * startMpTimerChecked.
     */
    public long startMpTimer()
            throws MPReaderTerminalException
    {
        MPReaderJCTerminal p11scr01 = (MPReaderJCTerminal) JCShell.getOpenTerminal();
        if (p11scr01 == null)
        {
            throw new JCException(-6,
                    null, "Open/Init the MP Reader Terminal");
        }
        return p11scr01.startTimer();
    }

    /**
     * Stop counterpart of startMpTimer, with the same checks.
     */
    public long stopMpTimer()
            throws MPReaderTerminalException
    {
        MPReaderJCTerminal p11scr01 = (MPReaderJCTerminal) JCShell.getOpenTerminal();
        if (p11scr01 == null)
        {
            throw new JCException(-6,
                    null, "Open/Init the MP Reader Terminal");
        }
        return p11scr01.stopTimer();
    }

    /**
     * A negative time returns false without contacting the reader. Otherwise the time is set and
     * true is returned, with reader failures becoming JCException -8.
     */
    public boolean setSwpActivationTime(int newTime)
    {
        boolean success;
        SCRJCTerminal p11scr01 = (SCRJCTerminal) JCShell.getOpenTerminal();
        if (p11scr01 == null)
        {
            throw new JCException(-6,
                    null, "Open/Init the SCR Reader Terminal");
        }
        try
        {
            if (newTime < 0)
                return false;
            p11scr01.setSWPActivationTime(newTime);
            success = true;
        }
        catch (SCRTerminalException sportException)
        {
            throw new JCException(-8, null, " Failed due to : " + sportException.getMessage());
        }
        return success;
    }

    /**
     * Same checks and result as setSwpActivationTime, applied to the sync time.
     */
    public boolean setSwpActSyncTime(int syncTime)
    {
        boolean success;
        SCRJCTerminal p11scr01 = (SCRJCTerminal) JCShell.getOpenTerminal();
        if (p11scr01 == null)
        {
            throw new JCException(-6,
                    null, "Open/Init the SCR Reader Terminal");
        }
        try
        {
            if (syncTime < 0)
                return false;
            p11scr01.setSWPACTSyncTime(syncTime);
            success = true;
        }
        catch (SCRTerminalException sportException)
        {
            throw new JCException(-8, null, " Failed due to : " + sportException.getMessage());
        }
        return success;
    }

    /**
     * Reads the value from the SCR terminal; a missing terminal raises JCException -6.
     */
    public int getSwpActivationTime()
    {
        SCRJCTerminal p11scr01 = (SCRJCTerminal) JCShell.getOpenTerminal();
        if (p11scr01 == null)
        {
            throw new JCException(-6,
                    null, "Open/Init the SCR Reader Terminal");
        }
        return p11scr01.getSWPActivationTime();
    }

    public int getSwpActSyncTime()
    {
        SCRJCTerminal p11scr01 = (SCRJCTerminal) JCShell.getOpenTerminal();
        if (p11scr01 == null)
        {
            throw new JCException(-6,
                    null, "Open/Init the SCR Reader Terminal");
        }
        return p11scr01.getSWPACTSyncTime();
    }

    /**
     * The open terminal must be an SCR reader, but the exchange goes through
     * JCShell.traceTerminal, which openTerminal set up to wrap it. expLen is passed on unchanged.
     */
    public byte[] iso7816WarmReset(byte[] apdu, int expLen)
    {
        SCRJCTerminal p11scr01 = (SCRJCTerminal) JCShell.getOpenTerminal();
        if (p11scr01 == null)
        {
            throw new JCException(-6,
                    null, "Open/Init the SCR Reader Terminal");
        }
        return JCShell.traceTerminal.iso7816ExchangeWarmReset(apdu,
                0, apdu.length, expLen);
    }

    /**
     * Like startMpTimer, but turns a reader exception into JCException -6 carrying the reader's
     * message.
     */
    public long startMpTimerChecked()
    {
        MPReaderJCTerminal p11scr01 = (MPReaderJCTerminal) JCShell.getOpenTerminal();
        if (p11scr01 == null)
        {
            throw new JCException(-6,
                    null, "Open/Init the MP Reader Terminal");
        }

        try
        {
            return p11scr01.startTimer();
        }
        catch (MPReaderTerminalException e)
        {
            throw new JCException(-6,
                    null, e.getMessage());
        }
    }

    /**
     * Returns the reader's long timer value widened to double. Reader exceptions pass through.
     */
    public double stopMpTimerChecked()
            throws MPReaderTerminalException
    {
        MPReaderJCTerminal p11scr01 = (MPReaderJCTerminal) JCShell.getOpenTerminal();
        if (p11scr01 == null)
        {
            throw new JCException(-6,
                    null, "Open/Init the MP Reader Terminal");
        }
        return p11scr01.stopTimer();
    }

    /**
     * Sets the ISO 7816 transmission factors. FI and DI must each be 0 to 15, so a negative byte
     * also fails. FI is checked first, so when both are wrong only FI is reported. A reader status
     * of 0 returns 0, statuses 0x0028 and 0xE084 become specific SCRTerminalExceptions, and any
     * other non-zero status becomes a generic one.
     */
    public int setBaudRate(byte fi, byte di)
            throws SCRTerminalException
    {
        int status;
        int result = 0;
        SCRJCTerminal p11scr01 = (SCRJCTerminal) JCShell.getOpenTerminal();
        if (p11scr01 == null)
        {
            throw new JCException(-6,
                    null, "Open/Init the SCR Reader Terminal");
        }
        else
        {
            if (fi >= 0 && fi <= 15)
            {
                if (di >= 0 && di <= 15)
                {
                    status = p11scr01.scr01ISO7816SetBaudRate(fi, di);
                    if (status == 0)
                        result = status;
                    else if (status == 0x0028)
                        throw new SCRTerminalException("Parameter FI and/or parameter DI is not in the range of 0 to 15.");
                    else if (status == 0xE084)
                        throw new SCRTerminalException("The values of FI and/or DI are not supported (RFU according ISO7816). OR The result of Fi/Di is larger than 1024 OR not an integer.");
                    else
                        throw new SCRTerminalException("Failed to Set Baud Rate.");
                }
                else
                {
                    throw new IllegalArgumentException("Invalid Transmission factor DI value: " + di);
                }
            }
            else
            {
                throw new IllegalArgumentException("Invalid Transmission factor FI value: " + fi);
            }
        }
        return result;
    }

    /**
     * Sets the card supply voltage. Any failure while obtaining the terminal, including a null
     * terminal or a different terminal class, becomes JCException -6. The voltage is not
     * range-checked here: reader status 0xE001 reports an out-of-range value, other non-zero
     * statuses report a generic failure, and 0 returns 0.
     */
    public int setVcc(double voltage)
            throws SCRTerminalException
    {
        int status;
        int result = 0;

        SCRJCTerminal p11scr01;

        try
        {
            p11scr01 = (SCRJCTerminal) JCShell.getOpenTerminal();
            if (p11scr01 == null)
            {
                throw new JCException(-6,
                        null, "Open/Init the SCR Reader Terminal");
            }
        }
        catch (Exception ex)
        {
            throw new JCException(-6,
                    null, "Open/Init the SCR Reader Terminal");
        }
        status = p11scr01.scr01_set_vcc(voltage);
        if (status == 0)
            result = status;
        else if (status == 0xE001)
            throw new SCRTerminalException("Parameter voltage is not in the range of 0 to 6.");
        else
            throw new SCRTerminalException("Failed to Set voltage for VCC.");
        return result;
    }

    /**
     * Sends apdu through the trace terminal's power-off exchange. A null or empty APDU raises
     * JCException -6 first. When protocol is not -1, the Byte is passed on as the SWP gate, and
     * expLen goes to both exchanges.
     */
    public byte[] exchangeWithPowerOff(Byte protocol, int expLen, byte[] apdu)
    {
        byte[] result = null;
        if (apdu == null || apdu.length == 0)
        {
            throw new JCException(-6, null,
                    "APDU to send invalid (length not valid or no data available to send)!");
        }

        // -1 selects the ISO 7816 exchange, any other value an SWP gate
        if (protocol.byteValue() == -1)
            result = JCShell.traceTerminal.iso7816ExchangePowerOff(apdu, 0,
                    apdu.length, expLen);
        else
            result = JCShell.traceTerminal.swpExchangePowerOff(apdu, 0,
                    apdu.length, protocol, expLen);

        return result;
    }
}
