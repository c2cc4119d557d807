// Plain stand-in for the agent library (outside code that can't be had): the default Application
// class that the instrumentor writes into manifests that name none. The instrumentor leaves it as
// it is (it is not taken as the app's application class, and its package is excluded), so its
// onCreate only calls the framework's.
package com.dynatrace.android.app;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
