package com.ibm.jc;

/**
 * Definitions for this version of JCShell:
 * <dl>
 * <dt>JC_VERSION [String] <dd> JCShell version.
 * <dt>JC_BASE_PLUGIN_TYPE [int] <dd> Type of associated JCOP Base plugin
 * <dt>JC_BUILD [String] <dd> JCShell build timestamp.
 * </dl>
 */

public final class JCShellVersion {

	/**
	 * Static final constants are inlined into classes compiled against them; changing one requires
	 * recompiling those classes.
	 */
	public static final int JC_BASE_PLUGIN_TYPE = 0x01;
	
	public static final String JC_VERSION = "current version is 2.3.0.2";
	
	public static final String JC_BUILD = "build timestamp is 24-08-2012 12:55:26";
}
