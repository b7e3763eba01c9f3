package com.ibm.jc.tools;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a main class of the project in its own JVM (jcshell, DumpCap and CDTool end with System.exit). */
class Jvm {

    /** Runs main with args in dir, standard input from in (null: none); returns exit code, newline, output. */
    static String run(File dir, File in, String main, String... args) throws Exception {
        // Uses the same java binary and class path as this JVM, so the child sees the project and
        // test classes.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(Arrays.asList(args));
        File out = File.createTempFile("jvm", ".out");
        out.deleteOnExit();
        // stderr is merged into stdout and both go to a file, so a full pipe can never block the
        // child.
        ProcessBuilder b = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out);
        Process p = (in == null ? b : b.redirectInput(in)).start();
        // Capped at 30 s. The forced kill is waited for because exitValue throws while the process
        // still runs.
        if (!p.waitFor(30, TimeUnit.SECONDS))
            p.destroyForcibly().waitFor();
        return p.exitValue() + "\n" + Files.readString(out.toPath());
    }
}
