// Stand-in for the outside getopt library's option: "--name", "-c", a bare keyword "name" (also
// "--name") or a "name=" prefix carrying its value; with an argument spec the next word (or the
// value attached as "--name=v", "-cv", "name=v") goes to it.
package com.ibm.util.getopt;

import java.util.Vector;

public class Option extends ArgEater {

    private final String longName;
    private final char shortName;
    private final ArgEater arg;

    public Option(String longName, char shortName, String doc, ArgEater arg) {
        super(longName, doc);
        this.longName = longName;
        this.shortName = shortName;
        this.arg = arg;
    }

    /** Given at least once since the last reset. */
    public boolean isSet() {
        return matched;
    }

    public ArgEater getArgSpec() {
        return arg;
    }

    public boolean isOptional() {
        return true;
    }

    public void reset() {
        super.reset();
        if (arg != null)
            arg.reset();
    }

    private String dashed() {
        return longName.startsWith("-") ? longName : "--" + longName;
    }

    /** The value attached to w, or null when w is the option word alone or names no option here. */
    private String attached(String w) {
        if (longName != null) {
            if (longName.endsWith("="))
                return w.startsWith(longName) ? w.substring(longName.length()) : null;
            if (w.equals(longName) || w.equals(dashed()))
                return null;
            if (arg != null && w.startsWith(dashed() + "="))
                return w.substring(dashed().length() + 1);
        }
        return arg != null && w.length() > 2 && w.charAt(0) == '-' && w.charAt(1) == shortName ? w.substring(2) : null;
    }

    /** Whether the word w names this option. */
    boolean accepts(String w) {
        if (attached(w) != null)
            return true;
        if (longName != null && !longName.endsWith("=") && (w.equals(longName) || w.equals(dashed())))
            return true;
        return shortName != 0 && w.length() == 2 && w.charAt(0) == '-' && w.charAt(1) == shortName;
    }

    /** The word that gives this option on a command line. */
    String word() {
        return longName != null ? longName : "-" + shortName;
    }

    /** Takes the option word at current (that accepts(..) found) and its argument. */
    public int parse(Vector args, int current) throws GetOptException {
        String w = (String) args.elementAt(current++);
        String value = attached(w);
        if (arg != null) {
            if (value != null) {
                Vector v = new Vector();
                v.addElement(value);
                arg.parse(v, 0);
            } else if (current < args.size() || arg instanceof ArgList) {
                current = arg.parse(args, current);
            } else {
                throw new GetOptException("option " + w + " needs an argument: " + arg.usage());
            }
        }
        matched = true;
        return current;
    }

    public String usage() {
        String names = shortName != 0 ? "-" + shortName : null;
        if (longName != null)
            names = names == null ? longName : names + "|" + longName;
        if (arg == null)
            return names;
        return names.endsWith("=") ? names + arg.usage() : names + " " + arg.usage();
    }

    public void help(StringBuffer sb, String indent) {
        item(sb, indent, usage(), doc != null || arg == null ? doc : arg.doc);
    }
}
