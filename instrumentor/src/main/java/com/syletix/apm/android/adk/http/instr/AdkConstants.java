/*
 * Holds the shared constants of the instrumentor: the log tag prefix, version numbers, jar and
 * file names, type descriptors of agent, platform, HTTP and listener classes, method names,
 * descriptor codes and configuration property keys. Every member is public static final, and only
 * two values, webRequestMethodNames and voidActivityParamDescriptor, are built by concatenation,
 * both at compile time. Class names are mostly written as type descriptors, 'L' plus a
 * slash-separated path plus ';', the form ActivityFilter reads from ClassMetadata.getName. Only
 * the two application class names use dotted form. Most settings come as a pair of keys, a grouped
 * dotted key and a flat legacy one, and this class does not choose between them.
 */
package com.syletix.apm.android.adk.http.instr;

/**
 * AdkConstants defines constants used by the agent
 */
public class AdkConstants {

    // Log tag prefix
    public static final String appPrefix = "APKit-";

    // ADK version information
    public static final String adkVersion = "5.1";
    /**
     * Kept as ints rather than a dotted string like adkVersion, so they can be compared
     * numerically; with the values here the pair reads 6.3.
     */
    public static final int apkitMajorVersion = 6;
    public static final int apkitMinorVersion = 3;

    // Name of the jars
    public static final String uemJarName = "DynatraceUEM.jar";
    /**
     * Plain file names with no directory part, unlike the descriptor constants further down.
     */
    public static final String ruxitJarName = "RuxitUEM.jar";
    public static final String callbacksJarName = "Callbacks.jar";

    // Main agent classes
    public static final String legacyUemClass = "Lcom/compuware/apm/uem/mobile/android/CompuwareUEM;";
    /**
     * Several agent classes exist under both a legacy package and a current package, so code that
     * must recognise both checks the pair, as ClassMetadataVisitor and MethodMetadataVisitor do by
     * calling equals on the class name against each of the two Version descriptors.
     */
    public static final String uemClass = "Lcom/dynatrace/apm/uem/mobile/android/DynatraceUEM;";
    /**
     * The Version descriptors select the classes whose getMajor, getMinor, getRevision and
     * getBuildNumber methods MethodMetadataVisitor reads; an int such as 7 loaded inside getMinor
     * is stored as the string "7" under versionAdkMinorProperty.
     */
    public static final String legacyVersionClass = "Lcom/compuware/apm/uem/mobile/android/Version;";
    public static final String versionClass = "Lcom/dynatrace/apm/uem/mobile/android/Version;";

    // Agent application class names
    public static final String legacyApplicationClassName = "com.compuware.android.app.Application";
    /**
     * Dotted form, not a type descriptor: this is the result of the conversion
     * ActivityFilter.accept applies, which turns 'Lcom/a/B;' into 'com.a.B' by replacing slashes
     * and dropping the first and last character.
     */
    public static final String applicationClassName = "com.dynatrace.android.app.Application";

    // Agent base activity classes
    public static final String legacyAgentActivityClass = "Lcom/compuware/android/app/Activity;";
    /**
     * Both agent activity descriptors end in 'Activity;' and begin with one of the package
     * prefixes that ActivityFilter.accept tests on each ancestor. When an activity list is given,
     * an app activity inheriting from either is therefore removed from that list and left
     * uninstrumented.
     */
    public static final String agentActivityClass = "Lcom/dynatrace/android/app/Activity;";

    // Agent JavaScript bridge class
    public static final String jsBridgeClass = "Lcom/dynatrace/android/ext/jsi/JsNativeBridgeAPI17;";
    /**
     * The trailing ';' of each descriptor matters: lists such as ActivityFilter.activityClasses
     * are joined with no separator and rely on it to mark where each name ends.
     */
    public static final String callbackClass = "Lcom/syletix/apm/common/android/adk/Callback;";
    public static final String callbackDataClass = "Lcom/syletix/apm/common/android/adk/CallbackData;";
    public static final String callbackDataSourceFile = "CallbackData.java";
    public static final String startupKeystorePasswordKey = "STARTUP_KEYSTORE_PW";

    // Android base activity classes
    public static final String androidActivityClass = "Landroid/app/Activity;";
    /**
     * androidActivityClass just above is the type ActivityFilter.accept tests with extendsClass
     * and the first entry of its joined activityClasses list. This ListActivity descriptor and the
     * next one are repeated there as literals, so changing one copy does not change the other.
     */
    public static final String androidListActivityClass = "Landroid/app/ListActivity;";
    public static final String androidExpandableListActivityClass = "Landroid/app/ExpandableListActivity;";

    // Android base application class
    public static final String androidApplicationClass = "Landroid/app/Application;";

    // Android base view class
    public static final String androidViewClass = "Landroid/view/View;";

    // Android view adapter classes
    public static final String androidAdapterViewClass = "Landroid/widget/AdapterView;";
    /**
     * Each platform adapter view and menu item type is followed by a third-party type with the
     * same role in its own package; descriptors name exact classes, so a match on one does not
     * cover the other.
     */
    public static final String actionBarSherlockAdapterViewClass = "Lcom/actionbarsherlock/internal/widget/IcsAdapterView;";
    public static final String androidMenuItemClass = "Landroid/view/MenuItem;";
    public static final String actionBarSherlockMenuItemClass = "Lcom/actionbarsherlock/view/MenuItem;";

    // Android listener classes
    public static final String androidOnClickListenerClass = "Landroid/view/View$OnClickListener;";
    /**
     * Nested interfaces are written with '$' between the outer and inner name, as in class files,
     * so 'AdapterView$OnItemClickListener' never equals a spelling that uses '/' or '.' at that
     * point.
     */
    public static final String androidOnItemClickListenerClass = "Landroid/widget/AdapterView$OnItemClickListener;";
    public static final String androidOnItemSelectedListenerClass = "Landroid/widget/AdapterView$OnItemSelectedListener;";
    public static final String actionBarSherlockOnItemSelectedListenerClass = "Lcom/actionbarsherlock/internal/widget/IcsAdapterView$OnItemSelectedListener;";
    public static final String androidOnMenuItemClickListenerClass = "Landroid/view/MenuItem$OnMenuItemClickListener;";
    public static final String actionBarSherlockOnMenuItemClickListenerClass = "Lcom/actionbarsherlock/view/MenuItem$OnMenuItemClickListener;";
    public static final String androidOnPageChangeListenerClass = "Landroid/support/v4/view/ViewPager$OnPageChangeListener;";
    public static final String androidOnRefreshListenerClass = "Landroid/support/v4/widget/SwipeRefreshLayout$OnRefreshListener;";
    public static final String androidLocationListenerClass = "Landroid/location/LocationListener;";
    /**
     * Two unrelated interfaces share the simple name LocationListener and differ only in package,
     * so each needs its own full descriptor.
     */
    public static final String playServicesLocationListenerClass = "Lcom/google/android/gms/location/LocationListener;";
    public static final String androidLocationClass = "Landroid/location/Location;";
    public static final String androidWebViewClass = "Landroid/webkit/WebView;";
    public static final String androidCookieManagerClass = "Landroid/webkit/CookieManager;";

    // Apache classes
    public static final String apacheResponseHandlerClass = "Lorg/apache/http/client/ResponseHandler;";
    public static final String apacheHttpResponseClass = "Lorg/apache/http/HttpResponse;";
    public static final String apacheHttpRequestClass = "Lorg/apache/http/HttpRequest;";
    public static final String apacheHttpUriRequestClass = "Lorg/apache/http/client/methods/HttpUriRequest;";
    public static final String apacheHttpRequestBaseClass = "Lorg/apache/http/client/methods/HttpRequestBase;";
    public static final String apacheHttpClientClass = "Lorg/apache/http/client/HttpClient;";
    public static final String androidHttpClientClass = "Landroid/net/http/AndroidHttpClient;";
    public static final String apacheDefaultHttpClientClass = "Lorg/apache/http/impl/client/DefaultHttpClient;";
    public static final String apacheAbstractHttpClientClass = "Lorg/apache/http/impl/client/AbstractHttpClient;";
    public static final String apacheHttpGetClass = "Lorg/apache/http/client/methods/HttpGet;";
    public static final String apacheHttpPostClass = "Lorg/apache/http/client/methods/HttpPost;";
    public static final String apacheHttpHostClass = "Lorg/apache/http/HttpHost;";
    public static final String apacheHttpContextClass = "Lorg/apache/http/protocol/HttpContext;";

    // Misc java.lang and java.net classes & methods
    public static final String javaUrlClass = "Ljava/net/URL;";
    public static final String javaUrlConnectionClass = "Ljava/net/URLConnection;";
    public static final String javaHttpUrlConnectionClass = "Ljava/net/HttpURLConnection;";
    public static final String javaHttpsUrlConnectionClass = "Ljavax/net/ssl/HttpsURLConnection;";
    public static final String javaInputStreamClass = "Ljava/io/InputStream;";
    public static final String javaOutputStreamClass = "Ljava/io/OutputStream;";
    public static final String javaObjectClass = "Ljava/lang/Object;";
    public static final String javaStringClass = "Ljava/lang/String;";
    /**
     * '<init>' is the name every constructor carries in class and dex files, so it can be compared
     * with a visited method name like any other method name.
     */
    public static final String constructorName = "<init>";
    public static final String newInstanceMethodName = "newInstance";
    public static final String openConnectionMethodName = "openConnection";
    public static final String getInputStreamMethodName = "getInputStream";
    public static final String getOutputStreamMethodName = "getOutputStream";
    public static final String getResponseCodeMethodName = "getResponseCode";
    public static final String executeMethodName = "execute";
    public static final String onClickMethodName = "onClick";
    public static final String onItemClickMethodName = "onItemClick";
    public static final String onItemSelectedMethodName = "onItemSelected";
    public static final String onMenuItemClickMethodName = "onMenuItemClick";
    public static final String onOptionsItemSelectedMethodName = "onOptionsItemSelected";
    public static final String onPageSelectedMethodName = "onPageSelected";
    public static final String handleResponseMethodName = "handleResponse";
    public static final String onLocationChangedMethodName = "onLocationChanged";
    public static final String setGpsLocationMethodName = "setGpsLocation";
    public static final String onRefreshMethodName = "onRefresh";
    /**
     * Joined with no separator, unlike the ';'-ended descriptors: the value is
     * "executegetInputStreamgetOutputStreamgetResponseCode", and nothing inside it marks where one
     * method name ends.
     */
    public static final String webRequestMethodNames = executeMethodName + getInputStreamMethodName +
                                                       getOutputStreamMethodName +
                                                       getResponseCodeMethodName;

    // Misc descriptors
    public static final String intLongDescriptor = "IJ";
    public static final String booleanDescriptor = "Z";
    public static final String intDescriptor = "I";
    public static final String voidDescriptor = "V";
    /**
     * Return type first, then parameters, the same order as the strings in
     * ActivityFilter.lifecycleMethods. "V" plus "Landroid/app/Activity;" gives
     * "VLandroid/app/Activity;", a void method taking one Activity, just as "VLandroid/os/Bundle;"
     * there is a void method taking a Bundle.
     */
    public static final String voidActivityParamDescriptor = voidDescriptor + androidActivityClass;

    // Instrumentation file names
    public static final String applicationClassFileName = "application.class";
    public static final String runtimePropertiesFileName = "dtx-instr-runtime.properties";

    // Framework properties
    public static final String loggingLevelProperty = "cpwrUEM_logging.level";
    /**
     * From here on most settings come as a pair, a grouped key with a dot after its prefix and a
     * flat key named with the Legacy suffix; which of the two wins when both are set is not
     * decided in this class.
     */
    public static final String loggingLevelLegacyProperty = "DTXLogLevel";
    public static final String disableBackgroundSendProperty = "cpwrUEM_config.disableBackgroundSendMode";
    public static final String disableBackgroundSendLegacyProperty = "DTXDisableBackgroundModeSend";
    public static final String monitorCookieProperty = "cpwrUEM_setMonitorCookie";
    public static final String monitorCookieLegacyProperty = "DTXMonitorCookie";
    public static final String setCookiesForDomainProperty = "cpwrUEM_setCookiesForDomain";
    public static final String setCookiesForDomainLegacyProperty = "DTXSetCookiesForDomain";
    public static final String secondaryDexFilesProperty = "cpwrUEM_instr.secondaryDexFiles";
    public static final String secondaryDexFilesLegacyProperty = "DTXSecondaryDexFiles";
    public static final String maxDexMethodsProperty = "cpwrUEM_instr.maxDexMethods";
    public static final String maxDexMethodsLegacyProperty = "DTXMaxDexMethods";
    /**
     * These two keys have only the flat form and no grouped counterpart, even though their names
     * lack the Legacy suffix.
     */
    public static final String multidexMoveMethodCountProperty = "DTXMultidexMoveMethodCount";
    public static final String specialInstrOptionsProperty = "DTXSpecialInstrOptions";

    // Instrumentation properties
    public static final String lifecycleMonitoringProperty = "cpwrUEM_instr.lifecycleMonitoring";
    public static final String lifecycleMonitoringLegacyProperty = "DTXInstrumentLifecycleMonitoring";
    public static final String webRequestTaggingProperty = "cpwrUEM_instr.webRequestTagging";
    public static final String webRequestTaggingLegacyProperty = "DTXInstrumentWebRequestTagging";
    public static final String webRequestTimingProperty = "cpwrUEM_instr.webRequestTiming";
    public static final String webRequestTimingLegacyProperty = "DTXInstrumentWebRequestTiming";
    /**
     * The include and exclude keys are separate entries; this class holds only their names and
     * sets no precedence between them.
     */
    public static final String includePackagesProperty = "cpwrUEM_instr.includePackages";
    public static final String includePackagesLegacyProperty = "DTXIncludePackages";
    public static final String includeAllPackagesProperty = "cpwrUEM_instr.includeAllPackages";
    public static final String includeAllPackagesLegacyProperty = "DTXIncludeAllPackages";
    public static final String excludePackagesProperty = "cpwrUEM_instr.excludePackages";
    public static final String excludePackagesLegacyProperty = "DTXExcludePackages";
    public static final String excludeDexFilenamesProperty = "cpwrUEM_instr.excludeDexFilenames";
    public static final String excludeDexFilenamesLegacyProperty = "DTXExcludeDexFilenames";
    public static final String useGetTasksPermissionProperty = "cpwrUEM_instr.useGetTasksPermission";
    public static final String useGetTasksPermissionLegacyProperty = "DTXUseGetTasksPermission";
    public static final String wrapWebRequestInActionProperty = "cpwrUEM_instr.wrapWebRequestInAction";
    public static final String wrapWebRequestInActionLegacyProperty = "DTXInstrumentWebRequestActionWrapping";
    public static final String autoUserActionProperty = "cpwrUEM_instr.autoUserAction";
    public static final String autoUserActionLegacyProperty = "DTXInstrumentAutoUserAction";
    public static final String gpsLocationProperty = "cpwrUEM_instr.gps_location";
    public static final String gpsLocationLegacyProperty = "DTXInstrumentGPSLocation";
    public static final String crashReportingProperty = "cpwrUEM_crash.reporting";
    public static final String crashReportingLegacyProperty = "DTXCrashReportingEnabled";
    public static final String sendCrashReportProperty = "cpwrUEM_crash.sendCrashReport";
    public static final String sendCrashReportLegacyProperty = "DTXSendCrashReports";

    // Startup properties
    public static final String agentStartupPathProperty = "cpwrUEM_startup.agentPath";
    public static final String agentStartupPathLegacyProperty = "DTXAgentStartupPath";
    /**
     * applicationNameLegacyProperty, two lines down, is the only startup key here with no grouped
     * form.
     */
    public static final String applicationIdProperty = "cpwrUEM_startup.sApplId";
    public static final String applicationIdLegacyProperty = "DTXApplicationID";
    public static final String applicationNameLegacyProperty = "DTXApplicationName";
    public static final String useAnyCertProperty = "cpwrUEM_startup.useAnyCert";
    public static final String useAnyCertLegacyProperty = "DTXAllowAnyCert";
    public static final String bksFileNameProperty = "cpwrUEM_startup.bksFileName";
    public static final String bksFileNameLegacyProperty = "DTXBKSFileName";
    public static final String bksPasswordProperty = "cpwrUEM_startup.bksPassword";
    public static final String bksPasswordLegacyProperty = "DTXBKSPassword";

    // Application properties
    public static final String versionCodeProperty = "cpwrUEM_appl.versionCode";
    public static final String versionCodeLegacyProperty = "DTXVersionCode";
    public static final String versionNameProperty = "cpwrUEM_appl.versionName";
    public static final String versionNameLegacyProperty = "DTXVersionName";
    public static final String appTypeProperty = "cpwrUEM_appl.type";
    public static final String appTypeLegacyProperty = "DTXAppType";

    // Version ADK properties
    public static final String versionAdkMajorProperty = "DTXVersionADKmajor";
    /**
     * The version keys, starting with versionAdkMajorProperty above, have only the flat form.
     * MethodMetadataVisitor.visitVarInsn writes the four ADK parts on every load instruction
     * inside the matching getter, so the value kept is the last one visited. versionAdkProperty
     * and versionApkitProperty are not written there.
     */
    public static final String versionAdkMinorProperty = "DTXVersionADKminor";
    public static final String versionAdkRevisionProperty = "DTXVersionADKrevision";
    public static final String versionAdkBuildProperty = "DTXVersionADKbuild";
    public static final String versionAdkProperty = "DTXVersionADK";
    public static final String versionApkitProperty = "DTXVersionAPKit";

    // User/Auto action properties
    public static final String nameUseValueOfProperty = "cpwrUEM_action.nameUseValueOf";
    public static final String nameUseValueOfLegacyProperty = "DTXNameUseValueOf";
    /**
     * The key names give milliseconds as the unit for both the timeout pair and the max duration
     * pair.
     */
    public static final String autoActionTimeoutProperty = "cpwrUEM_action.autoActionTimeoutMs";
    public static final String autoActionTimeoutLegacyProperty = "DTXAutoActionTimeoutMilliseconds";
    public static final String excludeListenersProperty = "cpwrUEM_action.excludeListeners";
    public static final String excludeListenersLegacyProperty = "DTXExcludeListeners";
    public static final String sendEmptyAutoActionProperty = "cpwrUEM_action.sendEmptyAutoAction";
    public static final String sendEmptyAutoActionLegacyProperty = "DTXSendEmptyAutoAction";
    public static final String autoActionMaxDurationProperty = "cpwrUEM_action.autoActionMaxDurationMs";
    public static final String autoActionMaxDurationLegacyProperty = "DTXAutoActionMaxDurationMilliseconds";

    // Web Request property
    public static final String showFullUrlProperty = "cpwrUEM_instr.showFullUrl";
    public static final String showFullUrlLegacyProperty = "DTXShowFullWebRequestURL";

    // Filter properties
    public static final String urlFilterPrefix = "cpwrUEM_urlFilter.";
    /**
     * Prefixes and suffixes rather than whole keys: each prefix ends in '.', so a full key is text
     * appended after one of them, and the suffixes carry no leading separator.
     */
    public static final String urlFilterLegacyPrefix = "DTXUrlFilter.";
    public static final String urlNameSuffix = "UrlName";
    public static final String filterSuffix = "Filter";

    // Ruxit properties
    public static final String ruxitEnvironmentLegacyProperty = "DTXRuxitAgentEnvironment";
    /**
     * Legacy-only keys with no grouped counterpart, like the version keys above.
     */
    public static final String ruxitClusterLegacyProperty = "DTXRuxitAgentCluster";
    public static final String ruxitUseLocalServerLegacyProperty = "DTXRuxitUseLocalServer";
}
