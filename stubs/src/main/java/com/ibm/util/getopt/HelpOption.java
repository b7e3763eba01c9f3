// Stand-in for the outside getopt library's help option: GetOptSpec.parse prints the help text
// when it is given.
package com.ibm.util.getopt;

public class HelpOption extends Option {

    public HelpOption() {
        super("--help", 'h', "Print this help text and exit", null);
    }
}
