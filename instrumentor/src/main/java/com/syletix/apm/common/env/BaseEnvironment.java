/*
 * Supplies host details from JVM system properties and a Properties-backed store with typed
 * lookups. getProperty tries several keys in order, and the boolean and int readers build on it,
 * returning a caller-supplied default when no key has a value or, for ints, when the text does not
 * parse. The shared logger is fetched from ControllerRegistry during class initialization, so a
 * controller must be available before this class is first used.
 */
package com.syletix.apm.common.env;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;

import java.util.Properties;

/**
 * Basic environment configuration
 */
public class BaseEnvironment implements IEnvironment {

    private static final String LOGTAG = "caa-c" + BaseEnvironment.class.getSimpleName();

    protected static final ILogger logger = ControllerRegistry.getController().getLogger();

    protected static final String SEP = ", ";

    protected Properties properties;

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.env.IEnvironment#getSystemInfo()
     */
    @Override
    public String getSystemInfo() {
        String vmName = System.getProperty("java.vm.name");
        String vmVersion = System.getProperty("java.vm.version");
        String vmVendor = System.getProperty("java.vm.vendor");
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String osArch = System.getProperty("os.arch");
        // Joins six values with ", "; a property the JVM does not define appears as the text null.
        return vmName + SEP + vmVersion + SEP + vmVendor + SEP + osName + SEP + osVersion + SEP + osArch;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.env.IEnvironment#getDeviceInfo()
     */
    @Override
    public String getDeviceInfo() {
        logger.logInfo(LOGTAG, "getDeviceInfo() not implememted.");
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.env.IEnvironment#setProperties(java.util.Properties)
     */
    @Override
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.env.IEnvironment#setProperty(java.lang.String, java.lang.String)
     */
    @Override
    public void setProperty(String key, String value) {
        // Properties rejects null keys and values, so such pairs are ignored here instead of
        // throwing.
        if (key == null || value == null) {
            return;
        }

        if (this.properties == null) {
            // Created lazily so setProperty works before setProperties; a map passed to
            // setProperties earlier is written into directly, since only its reference is kept.
            this.properties = new Properties();
        }
        this.properties.setProperty(key, value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.env.IEnvironment#getProperty(java.lang.String[])
     */
    @Override
    public String getProperty(String... names) {
        if (this.properties == null) {
            return null;
        }
        // Example: with only b set, getProperty("a", "b") returns b's value; no names or no match
        // returns null.
        for (String name : names) {
            String value = this.properties.getProperty(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.env.IEnvironment#getBooleanProperty(boolean, java.lang.String[])
     */
    @Override
    public boolean getBooleanProperty(boolean defaultValue, String... names) {
        String prop = getProperty(names);
        if (prop != null) {
            // Boolean.valueOf is true only for "true" in any case, so a present "yes" gives false,
            // not the default.
            return Boolean.valueOf(prop).booleanValue();
        }
        return defaultValue;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.env.IEnvironment#getIntProperty(int, java.lang.String[])
     */
    @Override
    public int getIntProperty(int defaultValue, String... names) {
        String prop = getProperty(names);
        if ((prop != null) && (prop.length() > 0)) {
            try {
                // Example: "42" gives 42, while "4x" or " 42" throw NumberFormatException and fall
                // back to defaultValue.
                return Integer.valueOf(prop).intValue();
            }
            catch (Exception e) {
                if (logger.logDebug()) {
                    logger.logDebug(LOGTAG, "Bad integer property for " + java.util.Arrays.toString(names), e);
                }
            }
        }
        return defaultValue;
    }
}
