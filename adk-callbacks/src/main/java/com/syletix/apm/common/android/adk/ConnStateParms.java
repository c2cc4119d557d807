package com.syletix.apm.common.android.adk;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * State of one call on an HttpURLConnection.
 */
final class ConnStateParms extends WebReqStateParms {
    final HttpURLConnection conn;

    ConnStateParms(HttpURLConnection conn, CbConstants.WrMethod method, CbConstants.WrStates state,
                   int respCode) {
        super(method, state, respCode);
        this.conn = conn;
    }

    @Override
    String getUrl() {
        URL url = (null == conn) ? null : conn.getURL();
        return (null == url) ? CbConstants.NA : url.toString();
    }

    @Override
    String getRequestMethod() {
        // HttpURLConnection turns GET into POST once the output stream is asked for, so the
        // method is read when the request is reported.
        return (null == conn) ? CbConstants.NA : conn.getRequestMethod();
    }

    @Override
    void addHeader(String name, String value) {
        conn.setRequestProperty(name, value);
    }

    @Override
    public String toString() {
        return getUrl() + " " + super.toString();
    }
}
