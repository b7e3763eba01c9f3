// Stand-in for the outside getopt library's string argument: takes exactly one word, whatever it
// looks like; holds its default until a word is given.
package com.ibm.util.getopt;

import java.util.Vector;

public class StringData extends ArgEater {

    protected String string;
    private final String defaultValue;

    public StringData(String name, String doc, String defaultValue) {
        super(name, doc);
        string = this.defaultValue = defaultValue;
    }

    public String getString() {
        return string;
    }

    public Object getValue() {
        return string;
    }

    public void setValue(Object value) {
        string = (String) value;
    }

    public void reset() {
        super.reset();
        string = defaultValue;
    }

    public int parse(Vector args, int current) throws GetOptException {
        if (current >= args.size())
            throw new GetOptException("missing " + usage());
        string = (String) args.elementAt(current);
        matched = true;
        return current + 1;
    }

    public String usage() {
        return name == null || name.isEmpty() ? "arg" : name;
    }
}
