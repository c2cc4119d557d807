// Plain stand-in for the agent library (outside code that can't be had). The instrumentor reads
// the constants that these getters load (AdkInstrumentor accepts major 6 with minor 3 or higher).
package com.dynatrace.apm.uem.mobile.android;

public final class Version {

    private Version() {
    }

    public static int getMajor() {
        return 6;
    }

    public static int getMinor() {
        return 3;
    }

    public static int getRevision() {
        return 0;
    }

    public static int getBuildNumber() {
        return 1;
    }
}
