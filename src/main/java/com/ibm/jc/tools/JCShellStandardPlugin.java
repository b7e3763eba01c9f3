package com.ibm.jc.tools;

/**
 * The base plugin of type 1: the typed names of JCShellBasePlugin's commands, indexed by its CMD_*
 * numbers. CMD_dialog, CMD_robot, CMD_remote and CMD_testSuite have no handler and no name.
 */
public class JCShellStandardPlugin extends JCShellBasePlugin {

    /**
     * The order must match JCShellBasePlugin's CMD_* numbers, since a name's index is the command
     * number execute() gets. The trailing comma adds no entry.
     */
    static String[] commandNames = {
        "/quit", "help", "?", "/version", "/log", "/atr", "/applet",
        "/cap-file-info", "/cap-sign", "/cap-clear", "/cap-load-auth", "/cap-inst-auth",
        "/card", "/channel", "/clr-var", "/close", "/echo", "/error", "/exec", "/expr", "/glob",
        "/identify", "/list-vars", "/manage-channel", "/mode", "/printf", "/select", "/send",
        "/set-channel", "/set-var", "/sleep", "/terminal", "/register", "/recho",
        "/list-readers", "/start-timer", "/stop-timer", "/change-protocol",
        "/cap-extradite-auth", "/cap-delete-auth",
    };

    public String[] getCommands() {
        return commandNames;
    }
}
