// Plain stand-in for the agent library (outside code that can't be had): only the members that
// the runtime callbacks use.
package com.dynatrace.apm.uem.mobile.android;

/**
 * Global switches of the agent.
 */
public final class Global {
    /**
     * Set by {@link DynatraceUEM#startup} when the runtime properties ask for debug logging.
     */
    public static boolean DEBUG = false;

    private Global() {
    }
}
