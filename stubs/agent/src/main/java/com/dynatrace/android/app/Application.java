// Plain stand-in for the agent library (outside code that can't be had): the default Application
// class that the instrumentor writes into manifests that name none. Once instrumented, its
// onCreate calls the runtime callbacks like any other Application subclass.
package com.dynatrace.android.app;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
