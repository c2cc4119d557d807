/*
 * Static entry points that instrumented app code calls around Android activity lifecycle methods,
 * HttpURLConnection and Apache HttpClient calls, UI listener methods and cookie removal. Each
 * entry point forwards what it sees to CallbackCore or to the lifecycle callbacks held by
 * LcContext. Each network wrapper builds one state object and records it in PRE_EXEC state before
 * delegating to the real call. It then fills in the response code and reason, records the object
 * again, and returns the real result or rethrows the real exception. CallbackCore is initialized
 * lazily from the first Application or Activity onCreate seen, gated by
 * CallbackCore.lcInitialized. Handler-based execute calls get their response code later through
 * handleResponse_ENTER, which pairs it with the request through CallbackCore.respHandlers.
 */
package com.syletix.apm.common.android.adk;

import android.app.Activity;
import android.app.Application;
import android.view.MenuItem;
import android.view.View;

import com.dynatrace.android.app.LcContext;
import com.dynatrace.apm.uem.mobile.android.Global;
import com.dynatrace.apm.uem.mobile.android.util.Utility;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Exposes single/compound API methods that the bytecode modifier automatically calls to capture
 * monitoring data-points.
 */
public final class Callback {
    /**
     * Log tag made of the shared prefix plus the simple class name, used by every log call in this
     * class.
     */
    private final static String LOGTAG = CbConstants.LOG_PREFIX + Callback.class.getSimpleName();
    /**
     * Response code meaning no code is known: every state object here starts with it, and
     * getRespCodeFromResp returns it for a null response or a missing status line.
     */
    private final static int RESPCODE_NA = 0;
    /**
     * Response code stored when reading a code from the connection threw, or when the real
     * getResponseCode call threw before producing a value.
     */
    private final static int RESPCODE_BAD = -1;
    /**
     * Reflective getTitle lookup shared by all getView calls; it is reused while each new item is
     * an instance of the method's declaring class.
     */
    private static Method cachedGetTitleMethod = null;

    /**
     * Private constructor: the class holds only static entry points.
     */
    private Callback() {
    }

    //
    // special algorithm for application onCreate
    //

    public static void onCreate(Application app) {
        // Initialization runs only while lcInitialized is false, and a null application is skipped
        // rather than dereferenced.
        if (!CallbackCore.lcInitialized.get() && null != app) {
            Utility.zlogD(LOGTAG, "Initializing from application onCreate");
            CallbackCore.init(app.getApplicationContext());
        }
    }

    //
    // saves context during activity onCreate and also sends lifecycle notification
    // exceptions from the notification are caught and logged.
    //

    public static void onCreate(Activity activity) {
        // Initializes from the activity's application context if the application callback has not
        // done so yet; this comes before the isLifecycleInEffect check so that the check runs
        // after initialization.
        if (!CallbackCore.lcInitialized.get() && null != activity) {
            Utility.zlogD(LOGTAG, "Initializing from activity onCreate");
            CallbackCore.init(activity.getApplicationContext());
        }

        // The creation is forwarded only while lifecycle tracking is in effect, and any Throwable
        // from the callback is logged instead of propagating into the app's own onCreate.
        if (LcContext.getInstance().isLifecycleInEffect()) {
            try {
                LcContext.getInstance().getActivityLcCallbacks().onActivityCreate(activity);
            } catch (Throwable e) {
                Utility.zlogE(LOGTAG, e.toString(), e);
            }
        }
    }

    //
    // all these notification methods nested within "isLifecycleInEffect" check.
    // exceptions in the lifecycle notification are logged.
    //

    public static void onPostCreate(Activity a) {

        // Every lifecycle step below follows the same pattern: it forwards to the matching
        // ActivityLcCallbacks method only while tracking is in effect, and it catches Throwable so
        // a monitoring failure cannot abort the app's lifecycle method.
        if (LcContext.getInstance().isLifecycleInEffect()) {
            try {
                LcContext.getInstance().getActivityLcCallbacks().onActivityPostCreate(a);
            } catch (Throwable e) {
                Utility.zlogE(LOGTAG, e.toString(), e);
            }
        }

    }

    public static void onStart(Activity a) {

        if (LcContext.getInstance().isLifecycleInEffect()) {
            try {
                LcContext.getInstance().getActivityLcCallbacks().onActivityStart(a);
            } catch (Throwable e) {
                Utility.zlogE(LOGTAG, e.toString(), e);
            }
        }

    }

    public static void onRestart(Activity a) {

        if (LcContext.getInstance().isLifecycleInEffect()) {
            try {
                LcContext.getInstance().getActivityLcCallbacks().onActivityRestart(a);
            } catch (Throwable e) {
                Utility.zlogE(LOGTAG, e.toString(), e);
            }
        }

    }

    public static void onResume(Activity a) {

        if (LcContext.getInstance().isLifecycleInEffect()) {
            try {
                LcContext.getInstance().getActivityLcCallbacks().onActivityResume(a);
            } catch (Throwable e) {
                Utility.zlogE(LOGTAG, e.toString(), e);
            }
        }

    }

    public static void onPostResume(Activity a) {

        if (LcContext.getInstance().isLifecycleInEffect()) {
            try {
                LcContext.getInstance().getActivityLcCallbacks().onActivityPostResume(a);
            } catch (Throwable e) {
                Utility.zlogE(LOGTAG, e.toString(), e);
            }
        }

    }

    public static void onPause(Activity a) {

        if (LcContext.getInstance().isLifecycleInEffect()) {
            try {
                LcContext.getInstance().getActivityLcCallbacks().onActivityPause(a);
            } catch (Throwable e) {
                Utility.zlogE(LOGTAG, e.toString(), e);
            }
        }

    }

    /**
     * onStop is the last lifecycle step forwarded by this class; there is no destroy counterpart
     * here.
     */
    public static void onStop(Activity a) {

        if (LcContext.getInstance().isLifecycleInEffect()) {
            try {
                LcContext.getInstance().getActivityLcCallbacks().onActivityStop(a);
            } catch (Throwable e) {
                Utility.zlogE(LOGTAG, e.toString(), e);
            }
        }

    }

    //
    // http instance creation
    //

    public static void newInstance(HttpRequestBase httpReqBase) {
        // Registers an Apache request object with CallbackCore as soon as it is constructed,
        // before any execute wrapper sees it.
        CallbackCore.addHttpReq(httpReqBase);
    }

    //
    // http URL connections
    //

    public static void newInstance(URLConnection urlConn) {
        // Registration at construction passes false and openConnection passes true, so
        // CallbackCore can tell which of the two entry points reported the connection.
        CallbackCore.addConnection(urlConn, false);
    }

    public static void openConnection(URLConnection urlConn) {
        CallbackCore.addConnection(urlConn, true);
    }

    public static InputStream getInputStream(HttpURLConnection conn) throws Exception {
        InputStream ips = null;
        // One state object follows the whole call; it starts in PRE_EXEC with response code 0
        // (RESPCODE_NA).
        ConnStateParms parms = new ConnStateParms(conn, CbConstants.WrMethod.getInputStream,
                CbConstants.WrStates.PRE_EXEC, RESPCODE_NA);

        try {
            //while in PRE_EXEC state, store the state before the call
            updateConnection(parms);
            // The real call; the stream it returns is handed back to the caller as is.
            ips = conn.getInputStream();
            // The code is read after the stream is open, so a connection that already has its
            // response records, for example, 200 with its response message as reason.
            getRespCodeFromConn(conn, parms);
            //save the state of exec. Note that this is save only "if" above statement is successful
            parms.state = CbConstants.WrStates.POST_EXEC_OK;
            updateConnection(parms);
        } catch (Exception e) {
            // Records the exception text and rethrows the same exception, so the app sees exactly
            // what the real call threw.
            parms.reason = e.toString();
            throw e;
        } finally {
            // This also runs on the failure path. If getResponseCode throws here, the code becomes
            // -1 and the reason set in the catch is kept because it is non-null; if it succeeds,
            // the response message replaces that reason.
            getRespCodeFromConn(conn, parms);
            // always save the state
            parms.state = CbConstants.WrStates.POST_EXEC_ERR;
            updateConnection(parms);
        }

        return ips;
    }

    public static OutputStream getOutputStream(HttpURLConnection conn) throws Exception {
        OutputStream ops = null;
        ConnStateParms parms = new ConnStateParms(conn, CbConstants.WrMethod.getOutputStream,
                CbConstants.WrStates.PRE_EXEC, RESPCODE_NA);

        try {
            //while in PRE_EXEC state, store the state before the call
            updateConnection(parms);
            // No response code is read in this wrapper, so parms.respCode stays 0 (RESPCODE_NA)
            // through every update.
            ops = conn.getOutputStream();
            parms.state = CbConstants.WrStates.POST_EXEC_OK;
            updateConnection(parms);
        } catch (Exception e) {
            parms.reason = e.toString();
            throw e;
        } finally {
            parms.state = CbConstants.WrStates.POST_EXEC_ERR;
            updateConnection(parms);
        }

        return ops;
    }

    public static int getResponseCode(HttpURLConnection conn) throws Exception {
        // Starts at -1, so if the real call throws, the finally block records RESPCODE_BAD rather
        // than the 0 the state object was created with.
        int respCode = RESPCODE_BAD;
        ConnStateParms parms = new ConnStateParms(conn, CbConstants.WrMethod.getResponseCode,
                CbConstants.WrStates.PRE_EXEC, RESPCODE_NA);

        try {
            //while in PRE_EXEC state, store the state before the call
            updateConnection(parms);
            // The value from the real call, which is also returned unchanged below.
            respCode = conn.getResponseCode();
            getRespCodeFromConn(conn, parms);
            //while in POST_EXEC state, get resp code and reason then do one final save
            parms.state = CbConstants.WrStates.POST_EXEC_OK;
            updateConnection(parms);
        } catch (Exception e) {
            // The reason here is the exception message alone, without the class name that toString
            // adds in the other wrappers.
            parms.reason = e.getMessage();
            throw e;
        } finally {
            // Overwrites what getRespCodeFromConn stored with the real call's value: 404 when the
            // call returned 404, and -1 when it threw.
            parms.respCode = respCode;
            // always save the state
            parms.state = CbConstants.WrStates.POST_EXEC_ERR;
            updateConnection(parms);
        }

        return respCode;
    }

    //
    // HttpClient execute variants
    //

    public static HttpResponse execute(HttpClient client, HttpUriRequest uriReq) throws Exception {
        // The HttpUriRequest overloads pass a null target because the request carries its own URI;
        // the HttpHost overloads pass the target they receive.
        HttpResponse response = null;
        //response handler is null for this signature of the execute method
        UriReqStateParms parms = new UriReqStateParms(null, uriReq,
                CbConstants.WrMethod.execute, CbConstants.WrStates.PRE_EXEC, RESPCODE_NA);

        try {
            //while in PRE_EXEC state, store the state before the call
            updateRequest(parms, null);
            response = client.execute(uriReq);
            // The code and reason come from the response's status line, for example 503 with its
            // reason phrase.
            getRespCodeFromResp(response, parms);
            //while in POST_EXEC state, get resp code and reason then do one final save
            parms.state = CbConstants.WrStates.POST_EXEC_OK;
            updateRequest(parms, null);
        } catch (Exception e) {
            parms.reason = e.toString();
            throw e;
        } finally {
            // On the failure path the response is still null, so this returns 0 without touching
            // parms, and the exception text recorded in the catch stays as the reason.
            getRespCodeFromResp(response, parms);
            // always save the state
            parms.state = CbConstants.WrStates.POST_EXEC_ERR;
            updateRequest(parms, null);
        }


        return response;
    }

    public static HttpResponse execute(HttpClient client, HttpHost target,
                                       HttpRequest req) throws Exception {
        HttpResponse response = null;
        //response handler is null for this signature of the execute method
        UriReqStateParms parms = new UriReqStateParms(target, req,
                CbConstants.WrMethod.execute, CbConstants.WrStates.PRE_EXEC, RESPCODE_NA);

        try {
            //while in PRE_EXEC state, store the state before the call
            updateRequest(parms, null);
            // Same sequence as the single-request variant above, with the target host passed
            // through unchanged to both the client and the state object.
            response = client.execute(target, req);
            getRespCodeFromResp(response, parms);
            //while in POST_EXEC state, get resp code and reason then do one final save
            parms.state = CbConstants.WrStates.POST_EXEC_OK;
            updateRequest(parms, null);
        } catch (Exception e) {
            parms.reason = e.toString();
            throw e;
        } finally {
            getRespCodeFromResp(response, parms);
            // always save the state
            parms.state = CbConstants.WrStates.POST_EXEC_ERR;
            updateRequest(parms, null);
        }

        return response;
    }

    public static Object execute(HttpClient client, HttpUriRequest uriReq,
                                 ResponseHandler<?> responseHandler) throws Exception {

        // Handler variants return whatever the handler produced rather than an HttpResponse, so no
        // status code is read here; handleResponse_ENTER records it later.
        Object result = null;
        UriReqStateParms parms = new UriReqStateParms(null, uriReq,
                CbConstants.WrMethod.execute, CbConstants.WrStates.PRE_EXEC, RESPCODE_NA);

        try {
            //while in PRE_EXEC state, store the state before the call
            updateRequest(parms, responseHandler);
            result = client.execute(uriReq, responseHandler);
            // Later updates pass null for the handler, so only the PRE_EXEC update above hands the
            // handler to CallbackCore for pairing with this request.
            parms.state = CbConstants.WrStates.POST_EXEC_OK;
            updateRequest(parms, null);
        } catch (Exception e) {
            parms.reason = e.toString();
            throw e;
        } finally {
            // always save the state
            parms.state = CbConstants.WrStates.POST_EXEC_ERR;
            updateRequest(parms, null);
        }

        return result;
    }

    public static Object execute(HttpClient client, HttpHost target, HttpRequest req,
                                 ResponseHandler<?> responseHandler) throws Exception {

        Object result = null;
        UriReqStateParms parms = new UriReqStateParms(target, req,
                CbConstants.WrMethod.execute, CbConstants.WrStates.PRE_EXEC, RESPCODE_NA);

        try {
            //while in PRE_EXEC state, store the state before the call
            updateRequest(parms, responseHandler);
            result = client.execute(target, req, responseHandler);
            parms.state = CbConstants.WrStates.POST_EXEC_OK;
            updateRequest(parms, null);
        } catch (Exception e) {
            parms.reason = e.toString();
            throw e;
        } finally {
            // always save the state
            parms.state = CbConstants.WrStates.POST_EXEC_ERR;
            updateRequest(parms, null);
        }

        return result;
    }

    /**
     * The HttpContext is only forwarded to the client; it is not part of the recorded state.
     */
    public static HttpResponse execute(HttpClient client, HttpUriRequest uriReq,
                                       HttpContext context) throws Exception {
        HttpResponse response = null;
        UriReqStateParms parms = new UriReqStateParms(null, uriReq,
                CbConstants.WrMethod.execute, CbConstants.WrStates.PRE_EXEC, RESPCODE_NA);

        try {
            updateRequest(parms, null);
            response = client.execute(uriReq, context);
            getRespCodeFromResp(response, parms);
            parms.state = CbConstants.WrStates.POST_EXEC_OK;
            updateRequest(parms, null);
        } catch (Exception e) {
            parms.reason = e.toString();
            throw e;
        } finally {
            getRespCodeFromResp(response, parms);
            // always save the state
            parms.state = CbConstants.WrStates.POST_EXEC_ERR;
            updateRequest(parms, null);
        }


        return response;
    }

    public static HttpResponse execute(HttpClient client, HttpHost target,
                                       HttpRequest req, HttpContext context) throws Exception {
        HttpResponse response = null;
        UriReqStateParms parms = new UriReqStateParms(target, req,
                CbConstants.WrMethod.execute, CbConstants.WrStates.PRE_EXEC, RESPCODE_NA);

        try {
            //while in PRE_EXEC state, store the state before the call
            updateRequest(parms, null);
            response = client.execute(target, req, context);
            getRespCodeFromResp(response, parms);
            //while in POST_EXEC state, get resp code and reason then do one final save
            parms.state = CbConstants.WrStates.POST_EXEC_OK;
            updateRequest(parms, null);
        } catch (Exception e) {
            parms.reason = e.toString();
            throw e;
        } finally {
            getRespCodeFromResp(response, parms);
            // always save the state
            parms.state = CbConstants.WrStates.POST_EXEC_ERR;
            updateRequest(parms, null);
        }

        return response;
    }

    public static Object execute(HttpClient client, HttpUriRequest uriReq,
                                 ResponseHandler<?> responseHandler, HttpContext context) throws Exception {

        Object result = null;
        UriReqStateParms parms = new UriReqStateParms(null, uriReq,
                CbConstants.WrMethod.execute, CbConstants.WrStates.PRE_EXEC, RESPCODE_NA);

        try {
            //while in PRE_EXEC state, store the state before the call
            updateRequest(parms, responseHandler);
            // Recording here follows the handler variants above, with the context passed straight
            // through.
            result = client.execute(uriReq, responseHandler, context);
            parms.state = CbConstants.WrStates.POST_EXEC_OK;
            updateRequest(parms, null);
        } catch (Exception e) {
            parms.reason = e.toString();
            throw e;
        } finally {
            // always save the state
            parms.state = CbConstants.WrStates.POST_EXEC_ERR;
            updateRequest(parms, null);
        }

        return result;
    }

    public static Object execute(HttpClient client, HttpHost target, HttpRequest req,
                                 ResponseHandler<?> responseHandler, HttpContext context) throws Exception {

        Object result = null;
        UriReqStateParms parms = new UriReqStateParms(target, req,
                CbConstants.WrMethod.execute, CbConstants.WrStates.PRE_EXEC, RESPCODE_NA);

        try {
            //while in PRE_EXEC state, store the state before the call
            updateRequest(parms, responseHandler);
            // Same as the preceding overload, but with an explicit target host that is also stored
            // in the state object.
            result = client.execute(target, req, responseHandler, context);
            parms.state = CbConstants.WrStates.POST_EXEC_OK;
            updateRequest(parms, null);
        } catch (Exception e) {
            parms.reason = e.toString();
            throw e;
        } finally {
            // always save the state
            parms.state = CbConstants.WrStates.POST_EXEC_ERR;
            updateRequest(parms, null);
        }

        return result;
    }

    //
    // intercepts the handleResponse method of a registered responseHandler and
    // records the response code of the matching request.
    //

    public static void handleResponse_ENTER(ResponseHandler<?> respHandler, HttpResponse resp) {

        // Returns without recording for a null handler, a null response, or when
        // CallbackCore.respHandlers has not been created.
        if (respHandler == null || null == resp || null == CallbackCore.respHandlers) {
            return;
        }

        // Takes out the state object stored for this handler; a handler with no stored entry
        // yields null, and nothing is recorded.
        UriReqStateParms parms = CallbackCore.respHandlers.remove(respHandler);

        if (null != parms) {
            // Fills in the code and reason on the same object the execute wrapper recorded, for
            // example 200 and its reason phrase from the status line.
            getRespCodeFromResp(resp, parms);
        }

    }

    /**
     * Reads the code and message from the connection. If either read throws, the code is -1 and
     * the exception message becomes the reason only if none is set yet. The code is stored in
     * parms.respCode and also returned.
     */
    private static int getRespCodeFromConn(HttpURLConnection respObj, WebReqStateParms parms) {
        int respCode = RESPCODE_BAD;

        try {
            respCode = respObj.getResponseCode();
            parms.reason = respObj.getResponseMessage();
        } catch (Exception e) {
            if (null == parms.reason) parms.reason = e.getMessage();
        }

        return parms.respCode = respCode;
    }

    /**
     * Returns 0 (RESPCODE_NA) and leaves parms unchanged when the response or parms is null.
     */
    private static int getRespCodeFromResp(HttpResponse respObj, WebReqStateParms parms) {
        int respCode = RESPCODE_NA;

        if (respObj == null || parms == null) {
            return respCode;
        }

        StatusLine line;

        try {
            line = respObj.getStatusLine();
            if (null != line) {
                respCode = line.getStatusCode();
                // The reason phrase replaces any reason set earlier, including exception text from
                // a failed call.
                parms.reason = line.getReasonPhrase();
            }
        } catch (Exception e) {
            // The exception message fills the reason only when none is set, so earlier exception
            // text is not lost.
            if (null == parms.reason) {
                parms.reason = e.getMessage();
            }
        }

        // This is stored even when the status line was null or reading it threw, so the code
        // becomes 0 in those cases.
        parms.respCode = respCode;

        return parms.respCode;
    }


    //
    // saves the connection details it may contain incomplete details
    //

    private static void updateConnection(ConnStateParms parms) {
        // CallbackCore receives the same object at each state; exceptions are logged only when
        // Global.DEBUG is set and are never passed on to the wrapped call.
        try {
            CallbackCore.updateConnection(parms);
        } catch (Exception e) {
            if (Global.DEBUG)
                Utility.zlogD(LOGTAG, parms.toString(), e);
        }

    }

    //
    // saves the request details it may contain incomplete details
    //

    private static void updateRequest(UriReqStateParms parms,
                                      ResponseHandler<?> respHandler) {

        // Recording exceptions are swallowed, so a failure to record cannot change what an execute
        // wrapper returns or throws.
        try {
            CallbackCore.updateRequest(parms, respHandler);
        } catch (Exception e) {
            if (Global.DEBUG)
                Utility.zlogD(LOGTAG, parms.toString(), e);
        }

    }


    // user action callbacks

    public static void onClick_ENTER(View view) {
        // ENTER passes true and EXIT passes false around the listener's own code; every user
        // action below follows this pairing.
        CallbackCore.onUserAction(CallbackCore.ListenerActionType.Clicked, view, true);
    }

    public static void onClick_EXIT(View view) {
        CallbackCore.onUserAction(CallbackCore.ListenerActionType.Clicked, view, false);
    }

    public static void onItemClick_ENTER(View adapView, int pos) {
        CallbackCore.onUserAction(CallbackCore.ListenerActionType.ItemClicked, adapView, true);
    }

    public static void onItemClick_EXIT(View adapView, int pos) {
        CallbackCore.onUserAction(CallbackCore.ListenerActionType.ItemClicked, adapView, false);
    }

    public static void onPageSelected_ENTER(int pos) {
        // Page selection has no view argument, so null is passed as the view.
        CallbackCore.onUserAction(CallbackCore.ListenerActionType.PageSelected, null, true);
    }

    public static void onPageSelected_EXIT(int pos) {
        CallbackCore.onUserAction(CallbackCore.ListenerActionType.PageSelected, null, false);
    }

    public static void onItemSelected_ENTER(View adapView, int pos) {
        CallbackCore.onUserAction(CallbackCore.ListenerActionType.ItemSelected, adapView, true);
    }

    public static void onItemSelected_EXIT(View adapView, int pos) {
        CallbackCore.onUserAction(CallbackCore.ListenerActionType.ItemSelected, adapView, false);
    }

    public static void onMenuItemClick_ENTER(Object menuItem) {
        // ENTER builds a placeholder view from the menu item's title; EXIT passes null instead.
        CallbackCore.onUserAction(CallbackCore.ListenerActionType.MenuItemClick, getView(menuItem), true);
    }

    public static void onMenuItemClick_EXIT(Object menuItem) {
        CallbackCore.onUserAction(CallbackCore.ListenerActionType.MenuItemClick, null, false);
    }

    public static void onOptionsItemSelected_ENTER(Object menuItem) {
        CallbackCore.onUserAction(CallbackCore.ListenerActionType.OptionsItemSelected, getView(menuItem), true);
    }

    public static void onOptionsItemSelected_EXIT(Object menuItem) {
        CallbackCore.onUserAction(CallbackCore.ListenerActionType.OptionsItemSelected, null, false);
    }

    public static void onRefresh_ENTER() {
        // Swipe-to-refresh has no view argument, so null is passed here as well.
        CallbackCore.onUserAction(CallbackCore.ListenerActionType.SwipeToRefresh, null, true);
    }

    public static void onRefresh_EXIT() {
        CallbackCore.onUserAction(CallbackCore.ListenerActionType.SwipeToRefresh, null, false);
    }


    //
    // wrap the app's CookieManager removals, so that the agent's cookies survive them
    //

    public static void retrieveCookies() {
        try {
            // Throwable is caught and logged, so nothing thrown while handling cookies reaches the
            // calling code.
            CallbackCore.retrieveCookies();
        } catch (Throwable e) {
            Utility.zlogE(LOGTAG, e.toString(), e);
        }
    }

    public static void restoreCookies() {
        try {
            // Failures are handled the same way as in retrieveCookies.
            CallbackCore.restoreCookies();
        } catch (Throwable e) {
            Utility.zlogE(LOGTAG, e.toString(), e);
        }
    }


    //
    // builds a placeholder view carrying the menu item title as content description
    //

    private static View getView(Object menuItem) {
        // The result is null when the item or CallbackCore.appContext is null, or when no title
        // can be obtained.
        View view = null;


        //prereq check
        if (menuItem == null || null == CallbackCore.appContext)
            return view;

        //get menu title for all type of mi
        String menuTitle = null;
        if (menuItem instanceof MenuItem) {
            // Items that implement Android's MenuItem take their text from toString instead of
            // reflection.
            menuTitle = menuItem.toString();
        } else {
            //other menu item types: read the title via reflection
            try {
                if (null == cachedGetTitleMethod || !cachedGetTitleMethod.getDeclaringClass().isInstance(menuItem)) {
                    // The method is looked up again for an item that the cached one does not
                    // belong to, and kept in a static field that later calls share.
                    cachedGetTitleMethod = menuItem.getClass().getMethod("getTitle");
                }

                // This is reached only after a successful lookup, because getMethod throws
                // NoSuchMethodException rather than returning null when getTitle is absent; that
                // exception lands in the catch below.
                if (null != cachedGetTitleMethod) {
                    // Passing (Object[]) null invokes getTitle with no arguments; a result that is
                    // not a CharSequence throws ClassCastException, which the catch below absorbs.
                    CharSequence chars = (CharSequence) cachedGetTitleMethod.invoke(menuItem, (Object[]) null);
                    if (null != chars) {
                        menuTitle = chars.toString();
                    }
                }
            } catch (Exception e) {
                // title unavailable; no view is created
            }
        }

        if (null != menuTitle) {
            // The view exists only to carry the title as its content description; for example, an
            // item titled Settings yields a view whose content description is Settings.
            view = new View(CallbackCore.appContext);
            view.setContentDescription(menuTitle);
        }

        return view;
    }
}
