/*
 * Application subclass that stores itself in a static field once onCreate runs.
 */
package com.example.testapp;

public class App extends android.app.Application {
    static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
