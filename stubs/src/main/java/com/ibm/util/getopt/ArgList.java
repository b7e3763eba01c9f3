// Stand-in for the outside getopt library's argument list: min..max words, each parsed by the
// element spec and kept. As an option's argument (flag true) it stops past min at a word starting
// with '-'; as a positional list it takes any word.
package com.ibm.util.getopt;

import java.util.Vector;

public class ArgList extends ArgEater {

    final StringData elem;
    final int min;
    private final int max;
    private final boolean optionArg;
    private final Vector values = new Vector();

    public ArgList(String name, String doc, StringData elem, int min, int max, boolean flag) {
        super(name, doc);
        this.elem = elem;
        this.min = min;
        this.max = max;
        this.optionArg = flag;
    }

    public int numberOfArgs() {
        return values.size();
    }

    /** Puts the n-th value into target (the list's element spec). */
    public void getNthArg(int n, StringData target) {
        target.setValue(values.elementAt(n));
    }

    public void reset() {
        super.reset();
        values.removeAllElements();
        elem.reset();
    }

    public int parse(Vector args, int current) throws GetOptException {
        int count = 0;
        for (; current < args.size() && count < max; count++) {
            String w = (String) args.elementAt(current);
            if (optionArg && count >= min && w.length() > 1 && w.charAt(0) == '-')
                break;
            current = elem.parse(args, current);
            values.addElement(elem.getValue());
        }
        if (count < min)
            throw new GetOptException("missing " + elem.usage());
        matched |= count > 0;
        return current;
    }

    public String usage() {
        return name != null ? name : elem.usage() + (max > 1 ? ".." : "");
    }

    public void help(StringBuffer sb, String indent) {
        item(sb, indent, usage(), doc != null ? doc : elem.doc);
    }
}
