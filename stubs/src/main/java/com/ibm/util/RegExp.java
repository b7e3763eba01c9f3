// Stand-in for the wildcard patterns of the outside com.ibm.util library: a shell-style pattern
// (* any run, ? one char, [..] a class, [!..] or [^..] its complement, \ quotes the next char)
// that must match the whole text; handed on to java.util.regex.
package com.ibm.util;

import java.util.regex.Pattern;

public class RegExp {

    private final Pattern pattern;

    /** Throws IllegalArgumentException for an unclosed [ or a trailing \. */
    public RegExp(String glob) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*') {
                re.append(".*");
            } else if (c == '?') {
                re.append('.');
            } else if (c == '\\') {
                if (++i == glob.length())
                    throw new IllegalArgumentException("trailing \\ in pattern: " + glob);
                re.append(Pattern.quote(String.valueOf(glob.charAt(i))));
            } else if (c == '[') {
                int j = i + 1;
                StringBuilder cls = new StringBuilder("[");
                if (j < glob.length() && (glob.charAt(j) == '!' || glob.charAt(j) == '^')) {
                    cls.append('^');
                    j++;
                }
                int first = j;
                for (; j < glob.length() && (glob.charAt(j) != ']' || j == first); j++) {
                    char k = glob.charAt(j);
                    cls.append(k == '-' || Character.isLetterOrDigit(k) ? "" + k : "\\" + k);
                }
                if (j == glob.length())
                    throw new IllegalArgumentException("missing ] in pattern: " + glob);
                re.append(cls).append(']');
                i = j;
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        pattern = Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    /** True when the whole text matches the pattern. */
    public boolean match(String text) {
        return pattern.matcher(text).matches();
    }
}
