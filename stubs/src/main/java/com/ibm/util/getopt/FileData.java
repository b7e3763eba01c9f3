// Stand-in for the outside getopt library's file name argument: a string argument; the file
// itself is opened and checked by the command that uses it.
package com.ibm.util.getopt;

public class FileData extends StringData {

    public FileData(String name, String doc, String defaultValue, boolean flag, int mode) {
        super(name, doc, defaultValue);
    }
}
