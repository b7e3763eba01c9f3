// Stand-in for the base of the outside getopt library's argument specs: a part of a command line
// spec that takes words from the argument vector, and gives usage and help text.
package com.ibm.util.getopt;

import java.util.Arrays;
import java.util.Vector;

public abstract class ArgEater {

    final String name;
    final String doc;
    /** Took a word (or counts as given) in the last parse. */
    boolean matched;

    ArgEater(String name, String doc) {
        this.name = name;
        this.doc = doc;
    }

    public boolean isMatched() {
        return matched;
    }

    /** Options and option sets may always be left out. */
    public boolean isOptional() {
        return false;
    }

    /** Back to the state before any parse: defaults, nothing given. */
    public void reset() {
        matched = false;
    }

    /** Takes words of args from index current on; returns the index of the first word not taken. */
    public abstract int parse(Vector args, int current) throws GetOptException;

    /** The synopsis of this part, as in "usage: cmd " + usage(). */
    public abstract String usage();

    /** Appends the description of this part and of its own parts. */
    public void help(StringBuffer sb, String indent) {
        item(sb, indent, usage(), doc);
    }

    /**
     * Resets this spec and parses argv against it as a whole command line: required parts must be
     * given and no word may be left over.
     */
    public void parseAll(String[] argv) throws GetOptException {
        ArgBlock top = this instanceof ArgBlock ? (ArgBlock) this : new ArgBlock(new ArgEater[] {this}, null);
        top.reset();
        Vector v = new Vector(Arrays.asList(argv));
        int i = top.parseBlock(v, 0, true);
        if (i < v.size())
            throw new GetOptException("unexpected argument: " + v.elementAt(i));
    }

    /** Appends "head" on one line and the lines of doc indented under it. */
    static void item(StringBuffer sb, String indent, String head, String doc) {
        if (doc == null || doc.isEmpty())
            return;
        sb.append(indent).append(head).append('\n');
        for (String line : doc.split("\n"))
            sb.append(indent).append("      ").append(line).append('\n');
    }
}
