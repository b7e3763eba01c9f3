// Stand-in for the file-name wildcard expansion of the outside com.ibm.util library.
package com.ibm.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileName {

    /**
     * Names of the existing files that the pattern's last path component matches (RegExp
     * wildcards; the directory part is taken literally), sorted; never null. The callers' first
     * argument is opaque here and not used.
     */
    public static String[] match(String spec, String pattern) {
        int slash = Math.max(pattern.lastIndexOf('/'), pattern.lastIndexOf(File.separatorChar));
        String dir = pattern.substring(0, slash + 1);
        String[] names = new File(dir.isEmpty() ? "." : dir).list();
        if (names == null)
            return new String[0];
        Arrays.sort(names);
        RegExp re = new RegExp(pattern.substring(slash + 1));
        List<String> found = new ArrayList<>();
        for (String n : names)
            if (re.match(n))
                found.add(dir + n);
        return found.toArray(new String[0]);
    }
}
