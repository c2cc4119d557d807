package com.syletix.apm.android.adk.instr;

import com.syletix.apm.common.control.ControllerRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Decides which classes and methods get instrumented. Five option bits, all on at construction,
 * gate each kind of instrumentation, and the class lists and prefixes come in through the setters.
 */
public class InstrRule extends com.syletix.apm.common.instr.AbstractInstrRule
{
    private static final String LOG_TAG = "APKit-InstrRule";
    
    // internal instrumentation control flags (must be unique)
    private static final int OPTION_LIFECYCLE = 1 << 0;
    private static final int OPTION_WEB_REQUEST = 1 << 1;
    private static final int OPTION_WEB_REQUEST_TIME = 1 << 2;
    private static final int OPTION_CRASH_REPORTING = 1 << 3;
    private static final int OPTION_USER_ACTION = 1 << 4;

    // tracking flags
    static final int FLAG_ACTIVITY_LIFECYCLE = 1 << 8; // default stub method
    /**
     * Tracking flags start at bit 8, so they never overlap the option bits 0-4.
     * MethodInstrumenter.addMethodForRule switches on the exact flag value, so only a rule
     * carrying FLAG_ACTIVITY_LIFECYCLE or FLAG_APP_LIFECYCLE and no other bit gets a stub.
     */
    private static final int FLAG_METADATA_MATCHED = 1 << 9; // matched activity
    static final int FLAG_APP_LIFECYCLE = 1 << 10; // application default stub method
    private static final int FLAG_LIFECYCLE_OVERRIDE = 1 << 11; // user-defined application method

    static final int FLAG_TIMED_WEB_REQUEST = 1 << 12;
    static final int FLAG_UNTIMED_WEB_REQUEST = 1 << 13;
    public static final int FLAG_WEB_REQUEST_ENTRY = 1 << 14;
    // user interactions (user actions enabled)
    static final int FLAG_CALLBACK_TARGET = 1 << 15;

    // user-defined target package access (wildcard - none or all)
    private boolean instrumentAll = true;
    
    // application class lookup still pending
    private boolean appClassPending = true;
    
    // global list of instrumented classes
    private Vector<com.syletix.apm.common.instr.metadata.ClassMetadata> instrumentedClasses = new Vector<com.syletix.apm.common.instr.metadata.ClassMetadata>();
    // explicit class targets (web request instrumentation)
    private Vector<com.syletix.apm.common.instr.metadata.ClassMetadata> explicitClasses;
    // allowed prefixes (web request instrumentation)
    private Vector<String> allowedPrefixes;
    // excluded class prefixes
    private Vector<String> excludedPrefixes;
    // contains list of lifecycle flags by class name
    private Map<String, String> methodFlagsByClass;
    // global callback targets (user action instrumentation)
    private static Vector<com.syletix.apm.common.instr.metadata.ClassMetadata> extraClassMetadata;
    // the application class name
    private String appClassName = null;

    /**
     * Only the disable methods change this after construction, and they only clear bits.
     */
    private int options;
    
    private boolean gpsLocationEnabled = false;
    
    public InstrRule()
    {
        super();
        // all options are enabled by default
        options =
        OPTION_LIFECYCLE | OPTION_WEB_REQUEST | OPTION_WEB_REQUEST_TIME | OPTION_CRASH_REPORTING |
                OPTION_USER_ACTION;
    }
    
    /**
     * While true (the default) and either web option is on, shouldInstrumentClass accepts every
     * class not excluded, before explicit classes or prefixes are looked at.
     */
    public void setInstrumentAll(boolean all)
    {
        instrumentAll = all;
        if (logDebug())
        {
            logDebug(LOG_TAG, "Instrumenting all packages (for 3rd partyweb requests): " + instrumentAll);
        }
    }
    
    public void disableLifecycle()
    {
        options &= ~OPTION_LIFECYCLE;
        if (logDebug())
        {
            logDebug(LOG_TAG, "Removed lifecycle instrumentation option");
        }
    }
    
    public void disableWebRequest()
    {
        options &= ~OPTION_WEB_REQUEST;
        if (logDebug())
        {
            logDebug(LOG_TAG, "Removed web request instrumentation option");
        }
    }
    
    public void disableWebRequestTime()
    {
        options &= ~OPTION_WEB_REQUEST_TIME;
        if (logDebug())
        {
            logDebug(LOG_TAG, "Removed web request time instrumentation option");
        }
    }
    
    public void disableCrashReporting()
    {
        options &= ~OPTION_CRASH_REPORTING;
        if (logDebug())
        {
            logDebug(LOG_TAG, "Removed crash reporting instrumentation option");
        }
    }
    
    public void disableUserActions()
    {
        options &= ~OPTION_USER_ACTION;
        if (logDebug())
        {
            logDebug(LOG_TAG, "Removed auto user action (method enter/leave) instrumentation option");
        }
    }
    
    public boolean isLifecycleEnabled()
    {
        return (options & OPTION_LIFECYCLE) == OPTION_LIFECYCLE;
    }
    
    public boolean isWebRequestEnabled()
    {
        return (options & OPTION_WEB_REQUEST) == OPTION_WEB_REQUEST;
    }
    
    public boolean isWebRequestTimeEnabled()
    {
        return (options & OPTION_WEB_REQUEST_TIME) == OPTION_WEB_REQUEST_TIME;
    }
    
    public boolean isCrashReportingEnabled()
    {
        return (options & OPTION_CRASH_REPORTING) == OPTION_CRASH_REPORTING;
    }
    
    public boolean isUserActionEnabled()
    {
        return (options & OPTION_USER_ACTION) == OPTION_USER_ACTION;
    }
    
    /**
     * Once all five options are disabled, options is 0 and this returns false. All bits are low,
     * so a positive test is enough.
     */
    public boolean hasAnyOption()
    {
        int mask =
        OPTION_LIFECYCLE | OPTION_WEB_REQUEST | OPTION_WEB_REQUEST_TIME | OPTION_CRASH_REPORTING |
                OPTION_USER_ACTION;
        return ((options & mask) > 0);
    }
    
    public boolean isGpsLocationEnabled()
    {
        return gpsLocationEnabled;
    }
    
    public void enableGpsLocation()
    {
        gpsLocationEnabled = true;
    }
    
    /**
     * A null target never matches.
     */
    @Override
    public boolean isRegisterTarget(com.syletix.apm.common.instr.InstrumentationTarget target, int flags)
    {
        if (target == null)
        {
            return false;
        }
        else
        {
            return isInstructionTarget(target.getClassName(), target.getMethodName(), target.getDescriptor(), flags);
        }
    }
    
    /**
     * Checks run in a fixed order: untimed web request, timed web request, web request entry,
     * callback target, then registered metadata. The first hit returns, so web request rules take
     * precedence over listener callbacks.
     */
    @Override
    public boolean isInstructionTarget(String cn, String mn, String desc, int flags)
    {
        boolean res = false;
        if (isWebRequestEnabled())
        {
            if (isUntimedWebRequest(flags))
            {
                // support untimed webrequest instrumentation - matched by this rule table
                res = (com.syletix.apm.android.adk.http.instr.HttpInstrumentationRules.findRule(cn, mn, desc) != null);
            }
            if (res)
            {
                return res;
            }
            
            // explicitClasses stays null until setExplicitClasses is called.
            if (isTimedWebRequest(flags))
            {
                // list of explicitly listed web request targets
                res =
                com.syletix.apm.android.adk.http.instr.HttpInstrumentationRules.hasConstructorMatch(cn, mn, desc, explicitClasses);
            }
            if (res)
            {
                return res;
            }
            
            if (isWebRequestEntry(flags))
            {
                // contains is a substring test on the joined names. execute, getInputStream,
                // getOutputStream and getResponseCode pass, and so would any shorter piece of them
                // such as Stream.
                res =
                (com.syletix.apm.android.adk.http.instr.HttpInstrumentationRules.findRule(cn, mn, desc) != null) &&
                com.syletix.apm.android.adk.http.instr.AdkConstants.webRequestMethodNames.contains(mn);
                res = res && isWebRequestEnabled(); // add flag check for clarity
            }
        }
        if (res)
        {
            return res;
        }
        
        if (isUserActionEnabled())
        {
            // extraClassMetadata is static, so every instance shares the last list given to
            // setExtraClassMetadata.
            if (isCallbackTarget(flags))
            {
                res =
                (com.syletix.apm.android.adk.http.instr.ListenerInstrumentation.findCallback(cn, mn, desc, extraClassMetadata) != null);
            }
            // checked after the web request handlers, so web callbacks get precedence
        }
        if (res)
        {
            return res;
        }
        
        // look for unmatched metadata rules
        com.syletix.apm.common.instr.InstrumentationTarget instr = lookupRegisteredMethod(cn, mn, desc);
        if (instr != null)
        {
            // This is an exact equality, not a bit test. A registered lookup carries only
            // FLAG_METADATA_MATCHED, so it matches only when flags is exactly that value.
            res = (instr.getPosition() == flags);
        }
        return res;
    }
    
    /**
     * Checks whether the given class is the configured application class.
     */
    private boolean matchesApplicationClass(String cn)
    {
        // While pending, every call reads the property. Once it is found or known to be absent,
        // later calls only compare against appClassName.
        if (appClassPending)
        {
            String appName =
            ControllerRegistry.getController().getEnv().getProperty(new String[] { "application.class" });
            // appClassName stays null here, so every later call returns false.
            if (appName == null)
            {
                // no application class configured ... stop looking
                appClassPending = false;
                return false;
            }
            // convert common instrumentation name to binary name format
            if (cn.replaceAll("/", ".").substring(1, cn.length() - 1).equals(appName))
            {
                // cn is a descriptor. "Lcom/example/App;" becomes "Lcom.example.App;", and
                // substring(1, length - 1) yields "com.example.App". Replacing '/' with '.' keeps
                // the length, so cn.length() is still valid.
                appClassPending = false;
                // Kept in descriptor form, so later calls compare cn directly.
                appClassName = cn;
                return true;
            }
        }
        // must compare later, in case we find it after first call
        return cn.equals(appClassName);
    }
    
    /**
     * Order matters: resource classes and excluded prefixes are rejected before the application
     * class is accepted. The lifecycle checks come before the callback and web request checks.
     */
    @Override
    public boolean isClassTarget(String cn)
    {
        // Skips generated resource classes, e.g. "Lcom/example/R;" and nested ones such as
        // "Lcom/example/R$id;".
        if (cn.endsWith("/R;") || cn.contains("/R$"))
        {
            // be sure to filter these - potentially many, many classes to skip
            return false;
        }
        
        if (isExcludedClass(cn))
        {
            return false;
        }
        else if (matchesApplicationClass(cn))
        {
            // if it matches, instrument it!
            return true;
        }
        // reduce number of class casts ... use local var
        com.syletix.apm.common.instr.metadata.ClassMetadata cm =
        com.syletix.apm.common.instr.InstrumentationRegistry.getInstance().getMetadata().get(cn);
        if (isLifecycleEnabled() && instrumentedClasses.contains(cm))
        {
            return true;
        }
        
        // If cm is null, extendsClass throws, and a cm of another metadata type fails the cast.
        // Both are caught here, and the method goes on to the later checks.
        try
        {
            if (isLifecycleEnabled())
            {
                String[] TAGS =
                { "Landroid/app/Activity;", "Landroid/app/ListActivity;", "Landroid/app/ExpandableListActivity;",
                        "Landroid/app/Application;"
                };
                
                for (String tag : TAGS)
                {
                    if (cm.extendsClass(tag))
                    {
                        // set the class type here
                        ((com.syletix.apm.android.adk.http.instr.ClassMetadata)cm).setInstrumentType(com.syletix.apm.android.adk.http.instr.ClassMetadata.INSTR_TYPE_FLAG);
                        return true;
                    }
                }
            }
        }
        catch (Exception cce)
        {
            if (logDebug())
            {
                logDebug(LOG_TAG, "ClassMetadata is of an unexpected type", cce);
            }
        }
        
        if (isUserActionEnabled())
        {
            // A null list, meaning never set, skips this check.
            if (extraClassMetadata != null && extraClassMetadata.contains(cm))
            {
                // catch extra metadata early here (avoid unnecessary checks below)
                return true;
            }
        }
        
        // only do webreq if there is no match
        if (isWebRequestEnabled() || isWebRequestTimeEnabled())
        {
            if (instrumentAll)
            {
                // instrument all classes
                return true;
            }
            if (explicitClasses != null && explicitClasses.contains(cm))
            {
                // explicitly listed class
                return true;
            }
            
            // cn is in descriptor form here, so a prefix only matches when written the same way,
            // e.g. "Lcom/example/".
            if (allowedPrefixes != null)
            {
                for (String prefix : allowedPrefixes)
                {
                    if (cn.startsWith(prefix))
                        return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * getMethodTarget also adds flags to the target it builds, and it may settle the application class
     * lookup.
     */
    public boolean isMethodTarget(String cn, String mn, String desc)
    {
        // ignore method flags here ....
        return (getMethodTarget(cn, mn, desc) != null);
    }
    
    /**
     * Returns null when the class is neither the application class nor covered by enabled
     * lifecycle instrumentation.
     */
    @Override
    public Vector<com.syletix.apm.common.instr.InstrumentationTarget> getClassTargets(String cn)
    {
        Vector<com.syletix.apm.common.instr.InstrumentationTarget> res = null;
        // application class: only the first lifecycle method is targeted
        if (matchesApplicationClass(cn))
        {
            // createLifecycleRule returns null when the class has no metadata. In that case the
            // application class falls through to the ordinary lifecycle rules below.
            com.syletix.apm.common.instr.InstrumentationTarget instr =
            createLifecycleRule(cn, com.syletix.apm.android.adk.http.instr.ActivityFilter.lifecycleMethods[0], "V");
            // wrap in vector to return
            if (instr != null)
            {
                res = new Vector<com.syletix.apm.common.instr.InstrumentationTarget>();
                res.add(instr);
                // return w/o checking if lifecycle injection is enabled
                return res;
            }
        }
        
        if (isLifecycleEnabled())
        {
            // may generate methods for Activity subclasses
            res = getClassMethodRules(cn);
        }
        return res;
    }
    
    @Override
    public com.syletix.apm.common.instr.InstrumentationTarget getMethodTarget(String cn, String mn, String desc)
    {
        // cn: class descriptor (with trailing ';'), mn: simple method name
        com.syletix.apm.common.instr.InstrumentationTarget res = null;
        
        // Tests "class without ';' + '/' + method". "Lcom/example/Foo;" with "run" becomes
        // "Lcom/example/Foo/run", so a prefix can exclude single methods as well as whole classes.
        // cn must not be empty, or substring throws.
        if (isExcludedClass(cn.substring(0, cn.length() - 1) + "/" + mn))
        {
            return null;
        }
        
        // This branch is taken even with lifecycle disabled. Methods other than the first
        // lifecycle method yield null here and go on to the web request fallback.
        if (matchesApplicationClass(cn))
        {
            // could be for on(Low)Memory or another lifecycle method
            res = createLifecycleRule(cn, mn, desc);
        }
        else if (isLifecycleEnabled())
        {
            res = lookupRegisteredMethod(cn, mn, desc);
        }
        
        // With either web option on, every remaining method gets a plain target, so the user
        // action lookup below is reached only when both web options are off.
        if (res == null && (isWebRequestEnabled() || isWebRequestTimeEnabled()))
        {
            // use as dummy occurrence (instruments all methods)
            res = new com.syletix.apm.common.instr.InstrumentationTarget(cn, mn, desc);
        }
        
        if (res == null && isUserActionEnabled())
        {
            res = com.syletix.apm.android.adk.http.instr.ListenerInstrumentation.findCallback(cn, mn, desc, extraClassMetadata);
            if (res != null)
            {
                // Only the existence of a callback matters. The returned rule is for the method
                // itself, not the callback.
                res = new com.syletix.apm.common.instr.InstrumentationTarget(cn, mn, desc);
            }
        }
        
        if (res == null)
        {
            return res;
        }
        
        // Each candidate bit is tested by re-running isRegisterTarget on this target's class, method
        // and descriptor.
        if (isRegisterTarget(res, FLAG_CALLBACK_TARGET))
        {
            res.setPosition(res.getPosition() | FLAG_CALLBACK_TARGET);
        }
        if (isWebRequestEnabled())
        {
            // With web requests enabled, every returned target, lifecycle rules included, gets
            // exactly one of the timed or untimed bits. Its flags are then no longer a single
            // value.
            if (isRegisterTarget(res, FLAG_TIMED_WEB_REQUEST))
            {
                res.setPosition(res.getPosition() | FLAG_TIMED_WEB_REQUEST);
            }
            else
            {
                res.setPosition(res.getPosition() | FLAG_UNTIMED_WEB_REQUEST);
            }
        }
        
        if (isWebRequestTimeEnabled())
        {
            // Added whenever web request time is enabled, without any matching.
            res.setPosition(res.getPosition() | FLAG_WEB_REQUEST_ENTRY);
        }
        return res;
    }
    
    /**
     * A null prefix list excludes nothing. Every matching prefix is logged, not only the first.
     */
    private boolean isExcludedClass(String cn)
    {
        boolean res = false;
        if (excludedPrefixes != null)
        {
            for (String prefix : excludedPrefixes)
            {
                if (cn.startsWith(prefix))
                {
                    if (logDebug())
                    {
                        logDebug(LOG_TAG, "Skipping " + cn +
                        " because it has been explicitly excluded from instrumentation.");
                    }
                    // do not return yet ... finish comparisons (often there are none)
                    res = true;
                }
            }
        }
        return res;
    }
    
    private com.syletix.apm.common.instr.InstrumentationTarget lookupRegisteredMethod(String cn, String mn,
            String desc)
    {
        com.syletix.apm.common.instr.InstrumentationTarget res = null;
        String classFlags;
        // For "onCreate" the key is "-onCreate=". The delimiters stop "-onStart=" from matching
        // inside "-onStartCommand=".
        final String flagKey = toFlagKey(mn);
        if (methodFlagsByClass != null)
        {
            // check the metadata for the matching method name as final match
            classFlags = methodFlagsByClass.get(cn);
            if (classFlags == null)
            {
                // no candidates (quick exit)
                return res;
            }
            if (!classFlags.contains(flagKey))
            {
                // no data for the flag method
                return res;
            }
            com.syletix.apm.common.instr.metadata.ClassMetadata cm =
            com.syletix.apm.common.instr.InstrumentationRegistry.getInstance().getMetadata().get(cn);
            // Only classes given to setInstrumentedClasses are eligible, even when the index has
            // an entry.
            if (cm == null || !instrumentedClasses.contains(cm))
            {
                return res;
            }
            // class contains this method, but check which one (for possible signature mismatch)
            if (cm.getMethod(mn, desc) != null)
            {
                // Exactly this flag, which the equality test in isInstructionTarget relies on.
                res = new com.syletix.apm.common.instr.InstrumentationTarget(cn, mn, desc);
                // matched metadata
                res.setPosition(FLAG_METADATA_MATCHED);
            }
        }
        return res;
    }
    
    /**
     * The flag index is rebuilt on every call. An empty or null list leaves methodFlagsByClass
     * null, so lookupRegisteredMethod returns null for every class.
     */
    public void setInstrumentedClasses(Vector<com.syletix.apm.common.instr.metadata.ClassMetadata> instrumentedClasses)
    {
        this.instrumentedClasses = instrumentedClasses;
        if (this.instrumentedClasses == null)
        {
            // may be null, if not instrumenting Activity subclasses
            this.instrumentedClasses = new Vector<com.syletix.apm.common.instr.metadata.ClassMetadata>();
        }
        
        if (this.instrumentedClasses.isEmpty())
        {
            methodFlagsByClass = null;
        }
        else
        {
            // safe to instantiate
            methodFlagsByClass = new java.util.HashMap<String, String>();
            indexMethodFlags(this.instrumentedClasses);
        }
    }
    
    public void setExplicitClasses(Vector<com.syletix.apm.common.instr.metadata.ClassMetadata> explicitClasses)
    {
        this.explicitClasses = explicitClasses;
    }
    
    public void setExtraClassMetadata(Vector<com.syletix.apm.common.instr.metadata.ClassMetadata> extraClasses)
    {
        extraClassMetadata = extraClasses;
    }
    
    public void setAllowedPrefixes(Vector<String> allowedPrefixes)
    {
        this.allowedPrefixes = allowedPrefixes;
    }
    
    public void setExcludedPrefixes(Vector<String> excludedPrefixes)
    {
        this.excludedPrefixes = excludedPrefixes;
    }
    
    /**
     * Pre-build a lookup table of the default lifecycle methods. Keys are the class names, values
     * are the concatenated flag keys of the lifecycle methods the class declares.
     */
    private void indexMethodFlags(Vector<com.syletix.apm.common.instr.metadata.ClassMetadata> classes)
    {
        String buf;
        // search for matching method using case-sensitive/exact matches
        for (com.syletix.apm.common.instr.metadata.ClassMetadata cm : classes)
        {
            buf = "";
            int i = 0;
            // lifecycleMethods is a flat array of name/descriptor pairs, and i advances by two per
            // pass. An odd length would index past the end.
            while (i < com.syletix.apm.android.adk.http.instr.ActivityFilter.lifecycleMethods.length)
            {
                boolean res = (cm.getMethod(com.syletix.apm.android.adk.http.instr.ActivityFilter.lifecycleMethods[i++],
                        com.syletix.apm.android.adk.http.instr.ActivityFilter.lifecycleMethods[i++]) != null);
                if (!res)
                {
                    continue;
                }
                // i - 2 is the name of the pair just checked. A class declaring listed methods m1
                // and m2 maps to "-m1=-m2=".
                buf += toFlagKey(com.syletix.apm.android.adk.http.instr.ActivityFilter.lifecycleMethods[i - 2]);
            }
            // The key is cm.getName(), which must equal the cn later passed to
            // lookupRegisteredMethod.
            methodFlagsByClass.put(cm.getName(), buf);
        }
    }
    
    private String toFlagKey(String mn)
    {
        return "-" + mn + "=";
    }
    
    /**
     * If metadata exists for the target class, then a vector containing all of the methods that
     * match will be returned. Only lifecycle methods should be added.
     */
    private Vector<com.syletix.apm.common.instr.InstrumentationTarget> getClassMethodRules(String cn)
    {
        // Returns an empty vector, never null, when there is no metadata or the class is not in
        // the instrumented list.
        Vector<com.syletix.apm.common.instr.InstrumentationTarget> res =
        new Vector<com.syletix.apm.common.instr.InstrumentationTarget>();
        com.syletix.apm.common.instr.InstrumentationTarget instr;
        
        com.syletix.apm.common.instr.metadata.ClassMetadata cm =
        com.syletix.apm.common.instr.InstrumentationRegistry.getInstance().getMetadata().get(cn);
        if (cm == null)
        {
            return res;
        }
        else if (!instrumentedClasses.contains(cm))
        {
            return res;
        }
        
        // add the known metadata rules for this class
        int i = 0;
        // One rule per listed pair. A pair the class does not declare becomes a stub to add, and
        // one it declares becomes an existing method to update.
        while (i < com.syletix.apm.android.adk.http.instr.ActivityFilter.lifecycleMethods.length)
        {
            String mn = com.syletix.apm.android.adk.http.instr.ActivityFilter.lifecycleMethods[i++];
            String desc = com.syletix.apm.android.adk.http.instr.ActivityFilter.lifecycleMethods[i++];
            com.syletix.apm.common.instr.metadata.MethodMetadata mm = cm.getMethod(mn, desc);
            
            instr = new com.syletix.apm.common.instr.InstrumentationTarget(cn, mn, desc);
            if (mm == null)
            {
                // not overridden by user
                instr.setPosition(FLAG_ACTIVITY_LIFECYCLE);
            }
            else
            {
                // overridden by user
                instr.setPosition(FLAG_METADATA_MATCHED);
            }
            res.add(instr);
        }
        return res;
    }
    
    /**
     * Builds the method rule for the first lifecycle method of the application class.
     */
    private com.syletix.apm.common.instr.InstrumentationTarget createLifecycleRule(String cn, String mn, String desc)
    {
        // Only the first lifecycle name with descriptor "V" yields a rule. Every other method
        // returns null.
        if (!com.syletix.apm.android.adk.http.instr.ActivityFilter.lifecycleMethods[0].equals(mn) || !"V".equals(desc))
        {
            return null;
        }
        
        com.syletix.apm.common.instr.metadata.ClassMetadata cm =
        com.syletix.apm.common.instr.InstrumentationRegistry.getInstance().getMetadata().get(cn);
        if (cm == null)
        {
            return null;
        }
        com.syletix.apm.common.instr.metadata.MethodMetadata mm = cm.getMethod(mn, desc);
        com.syletix.apm.common.instr.InstrumentationTarget instr =
        new com.syletix.apm.common.instr.InstrumentationTarget(cn, mn, desc);
        if (mm == null)
        {
            // no method defined by user
            instr.setPosition(FLAG_APP_LIFECYCLE);
        }
        else
        {
            // overridden by user
            instr.setPosition(FLAG_LIFECYCLE_OVERRIDE);
        }
        return instr;
    }
    
    public static boolean isLifecycleOverride(int flags)
    {
        return (flags & FLAG_LIFECYCLE_OVERRIDE) == FLAG_LIFECYCLE_OVERRIDE;
    }

    public static boolean isMetadataMatched(int flags)
    {
        return (flags & FLAG_METADATA_MATCHED) == FLAG_METADATA_MATCHED;
    }
    
    public static boolean isAnyWebRequestFlag(int flags)
    {
        return (isUntimedWebRequest(flags) || isTimedWebRequest(flags) || isWebRequestEntry(flags));
    }
    
    public static boolean isUntimedWebRequest(int flags)
    {
        return (flags & FLAG_UNTIMED_WEB_REQUEST) == FLAG_UNTIMED_WEB_REQUEST;
    }
    
    public static boolean isTimedWebRequest(int flags)
    {
        return (flags & FLAG_TIMED_WEB_REQUEST) == FLAG_TIMED_WEB_REQUEST;
    }
    
    public static boolean isWebRequestEntry(int flags)
    {
        return (flags & FLAG_WEB_REQUEST_ENTRY) == FLAG_WEB_REQUEST_ENTRY;
    }
    
    static boolean isCallbackTarget(int flags)
    {
        return (flags & FLAG_CALLBACK_TARGET) == FLAG_CALLBACK_TARGET;
    }
    
    /**
     * Reads the flags stored in the method metadata, not in a rule. Any exception is logged and
     * reported as false.
     */
    public static boolean isWebRequestInstrumented(String cn, String mn, String desc)
    {
        try
        {
            com.syletix.apm.common.instr.metadata.ClassMetadata cm =
            com.syletix.apm.common.instr.InstrumentationRegistry.getInstance().getMetadata().get(cn);
            if (cm == null)
            {
                return false;
            }
            
            com.syletix.apm.common.instr.metadata.MethodMetadata mm = cm.getMethod(mn, desc);
            if (mm == null)
            {
                return false;
            }
            return isWebRequestEntry(mm.getInstrType());
        }
        catch (Exception e)
        {
            logError(LOG_TAG, "Failed to determine instrumentation type for " + cn + mn, e);
        }
        return false;
    }
    
    /**
     * Finds the instrumentation rule by looking for the abstract callback pattern
     * 
     * @param target the rule to look up
     * @return the matching callback rule
     */
    public static com.syletix.apm.common.instr.InstrumentationTarget findExtraRule(com.syletix.apm.common.instr.InstrumentationTarget target)
    {
        return com.syletix.apm.android.adk.http.instr.ListenerInstrumentation.findCallback(target.getClassName(), target.getMethodName(), target.getDescriptor(),
                extraClassMetadata);
    }
    
    public static com.syletix.apm.common.instr.InstrumentationTarget findRegisteredRule(com.syletix.apm.common.instr.InstrumentationTarget target)
    {
        return com.syletix.apm.android.adk.http.instr.HttpInstrumentationRules.findRule(target.getClassName(), target.getMethodName(), target.getDescriptor());
    }
    
}
