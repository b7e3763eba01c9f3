// Stand-in for the outside getopt library's dialog interface: lets a user fill in a spec's options
// and arguments.
package com.ibm.util.getopt;

public abstract class GetOptDialog {

    /**
     * Shows the parts of spec filled in from args; returns the command words the user filled in,
     * or null when cancelled.
     */
    public abstract String[] edit(String title, ArgEater spec, String[] args);
}
