/*
 * Runnable that requests one URL twice on its own thread, first through HttpURLConnection and then
 * through Apache HttpClient, each returning the HTTP status code. An IOException from either is
 * printed and ends run, so a failed first request skips the second.
 */
package com.example.testapp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class Net implements Runnable {
    final String url;

    Net(String url) {
        this.url = url;
    }

    int fetch() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        int code = c.getResponseCode();
        // getInputStream throws an IOException for error status codes, so a 4xx or 5xx response
        // ends fetch here although the code was already read.
        InputStream in = c.getInputStream();
        in.close();
        return code;
    }

    int execute() throws IOException {
        HttpClient client = new DefaultHttpClient();
        HttpUriRequest get = new HttpGet(url);
        HttpResponse r = client.execute(get);
        return r.getStatusLine().getStatusCode();
    }

    @Override
    public void run() {
        try {
            fetch();
            execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
