// Stand-in for the outside getopt library's argument block: parts in their order. A run of
// options takes its options in any order ("--" ends it; an unknown "-x" word is an error); every
// other part takes the next word(s). Built with a minimum, at least that many parts must be given
// (an option set always counts); built without, every positional part is required (a list to its
// own minimum). A nested block that took no word stays unmatched.
package com.ibm.util.getopt;

import java.util.Vector;

public class ArgBlock extends ArgEater {

    final ArgEater[] eaters;
    private final int min;
    private int n;

    public ArgBlock(ArgEater[] eaters, String doc) {
        this(null, eaters, doc, -1);
    }

    public ArgBlock(ArgEater[] eaters, String doc, int min, boolean flag) {
        this(null, eaters, doc, min);
    }

    ArgBlock(String name, ArgEater[] eaters, String doc, int min) {
        super(name, doc);
        this.eaters = eaters;
        this.min = min;
    }

    /** Number of this block's parts given in the last parse. */
    public int nArgs() {
        return n;
    }

    public void reset() {
        super.reset();
        n = 0;
        for (ArgEater e : eaters)
            e.reset();
    }

    public int parse(Vector args, int current) throws GetOptException {
        return parseBlock(args, current, false);
    }

    private boolean required(int k) {
        ArgEater e = eaters[k];
        if (min >= 0)
            return k < min;
        return !e.isOptional() && (!(e instanceof ArgList) || ((ArgList) e).min > 0);
    }

    int parseBlock(Vector args, int i, boolean top) throws GetOptException {
        int start = i;
        n = 0;
        for (int k = 0; k < eaters.length;) {
            if (eaters[k].isOptional()) {
                int end = k;
                while (end < eaters.length && eaters[end].isOptional())
                    end++;
                i = parseOptions(args, i, eaters, k, end);
                for (; k < end; k++)
                    if (eaters[k].isMatched())
                        n++;
                continue;
            }
            if (i < args.size())
                i = eaters[k].parse(args, i);
            else if (min < 0 && required(k))
                throw new GetOptException("missing " + eaters[k].usage());
            if (eaters[k++].isMatched())
                n++;
        }
        matched = i > start;
        if ((top || matched) && n < min) {
            for (ArgEater e : eaters)
                if (!e.isMatched())
                    throw new GetOptException("missing " + e.usage());
        }
        return i;
    }

    /** Takes the words that name options of eaters[from..to) (options or option sets). */
    static int parseOptions(Vector args, int i, ArgEater[] eaters, int from, int to) throws GetOptException {
        next:
        while (i < args.size()) {
            String w = (String) args.elementAt(i);
            if (w.equals("--"))
                return i + 1;
            for (int k = from; k < to; k++) {
                Option[] opts = eaters[k] instanceof OptionSet ? ((OptionSet) eaters[k]).options
                                                               : new Option[] {(Option) eaters[k]};
                for (Option o : opts) {
                    if (o.accepts(w)) {
                        i = o.parse(args, i);
                        continue next;
                    }
                }
            }
            if (w.length() > 1 && w.charAt(0) == '-')
                throw new GetOptException("unknown option: " + w);
            break;
        }
        return i;
    }

    public String usage() {
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < eaters.length; k++) {
            String u = eaters[k].usage();
            if (u.isEmpty())
                continue;
            boolean bare = required(k) || eaters[k] instanceof OptionSet;
            s.append(s.length() > 0 ? " " : "").append(bare ? u : "[" + u + "]");
        }
        return s.toString();
    }

    public void help(StringBuffer sb, String indent) {
        lines(sb, indent, doc);
        for (ArgEater e : eaters)
            e.help(sb, indent + "  ");
    }

    /** Appends the lines of text, each indented. */
    static void lines(StringBuffer sb, String indent, String text) {
        if (text != null)
            for (String line : text.split("\n"))
                sb.append(indent).append(line).append('\n');
    }
}
