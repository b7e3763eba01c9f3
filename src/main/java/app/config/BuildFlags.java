package app.config;

/**
 * Compile-time debug switches.
 */
public final class BuildFlags {

    /**
     * Debug switch, off.
     */
    public static final boolean DEBUG = false;

    /**
     * Trace switch, off.
     */
    public static final boolean TRACE = false;
}
