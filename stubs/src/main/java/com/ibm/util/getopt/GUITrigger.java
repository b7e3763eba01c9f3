// Stand-in for the outside getopt library's GUI option: GetOptSpec.parse opens its dialog to fill
// in the options when it is given.
package com.ibm.util.getopt;

public class GUITrigger extends Option {

    public GUITrigger() {
        super("--gui", '\0', "Fill in the options in a window", null);
    }
}
