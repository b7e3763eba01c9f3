package com.ibm.util;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Wildcards of /list-vars, =~, expected responses and /glob. */
public class WildcardTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void patternsMatchTheWholeText() {
        assertTrue(new RegExp("90*").match("9000"));
        assertTrue(new RegExp("6[A-C]8?").match("6B82"));
        assertFalse(new RegExp("6[!A-C]8?").match("6B82"));
        assertFalse(new RegExp("90").match("9000"));
        assertFalse(new RegExp("a.b").match("axb"));
        try {
            new RegExp("6[A");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void fileNamesExpandInTheirDirectory() throws Exception {
        dir.newFile("b.jcsh");
        dir.newFile("a.jcsh");
        dir.newFile("c.txt");
        String d = dir.getRoot().getPath() + File.separator;
        assertArrayEquals(new String[] {d + "a.jcsh", d + "b.jcsh"}, FileName.match("", d + "*.jcsh"));
        assertEquals(0, FileName.match("", d + "none/*").length);
    }
}
