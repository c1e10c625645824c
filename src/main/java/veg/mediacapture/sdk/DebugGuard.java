/*
 * Holds three constant boolean flags; only LOG is true.
 */
package veg.mediacapture.sdk;

public class DebugGuard {
	
	public final static boolean LOG=true;

	public final static boolean X64_LOAD_LIBRARY=false;

	public final static boolean EXTERNAL_LOAD_LIBRARY=false;
}
