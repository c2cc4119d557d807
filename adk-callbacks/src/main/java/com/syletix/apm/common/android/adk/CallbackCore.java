package com.syletix.apm.common.android.adk;

import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.dynatrace.android.app.LcContext;
import com.dynatrace.apm.uem.mobile.android.DynatraceUEM;
import com.dynatrace.apm.uem.mobile.android.Global;
import com.dynatrace.apm.uem.mobile.android.UserAction;
import com.dynatrace.apm.uem.mobile.android.util.Utility;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * The state behind Callback: starts the agent once, follows each web request from PRE_EXEC to its
 * final state and hands it to the agent, and turns listener callbacks into user actions.
 */
final class CallbackCore {
    private final static String LOGTAG = CbConstants.LOG_PREFIX + CallbackCore.class.getSimpleName();
    /**
     * Code reported for a request that failed without a response.
     */
    private final static int RESPCODE_BAD = -1;

    /**
     * Constant names are used in action names, so renaming one changes what the agent gets.
     */
    enum ListenerActionType {
        Clicked, ItemClicked, PageSelected, ItemSelected, MenuItemClick, OptionsItemSelected, SwipeToRefresh
    }

    /**
     * Set by the first init; Callback tests it before calling init.
     */
    static final AtomicBoolean lcInitialized = new AtomicBoolean(false);
    /**
     * The application context, null until init.
     */
    static volatile Context appContext = null;
    /**
     * Response handlers of running execute calls, mapped to the state of their call; null until
     * init.
     */
    static volatile Map<ResponseHandler<?>, UriReqStateParms> respHandlers = null;

    private static volatile Properties runtimeProps = new Properties();
    private static volatile boolean wrTagging = false;
    private static volatile boolean wrTiming = false;
    private static volatile boolean showFullUrl = false;
    private static volatile String[] nameUseValueOf = null;

    /**
     * Requests being followed: a connection, or the parms of one execute call, to its record. A
     * record stays once reported, so that later calls on the same connection, and the
     * POST_EXEC_ERR after a POST_EXEC_OK, are not reported again.
     */
    private static final Map<Object, WebRequest> webRequests =
            Collections.synchronizedMap(new WeakHashMap<Object, WebRequest>());
    /**
     * Open user actions, latest first.
     */
    private static final LinkedList<OpenAction> openActions = new LinkedList<OpenAction>();
    private static volatile List<String[]> savedCookies = null;

    private CallbackCore() {
    }

    //
    // one-time startup from the first application or activity onCreate
    //

    static void init(Context context) {
        // Only the first caller goes on, however many threads or onCreate calls race here.
        if (null == context || !lcInitialized.compareAndSet(false, true)) {
            return;
        }

        Context ctx = context.getApplicationContext();
        appContext = (null != ctx) ? ctx : context;

        Properties props = readRuntimeProperties(appContext);
        wrTagging = getBoolean(props, CbConstants.PROP_INSTR_WR_TAG, true);
        wrTiming = getBoolean(props, CbConstants.PROP_INSTR_WR_TIME, true);
        showFullUrl = getBoolean(props, CbConstants.PROP_WR_SHOW_FULL_URL, false);
        String keys = props.getProperty(CbConstants.PROP_ACTION_ANNO_VALUE_OF);
        nameUseValueOf = (null == keys || keys.trim().length() == 0) ? null
                : keys.trim().split(String.valueOf(CbConstants.FIELD_SEP));
        runtimeProps = props;
        respHandlers = new ConcurrentHashMap<ResponseHandler<?>, UriReqStateParms>();

        try {
            DynatraceUEM.startup(appContext, props, readKeystorePassword());
        } catch (Throwable e) {
            Utility.zlogE(LOGTAG, "Agent startup failed", e);
        }

        LcContext.getInstance().setLifecycleInEffect(getBoolean(props, CbConstants.PROP_INSTR_LC, true));
    }

    private static Properties readRuntimeProperties(Context context) {
        Properties props = new Properties();
        InputStream in = null;

        try {
            in = context.getAssets().open(CbConstants.PROP_RUNTIME_FNAME);
            props.load(in);
        } catch (Exception e) {
            // without the asset the defaults apply
            Utility.zlogE(LOGTAG, "Can't read " + CbConstants.PROP_RUNTIME_FNAME, e);
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (Exception e) {
                    // nothing left to do
                }
            }
        }

        return props;
    }

    private static boolean getBoolean(Properties props, String key, boolean def) {
        String value = props.getProperty(key);
        return (null == value) ? def : Boolean.parseBoolean(value.trim());
    }

    //
    // the instrumentor generates CallbackData only when a keystore is configured
    //

    private static String readKeystorePassword() {
        try {
            Field field = Class.forName(CbConstants.CLASS_ADK_CBDATA)
                    .getDeclaredField(CbConstants.FIELD_ADK_CBDATA_SUKSPW);
            field.setAccessible(true);
            return (String) field.get(null);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Exception e) {
            Utility.zlogE(LOGTAG, "Can't read the keystore password", e);
            return null;
        }
    }

    //
    // web requests
    //

    static void addHttpReq(HttpRequestBase httpReqBase) {
        if (null != httpReqBase && lcInitialized.get()) {
            tag(new UriReqStateParms(null, httpReqBase, CbConstants.WrMethod.execute,
                    CbConstants.WrStates.PRE_EXEC, 0), null);
        }
    }

    static void addConnection(URLConnection urlConn, boolean opened) {
        if (!(urlConn instanceof HttpURLConnection) || !lcInitialized.get()) {
            return;
        }

        HttpURLConnection conn = (HttpURLConnection) urlConn;
        if (Global.DEBUG) Utility.zlogD(LOGTAG, (opened ? "opened " : "created ") + conn.getURL());

        // tagged now, before anything goes out on the connection
        tag(new ConnStateParms(conn, CbConstants.WrMethod.getResponseCode,
                CbConstants.WrStates.PRE_EXEC, 0), record(conn));
    }

    static void updateConnection(ConnStateParms parms) {
        if (null != parms && null != parms.conn && lcInitialized.get()) {
            update(parms.conn, parms);
        }
    }

    static void updateRequest(UriReqStateParms parms, ResponseHandler<?> respHandler) {
        if (null == parms || null == parms.request || !lcInitialized.get()) {
            return;
        }

        // handleResponse_ENTER finds the call's state through its handler
        if (null != respHandler) {
            respHandlers.put(respHandler, parms);
        }
        update(parms, parms);
    }

    private static WebRequest record(Object key) {
        synchronized (webRequests) {
            WebRequest wr = webRequests.get(key);
            if (null == wr) {
                wr = new WebRequest();
                webRequests.put(key, wr);
            }
            return wr;
        }
    }

    //
    // Each wrapper reports PRE_EXEC, then POST_EXEC_OK on success, then POST_EXEC_ERR from its
    // finally block in any case. A request is reported once: at POST_EXEC_OK when it has its
    // answer, else at a POST_EXEC_ERR that no POST_EXEC_OK of the same call preceded.
    //

    private static void update(Object key, WebReqStateParms parms) {
        WebRequest wr = record(key);

        synchronized (wr) {
            if (wr.done) {
                return;
            }

            switch (parms.state) {
                case PRE_EXEC:
                    if (0 == wr.startTime) {
                        wr.startTime = System.currentTimeMillis();
                        wr.nameSuffix = findNameValues(parms);
                    }
                    tag(parms, wr);
                    return;
                case POST_EXEC_OK:
                    // A connection has its answer once a code came; getOutputStream gives none,
                    // and the request goes on. An execute call is over when it returns.
                    if (parms instanceof UriReqStateParms || 0 != parms.respCode) {
                        finish(wr, parms, parms.respCode);
                    } else {
                        wr.okParms = parms;
                    }
                    return;
                default:
                    // Held only until here: the record must not keep its key (the connection, or
                    // these parms) from being collected.
                    if (wr.okParms == parms) {
                        wr.okParms = null;
                    } else {
                        finish(wr, parms, (0 != parms.respCode) ? parms.respCode : RESPCODE_BAD);
                    }
            }
        }
    }

    private static void finish(WebRequest wr, WebReqStateParms parms, int respCode) {
        wr.done = true;
        wr.okParms = null;
        long endTime = System.currentTimeMillis();

        // The record stays as done, so the POST_EXEC_ERR that follows is not reported again; it
        // goes with its connection or parms. A handler that was never called is dropped.
        if (parms instanceof UriReqStateParms) {
            respHandlers.values().remove(parms);
        }

        if (!wrTiming) {
            return;
        }

        String url = parms.getUrl();
        if (!showFullUrl) {
            int end = url.indexOf('?');
            if (end < 0) end = url.indexOf('#');
            if (end >= 0) url = url.substring(0, end);
        }
        if (null != wr.nameSuffix) {
            url += wr.nameSuffix;
        }

        try {
            DynatraceUEM.webRequestFinished(url, parms.getRequestMethod(), respCode, parms.reason,
                    (0 == wr.startTime) ? endTime : wr.startTime, endTime);
        } catch (Throwable e) {
            Utility.zlogE(LOGTAG, parms.toString(), e);
        }
    }

    private static void tag(WebReqStateParms parms, WebRequest wr) {
        if (!wrTagging || (null != wr && wr.tagged)) {
            return;
        }

        try {
            parms.addHeader(DynatraceUEM.getRequestTagHeader(), DynatraceUEM.getRequestTag());
            if (null != wr) wr.tagged = true;
        } catch (IllegalStateException e) {
            // the request went out already; it stays untagged
            if (null != wr) wr.tagged = true;
        } catch (Exception e) {
            if (Global.DEBUG) Utility.zlogD(LOGTAG, parms.toString(), e);
        }
    }

    //
    // DTXNameUseValueOf names POST fields (split by FIELD_SEP) whose values are added to the
    // reported URL, each after a slash, NA standing for a missing one.
    //

    private static String findNameValues(WebReqStateParms parms) {
        String[] keys = nameUseValueOf;
        if (null == keys || !(parms instanceof UriReqStateParms)
                || !CbConstants.HTTP_METHOD_POST.equalsIgnoreCase(parms.getRequestMethod())) {
            return null;
        }

        StringBuilder suffix = new StringBuilder();
        boolean found = false;
        for (String key : keys) {
            String value = RequestUtil.findInRequest(key.trim(), ((UriReqStateParms) parms).request);
            found |= (null != value);
            suffix.append(CbConstants.SLASH).append((null != value) ? value : CbConstants.NA);
        }
        return found ? suffix.toString() : null;
    }

    //
    // user actions
    //

    static void onUserAction(ListenerActionType type, View view, boolean enter) {
        if (null == type || !lcInitialized.get()) {
            return;
        }

        try {
            if (enter) {
                UserAction action = DynatraceUEM.enterAction(actionName(type, view));
                synchronized (openActions) {
                    openActions.addFirst(new OpenAction(type, action));
                }
                return;
            }

            // the latest open action of the same type ends
            UserAction action = null;
            synchronized (openActions) {
                for (Iterator<OpenAction> it = openActions.iterator(); it.hasNext(); ) {
                    OpenAction open = it.next();
                    if (open.type == type) {
                        it.remove();
                        action = open.action;
                        break;
                    }
                }
            }
            if (null != action) {
                action.leaveAction();
            }
        } catch (Throwable e) {
            Utility.zlogE(LOGTAG, type.name(), e);
        }
    }

    //
    // "<type> on <label>", the label being the content description (the title of a menu item),
    // the text of a TextView, or the resource name of the view's id; just the type without one.
    //

    private static String actionName(ListenerActionType type, View view) {
        CharSequence label = null;

        if (null != view) {
            label = view.getContentDescription();
            if ((null == label || label.length() == 0) && view instanceof TextView) {
                label = ((TextView) view).getText();
            }
            if ((null == label || label.length() == 0) && View.NO_ID != view.getId()) {
                try {
                    label = view.getResources().getResourceEntryName(view.getId());
                } catch (Exception e) {
                    label = null;
                }
            }
        }

        return (null == label || label.length() == 0) ? type.name() : type.name() + " on " + label;
    }

    //
    // cookies of the agent (DTXMonitorCookie on the domains of DTXSetCookiesForDomain), kept
    // across the app's CookieManager removals
    //

    static void retrieveCookies() {
        Properties props = runtimeProps;
        String monitorCookie = props.getProperty(CbConstants.PROP_COOKIE_STR);
        String domains = props.getProperty(CbConstants.PROP_COOKIE_DOMAINS);
        if (null == monitorCookie || null == domains) {
            return;
        }

        List<String> names = new ArrayList<String>();
        for (String cookie : monitorCookie.split(";")) {
            int eq = cookie.indexOf('=');
            if (eq > 0) names.add(cookie.substring(0, eq).trim());
        }

        List<String[]> saved = new ArrayList<String[]>();
        CookieManager cm = CookieManager.getInstance();
        for (String domain : domains.split(",")) {
            String url = "https://" + domain.trim();
            String cookies = cm.getCookie(url);
            if (null == cookies) continue;
            for (String cookie : cookies.split(";")) {
                int eq = cookie.indexOf('=');
                if (eq > 0 && names.contains(cookie.substring(0, eq).trim())) {
                    saved.add(new String[] {url, cookie.trim()});
                }
            }
        }
        savedCookies = saved;
    }

    static void restoreCookies() {
        List<String[]> saved = savedCookies;
        savedCookies = null;
        if (null == saved || saved.isEmpty()) {
            return;
        }

        CookieManager cm = CookieManager.getInstance();
        for (String[] cookie : saved) {
            cm.setCookie(cookie[0], cookie[1]);
        }
    }

    /**
     * What is known of one request between its calls.
     */
    private static final class WebRequest {
        long startTime = 0;
        boolean tagged = false;
        boolean done = false;
        String nameSuffix = null;
        /**
         * The parms of a call that reached POST_EXEC_OK without finishing the request, until
         * that call's POST_EXEC_ERR.
         */
        WebReqStateParms okParms = null;
    }

    private static final class OpenAction {
        final ListenerActionType type;
        final UserAction action;

        OpenAction(ListenerActionType type, UserAction action) {
            this.type = type;
            this.action = action;
        }
    }
}
