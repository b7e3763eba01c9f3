package com.ibm.jc.tools;

import com.ibm.jc.JCShellVersion;

/**
 * Creates the shell's base plugin of the type this version is built with
 * (JCShellVersion.JC_BASE_PLUGIN_TYPE).
 */
public class JCShellBasePluginFactory {

    public static JCShellPlugin getJCShellBasePlugin() {
        // Only type 1 is known; any other value fails on the first call instead of yielding a
        // plugin.
        switch (JCShellVersion.JC_BASE_PLUGIN_TYPE) {
        case 1:
            return new JCShellStandardPlugin();
        default:
            throw new IllegalStateException("Unknown base plugin type " + JCShellVersion.JC_BASE_PLUGIN_TYPE);
        }
    }
}
