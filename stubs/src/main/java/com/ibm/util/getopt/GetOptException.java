// Stand-in for the outside getopt library's parse error: a word that does not fit the spec.
package com.ibm.util.getopt;

public class GetOptException extends Exception {

    public GetOptException(String msg) {
        super(msg);
    }
}
