// Plain stand-in for the agent library (outside code that can't be had): the agent entry class
// with the members that the instrumented code and the runtime callbacks call. It sends nothing:
// it logs and records what it receives, so that a run or a test can read it back.
package com.dynatrace.apm.uem.mobile.android;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class DynatraceUEM {
    private static final String LOGTAG = "agent-stand-in";
    private static final List<String> received = new ArrayList<String>();
    private static int tagCount = 0;

    private DynatraceUEM() {
    }

    /**
     * Starts the agent with the runtime properties. Like the agent, it sets the monitor cookie
     * (DTXMonitorCookie, "name=value" pairs split by ';') for each domain of
     * DTXSetCookiesForDomain (split by ',').
     */
    public static synchronized void startup(Context context, Properties config, String keystorePassword) {
        Global.DEBUG = "debug".equalsIgnoreCase(config.getProperty("DTXLogLevel"));
        record("startup " + config.getProperty("DTXApplicationID") + " keystorePassword="
                + (keystorePassword != null));
        String cookie = config.getProperty("DTXMonitorCookie");
        String domains = config.getProperty("DTXSetCookiesForDomain");
        if (cookie == null || domains == null) return;
        try {
            for (String domain : domains.split(",")) {
                for (String c : cookie.split(";")) {
                    CookieManager.getInstance().setCookie("https://" + domain.trim(), c.trim());
                }
            }
        } catch (Throwable e) {
            Log.e(LOGTAG, "no cookies set", e);
        }
    }

    public static boolean registerWebView(WebView webView) {
        record("registerWebView");
        return webView != null;
    }

    public static int setGpsLocation(Location location) {
        record("setGpsLocation " + location);
        return 0;
    }

    /** Name of the header that carries the tag of a web request. */
    public static String getRequestTagHeader() {
        return "x-apm-tag";
    }

    public static synchronized String getRequestTag() {
        return "tag-" + (++tagCount);
    }

    /**
     * Takes one finished web request; it is recorded as
     * "webRequest &lt;method&gt; &lt;url&gt; &lt;code&gt; &lt;reason&gt;", or with "badTime" added when
     * the end lies before the start.
     */
    public static void webRequestFinished(String url, String method, int respCode, String reason,
                                          long startTime, long endTime) {
        record("webRequest " + method + " " + url + " " + respCode + " " + reason
                + (startTime <= 0 || endTime < startTime ? " badTime" : ""));
    }

    /** Opens a named user action; it is recorded when it is left. */
    public static UserAction enterAction(String name) {
        return new UserAction(name);
    }

    public static void record(String line) {
        Log.i(LOGTAG, line);
        synchronized (received) {
            received.add(line);
        }
    }

    /** Returns and clears what the agent received so far, oldest first. */
    public static List<String> takeReceived() {
        synchronized (received) {
            List<String> copy = new ArrayList<String>(received);
            received.clear();
            return copy;
        }
    }
}
