// Plain stand-in for the agent library (outside code that can't be had): the lifecycle context
// that the runtime callbacks forward activity lifecycle events to; each event is recorded.
package com.dynatrace.android.app;

import android.app.Activity;

import com.dynatrace.apm.uem.mobile.android.DynatraceUEM;

public final class LcContext {
    private static final LcContext INSTANCE = new LcContext();

    private final ActivityLcCallbacks callbacks = new ActivityLcCallbacks();
    private volatile boolean lifecycleInEffect = false;

    private LcContext() {
    }

    public static LcContext getInstance() {
        return INSTANCE;
    }

    public boolean isLifecycleInEffect() {
        return lifecycleInEffect;
    }

    public void setLifecycleInEffect(boolean inEffect) {
        lifecycleInEffect = inEffect;
    }

    public ActivityLcCallbacks getActivityLcCallbacks() {
        return callbacks;
    }

    /**
     * Records each event as "&lt;method&gt; &lt;activity simple class name&gt;".
     */
    public static final class ActivityLcCallbacks {

        private static void event(String name, Activity a) {
            DynatraceUEM.record(name + " " + (a == null ? null : a.getClass().getSimpleName()));
        }

        public void onActivityCreate(Activity a) {
            event("onActivityCreate", a);
        }

        public void onActivityPostCreate(Activity a) {
            event("onActivityPostCreate", a);
        }

        public void onActivityStart(Activity a) {
            event("onActivityStart", a);
        }

        public void onActivityRestart(Activity a) {
            event("onActivityRestart", a);
        }

        public void onActivityResume(Activity a) {
            event("onActivityResume", a);
        }

        public void onActivityPostResume(Activity a) {
            event("onActivityPostResume", a);
        }

        public void onActivityPause(Activity a) {
            event("onActivityPause", a);
        }

        public void onActivityStop(Activity a) {
            event("onActivityStop", a);
        }
    }
}
