// Stand-in for the outside getopt library's integer argument: decimal or 0x-hex with an optional
// sign and unit suffix (the first of unitNames the word ends with, scaled by unitScales), range
// checked for given words only.
package com.ibm.util.getopt;

import java.util.Vector;

public class IntegerData extends StringData {

    private final long defaultValue, min, max;
    private final String[] unitNames;
    private final long[] unitScales;
    private long value;

    public IntegerData(String name, String doc, long defaultValue, long min, long max,
                       String[] unitNames, long[] unitScales) {
        super(name, doc, null);
        this.value = this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.unitNames = unitNames;
        this.unitScales = unitScales;
    }

    public int getInt() {
        return (int) value;
    }

    public long getLong() {
        return value;
    }

    public void reset() {
        super.reset();
        value = defaultValue;
    }

    public int parse(Vector args, int current) throws GetOptException {
        current = super.parse(args, current);
        String s = string;
        long scale = 1;
        for (int k = 0; unitNames != null && k < unitNames.length; k++) {
            if (s.endsWith(unitNames[k])) {
                s = s.substring(0, s.length() - unitNames[k].length());
                scale = unitScales[k];
                break;
            }
        }
        boolean neg = s.startsWith("-");
        if (neg || s.startsWith("+"))
            s = s.substring(1);
        long v;
        try {
            v = s.startsWith("0x") || s.startsWith("0X") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new GetOptException(usage() + ": not a number: " + string);
        }
        v = (neg ? -v : v) * scale;
        if (v < min || v > max)
            throw new GetOptException(usage() + ": " + string + " is out of range " + min + ".." + max);
        value = v;
        return current;
    }
}
