// Plain stand-in for the agent library (outside code that can't be had): only the logging members
// that the runtime callbacks use.
package com.dynatrace.apm.uem.mobile.android.util;

import android.util.Log;

import com.dynatrace.apm.uem.mobile.android.Global;

public final class Utility {

    private Utility() {
    }

    /**
     * Debug lines are written only while {@link Global#DEBUG} is set.
     */
    public static void zlogD(String tag, String msg) {
        if (Global.DEBUG) Log.d(tag, msg);
    }

    public static void zlogD(String tag, String msg, Throwable t) {
        if (Global.DEBUG) Log.d(tag, msg, t);
    }

    public static void zlogE(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
