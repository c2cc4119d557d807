package com.syletix.apm.common.android.adk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.PopupMenu;

import com.dynatrace.apm.uem.mobile.android.DynatraceUEM;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls Callback as instrumented code does, on an app whose assets hold the runtime properties
 * (src/test/resources/assets), and reads back what the agent stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile String tagSeen;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            // The body is drained before answering so that POST bodies are consumed.
            while (in.read() >= 0) {
                // the body is read and dropped
            }
            tagSeen = exchange.getRequestHeaders().getFirst(DynatraceUEM.getRequestTagHeader());
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] body = (missing ? "no" : "hello").getBytes("UTF-8");
            exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Gives the app an APK whose assets hold the runtime properties, with the given key/value
     * changes, and makes the callbacks start anew, as in a new process.
     */
    private void install(String... changes) throws IOException {
        Properties props = new Properties();
        props.load(getClass().getResourceAsStream("/assets/" + CbConstants.PROP_RUNTIME_FNAME));
        for (int i = 0; i < changes.length; i += 2) {
            props.setProperty(changes[i], changes[i + 1]);
        }
        File apk = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + CbConstants.PROP_RUNTIME_FNAME));
            props.store(zip, null);
        }
        app.getAssets().addAssetPath(apk.getPath());
        // Clearing the flag makes the next Callback.onCreate run CallbackCore.init again, which
        // reads the new asset. takeReceived then drops anything left from earlier calls.
        CallbackCore.lcInitialized.set(false);
        DynatraceUEM.takeReceived();
    }

    /** Installs the properties, starts the callbacks from the application and drops the startup. */
    private void start(String... changes) throws IOException {
        install(changes);
        Callback.onCreate(app);
        // The startup entry is dropped here, so each test's expected list holds only what the test
        // itself caused.
        DynatraceUEM.takeReceived();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads byte by byte until -1 and closes the stream, which suits the short bodies here.
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static String body(HttpResponse response) throws IOException {
        return EntityUtils.toString(response.getEntity());
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        Callback.openConnection(conn);
        return conn;
    }

    /**
     * The first onCreate(activity) starts the agent. onCreate(app) starts nothing more, as the
     * single startup entry shows, and adds no entry of its own: the two onActivityCreate entries
     * come from the two activity calls.
     */
    @Test
    public void lifecycleIsForwardedOnlyWhenMonitored() throws Exception {
        install();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Callback.onCreate(activity);
        Callback.onCreate(app);
        Callback.onCreate(activity);
        Callback.onStart(activity);
        Callback.onResume(activity);
        Callback.onPause(activity);
        Callback.onStop(activity);
        // started once, with the keystore password of the generated CallbackData
        assertEquals(asList("startup testApp keystorePassword=true", "onActivityCreate Activity",
                "onActivityCreate Activity", "onActivityStart Activity", "onActivityResume Activity",
                "onActivityPause Activity", "onActivityStop Activity"), DynatraceUEM.takeReceived());

        // With lifecycle monitoring off, startup is still reported but none of the five activity
        // callbacks reaches the agent.
        install(CbConstants.PROP_INSTR_LC, "false");
        Callback.onCreate(activity);
        Callback.onStart(activity);
        Callback.onResume(activity);
        Callback.onPause(activity);
        Callback.onStop(activity);
        assertEquals(asList("startup testApp keystorePassword=true"), DynatraceUEM.takeReceived());
    }

    @Test
    public void urlConnectionsAreReportedOnceWithTheirCode() throws Exception {
        start();
        // getResponseCode and getInputStream both run on this connection, yet only one entry
        // appears for it. The expected URL lacks "?q=1", so these properties leave full URLs off.
        HttpURLConnection conn = open(base + "/ok?q=1");
        assertEquals(200, Callback.getResponseCode(conn));
        assertEquals("hello", read(Callback.getInputStream(conn)));
        assertNotNull(tagSeen);

        // On a 404, getInputStream throws FileNotFoundException just as the plain call does. The
        // request is still reported, with 404 as its code.
        conn = open(base + "/missing");
        try {
            Callback.getInputStream(conn);
            fail();
        } catch (FileNotFoundException e) {
            // as without the callback
        }

        // getOutputStream gives no response code, so the request is not finished there. It is
        // reported by the later getInputStream, and by then the connection's method reads POST.
        conn = open(base + "/post");
        conn.setDoOutput(true);
        OutputStream out = Callback.getOutputStream(conn);
        out.write("a=1".getBytes("UTF-8"));
        out.close();
        assertEquals("hello", read(Callback.getInputStream(conn)));

        // The socket is bound and then closed at once, so connecting to its port is refused. Such
        // a request is reported with code -1 and the exception message as its reason.
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        conn = open("http://127.0.0.1:" + port + "/");
        try {
            Callback.getResponseCode(conn);
            fail();
        } catch (ConnectException e) {
            assertEquals("Connection refused", e.getMessage());
        }

        // The four connections give exactly four entries, in order, however many calls each one
        // had.
        assertEquals(asList("webRequest GET " + base + "/ok 200 OK",
                "webRequest GET " + base + "/missing 404 Not Found",
                "webRequest POST " + base + "/post 200 OK",
                "webRequest GET http://127.0.0.1:" + port + "/ -1 Connection refused"),
                DynatraceUEM.takeReceived());
    }

    @Test
    public void httpClientRequestsAreReportedWithTheirCode() throws Exception {
        start();
        // The handler calls handleResponse_ENTER as instrumented code does, so that CallbackCore
        // can find the call's state through respHandlers.
        ResponseHandler<String> handler = new ResponseHandler<String>() {
            @Override
            public String handleResponse(HttpResponse response) throws IOException {
                Callback.handleResponse_ENTER(this, response);
                return body(response);
            }
        };
        // The forms that take an HttpHost are given the relative path "/ok". The expected entries
        // show it completed to base + "/ok".
        HttpHost host = new HttpHost("127.0.0.1", server.getAddress().getPort());
        HttpPost post = new HttpPost(base + "/ok");
        // "action" comes after a field whose name ends with it and one with a bare '%'
        post.setEntity(new StringEntity("subaction=x&note=100%&action=login", ContentType.APPLICATION_FORM_URLENCODED));

        // plain HTTP only: android-all's own org.apache.http.conn.ssl classes don't fit 4.5's
        try (CloseableHttpClient client = HttpClients.createMinimal(new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))) {
            // reading the body gives the connection back for the next call
            assertEquals("hello", body(Callback.execute(client, post)));
            assertEquals("hello", body(Callback.execute(client, host, new HttpGet("/ok"))));
            assertEquals("hello", body(Callback.execute(client, new HttpGet(base + "/ok"),
                    new BasicHttpContext())));
            assertEquals("hello", body(Callback.execute(client, host, new HttpGet("/ok"),
                    new BasicHttpContext())));
            // In the handler forms, execute returns the handler's result, and the 404 response
            // still reaches the handler.
            assertEquals("no", Callback.execute(client, new HttpGet(base + "/missing"), handler));
            assertEquals("no", Callback.execute(client, host, new HttpGet("/missing"), handler));
            assertEquals("no", Callback.execute(client, new HttpGet(base + "/missing"), handler,
                    new BasicHttpContext()));
            assertEquals("no", Callback.execute(client, host, new HttpGet("/missing"), handler,
                    new BasicHttpContext()));
        }

        // Eight execute calls give eight entries in call order. The POST's URL gets "/login"
        // appended from its action field, while the fields subaction and note are not taken as
        // matches.
        String ok = "webRequest GET " + base + "/ok 200 OK";
        String missing = "webRequest GET " + base + "/missing 404 Not Found";
        // the POST is named with the value of its "action" field (DTXNameUseValueOf)
        assertEquals(asList("webRequest POST " + base + "/ok/login 200 OK", ok, ok, ok,
                missing, missing, missing, missing), DynatraceUEM.takeReceived());
    }

    /**
     * The Button has no content description, so the action is named after its text, "Send". The
     * menu item is named after its title, "Settings". Each ENTER and EXIT pair gives one action
     * entry.
     */
    @Test
    public void listenerCallbacksBecomeNamedUserActions() throws Exception {
        start();
        Button button = new Button(app);
        button.setText("Send");
        MenuItem item = new PopupMenu(app, button).getMenu().add("Settings");

        Callback.onClick_ENTER(button);
        Callback.onClick_EXIT(button);
        Callback.onMenuItemClick_ENTER(item);
        Callback.onMenuItemClick_EXIT(item);

        assertEquals(asList("action Clicked on Send", "action MenuItemClick on Settings"),
                DynatraceUEM.takeReceived());
    }

    /**
     * Only the agent's cookie, named in the monitor-cookie property on a configured domain, is
     * saved and then set again. The app's appSession=1 goes with the removal and is not restored.
     */
    @Test
    public void agentCookiesSurviveTheAppsCookieRemoval() throws Exception {
        start();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://example.com", "appSession=1");

        Callback.retrieveCookies();
        cookies.removeAllCookies(null);
        Callback.restoreCookies();

        assertEquals("apmMon=abc", cookies.getCookie("https://example.com"));
    }
}
