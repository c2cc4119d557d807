// Plain stand-in for the agent library (outside code that can't be had): a user action opened by
// DynatraceUEM.enterAction and recorded when it is left.
package com.dynatrace.apm.uem.mobile.android;

public final class UserAction {
    private final String name;
    private boolean left = false;

    UserAction(String name) {
        this.name = name;
    }

    /**
     * Ends the action; the agent records it once, as "action &lt;name&gt;".
     */
    public synchronized void leaveAction() {
        if (!left) {
            left = true;
            DynatraceUEM.record("action " + name);
        }
    }
}
