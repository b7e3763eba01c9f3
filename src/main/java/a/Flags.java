package a;

/**
 * A compile-time constant, so classes that read it must be recompiled after a change.
 */
public final class Flags {

	// Variable to switch on/off Debug-Print command
	public static final boolean DEBUG = false;
}
