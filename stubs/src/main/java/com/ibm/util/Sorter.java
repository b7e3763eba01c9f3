// Stand-in for the sorter of the outside com.ibm.util library: sorts arrays and enumerations.
package com.ibm.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public abstract class Sorter {

    /** Sorts strings in their natural order. */
    public static Sorter stringSorter = new Sorter() {
        public int compare(Object a, Object b) {
            return ((String) a).compareTo((String) b);
        }
    };

    public abstract int compare(Object a, Object b);

    /** Sorts the array in place and returns it. */
    public Object[] sortDestructive(Object[] a) {
        Arrays.sort(a, this::compare);
        return a;
    }

    /** Returns the elements of e in sorted order. */
    public Enumeration sort(Enumeration e) {
        List l = Collections.list(e);
        l.sort(this::compare);
        return Collections.enumeration(l);
    }
}
