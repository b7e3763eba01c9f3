// Stand-in for the outside getopt library's program spec: parses a program's command line, prints
// the help text for the help option, opens the dialog for the GUI option and ends the program on
// an error with the given status.
package com.ibm.util.getopt;

public class GetOptSpec extends ArgBlock {

    private final int status;
    private final Option guiTrigger;
    private final GetOptDialog dialog;

    public GetOptSpec() {
        this(null, null, new ArgEater[0], 1, true, null, null);
    }

    public GetOptSpec(String name, String doc, ArgEater[] eaters, int status, boolean flag) {
        this(name, doc, eaters, status, flag, null, null);
    }

    /** guiTrigger: the option that opens dialog (a GetOptWindow when null). */
    public GetOptSpec(String name, String doc, ArgEater[] eaters, int status, boolean flag,
                      Option guiTrigger, GetOptDialog dialog) {
        super(name, eaters, doc, -1);
        this.status = status;
        this.guiTrigger = guiTrigger;
        this.dialog = dialog;
    }

    /** Parses argv into the spec; on an error, or after the help text, returns exit(..). */
    public Object parse(String[] argv) {
        try {
            parseAll(argv);
            if (guiTrigger != null && guiTrigger.isSet()) {
                argv = (dialog != null ? dialog : new GetOptWindow()).edit(name, this, argv);
                if (argv == null)
                    return exit(null);
                parseAll(argv);
            }
        } catch (GetOptException e) {
            return exit(e.getMessage());
        }
        if (helpGiven(this)) {
            System.out.print(helpText());
            return exit(null);
        }
        return null;
    }

    private static boolean helpGiven(ArgEater e) {
        if (e instanceof HelpOption)
            return ((HelpOption) e).isSet();
        ArgEater[] parts = e instanceof OptionSet ? ((OptionSet) e).options
                         : e instanceof ArgBlock ? ((ArgBlock) e).eaters : new ArgEater[0];
        for (ArgEater p : parts)
            if (helpGiven(p))
                return true;
        return false;
    }

    /** Usage line and description of the program. */
    public String helpText() {
        StringBuffer sb = new StringBuffer("usage: " + name + " " + usage() + "\n");
        help(sb, "");
        return sb.toString();
    }

    /** Ends the program: status 0 without msg, else the spec's status after msg and the usage line. */
    public Object exit(String msg) {
        if (msg != null) {
            System.err.println(name + ": " + msg);
            System.err.println("usage: " + name + " " + usage());
        }
        System.exit(msg == null ? 0 : status);
        return msg;
    }
}
