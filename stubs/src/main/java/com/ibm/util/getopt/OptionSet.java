// Stand-in for the outside getopt library's option set: options in any order, each optional; the
// set itself always counts as given.
package com.ibm.util.getopt;

import java.util.Vector;

public class OptionSet extends ArgEater {

    final Option[] options;

    public OptionSet(Option[] options, String doc) {
        super(null, doc);
        this.options = options;
    }

    public boolean isOptional() {
        return true;
    }

    public boolean isMatched() {
        return true;
    }

    public void reset() {
        super.reset();
        for (Option o : options)
            o.reset();
    }

    public int parse(Vector args, int current) throws GetOptException {
        return ArgBlock.parseOptions(args, current, new ArgEater[] {this}, 0, 1);
    }

    public String usage() {
        StringBuilder s = new StringBuilder();
        for (Option o : options)
            s.append(s.length() > 0 ? " [" : "[").append(o.usage()).append(']');
        return s.toString();
    }

    public void help(StringBuffer sb, String indent) {
        ArgBlock.lines(sb, indent, doc);
        for (Option o : options)
            o.help(sb, indent);
    }
}
