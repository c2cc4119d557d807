package com.syletix.apm.android.adk.http.instr;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.instr.metadata.NamedMetadataFilter;
import com.syletix.apm.common.instr.metadata.ClassMetadata;
import com.syletix.apm.common.instr.metadata.MethodMetadata;

import java.util.Vector;

/**
 * ActivityFilter allows the user to specify a list of activity names to instrument, or, by
 * default, all activities are instrumented.
 */
public class ActivityFilter extends NamedMetadataFilter {

    /**
     * Resolves to "APKit-ActFilter". Every log tag in this package starts with
     * AdkConstants.appPrefix.
     */
    private static final String logTag = AdkConstants.appPrefix + "ActFilter";
    private static final ILogger logger = ControllerRegistry.getController().getLogger();

    /**
     * A flat list of name/descriptor pairs that isLifecycleMethod reads two at a time, so its
     * length must stay even. Each descriptor gives the return type and then the parameter types,
     * e.g. "VLandroid/os/Bundle;" is void with one Bundle argument.
     */
    public static final String[] lifecycleMethods = {
            "onCreate",       "VLandroid/os/Bundle;",
            "onPostCreate",   "VLandroid/os/Bundle;",
            "onStart",        "V",
            "onRestart",      "V",
            "onResume",       "V",
            "onPostResume",   "V",
            "onPause",        "V",
            "onStop",         "V"
    };

    /**
     * Type descriptors joined with no separator. Each one ends in ';', which marks where one name
     * stops and the next begins. Returned unchanged by getBaseName.
     */
    private static final String activityClasses =
        AdkConstants.androidActivityClass +
        "Landroid/accounts/AccountAuthenticatorActivity;" +
        "Landroid/app/ActivityGroup;" +
        "Landroid/app/AliasActivity;" +
        "Landroid/app/ExpandableListActivity;" +
        "Landroid/support/v4/app/FragmentActivity;" +
        "Landroid/app/ListActivity;" +
        "Landroid/app/NativeActivity;" +
        "Landroid/support/v7/app/ActionBarActivity;" +
        "Landroid/app/LauncherActivity;" +
        "Landroid/preference/PreferenceActivity;" +
        "Landroid/app/TabActivity;" +
        "Lcom/google/android/maps/MapActivity;";

    /**
     * Stored by reference, not copied. matchActivity rewrites entries and accept removes
     * them, so the caller's vector sees those changes. Null means every activity subclass
     * qualifies.
     */
    private Vector<String> activityNames;

    /**
     * Constructor
     *
     * @param className
     *   name passed on to the NamedMetadataFilter constructor
     * @param activityNames
     *   if null, all activities should be instrumented, otherwise only activities
     *   that should be instrumented
     */
    public ActivityFilter(String className, Vector<String> activityNames) {
        super(className);
        this.activityNames = activityNames;
    }

    /**
     * We should	instrument a class if
     * 1) It inherits from the Activity base classes without being one of them AND
     * 2) It is in our list of classes to instrument, or there is no list (null) AND
     * 3) It does not inherit from agent-specific activity classes (in case of multiple agent instrumentation)
     */
    @Override
    public boolean accept(ClassMetadata metadata) {
        boolean willInst = false;

        if (metadata != null && !metadata.isExcluded()) {
            // Holds the descriptor name of the class being tested, e.g.
            // "Lcom/example/MainActivity;".
            String className = metadata.getName();

            // A class derived from Activity is instrumented unless it is one of the known activity classes itself.
            if (metadata.extendsClass(AdkConstants.androidActivityClass)) {
                willInst = !name.contains(className);
            }

            // Otherwise check whether the current class is inherited from any of the known activity classes.
            if (!willInst) {
                willInst = metadata.matchesSuperclassName(name);
            }

            // If the current class is inherited from activity classes, then check the list of
            // activities to instrument.
            if (willInst && this.activityNames != null) {
                // Drops the leading 'L' and trailing ';' and turns slashes into dots, so
                // "Lcom/example/MainActivity;" becomes "com.example.MainActivity".
                String dottedName = className.replaceAll("/", ".");
                String activityName = dottedName.substring(1, dottedName .length()-1);

                willInst = matchActivity(activityName);

                if (willInst) {
                    // even if the activity is in our activities to instrument list, don't do it if
                    // it inherits from an agent activity class
                    ClassMetadata parent = metadata.getSuperClass();

                    // Walks every ancestor, not just the direct parent. The walk ends at the first
                    // agent activity ancestor, or when getSuperClass returns null.
                    while (parent != null) {
                        String pName = parent.getName();

                        if (pName.endsWith("Activity;")) {
                            // An ancestor matching one of these agent package prefixes blocks
                            // instrumentation, even if the activity was listed by name.
                            if (pName.startsWith("Lcom/compuware/android/app/")
                                    || pName.startsWith("Lcom/compuware/android/ext/")
                                    || pName.startsWith("Lcom/dynatrace/android/app/")
                                    || pName.startsWith("Lcom/dynatrace/android/ext/")) {
                                // The name is removed from the shared list, so the list no longer
                                // names this activity.
                                this.activityNames.remove(activityName);
                                willInst = false;

                                if (logger.logDebug()) {
                                    logger.logDebug(logTag, "Will not instrument " + activityName);
                                }

                                break;
                            }
                        }

                        parent = parent.getSuperClass();
                    }
                }
            }
        }

        return willInst;
    }

    /**
     * Finds the given activity name in the list of activities to be instrumented. An entry that
     * only matches the end of the activity name is replaced by the full activity name.
     *
     * @param activityName
     *   name of the activity
     * @return
     *   true if the activity is in the list of activities to instrument
     */
    private boolean matchActivity(String activityName) {
        boolean ret = false;

        if (this.activityNames == null) {
            return ret;
        }

        // Tries an exact full-name match first. The suffix scan below runs only when this fails.
        ret = this.activityNames.contains(activityName);

        if (!ret) {
            // The activity name may be defined only by its simple class name, e.g. "TestActivity", thus we
            // try to match the activity name against entries in the activity list.
            for (int i = 0, len = this.activityNames.size(); i < len; i++) {
                // The entry must end the name at a '.': "TestActivity" and ".TestActivity" match
                // "com.example.TestActivity", not "com.example.MyTestActivity". The first
                // matching entry wins.
                String entry = this.activityNames.get(i);
                if (activityName.endsWith(entry) && (entry.startsWith(".") || activityName.endsWith("." + entry))) {
                    ret = true;

                    // Replacing the short entry with the full name stops it matching other
                    // classes, and later lookups of this activity succeed at the exact check.
                    this.activityNames.set(i, activityName);

                    break;
                }
            }
        }

        return ret;
    }

    protected String getBaseName() {
        return activityClasses;
    }

    /**
     * Check if a method is an Activity lifecycle method
     *
     * @param methodName
     *   name of the method
     * @param methodDescriptor
     *   descriptor of the method
     *
     * @return
     *   true if it's a lifecycle method
     */
    public static boolean isLifecycleMethod(String methodName, String methodDescriptor) {
        // The index moves on twice per pass, once in the condition and once in the loop header,
        // which pairs each name with the descriptor after it. With an odd-length array, a match on
        // the last name would throw ArrayIndexOutOfBoundsException. Descriptors must match
        // exactly.
        for (int i = 0; i < lifecycleMethods.length; i++) {
            if (lifecycleMethods[i++].equals(methodName) && lifecycleMethods[i].equals(methodDescriptor)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Methods are never accepted by this filter.
     */
    @Override
    public boolean accept(MethodMetadata methodData) {
        return false;
    }
}
