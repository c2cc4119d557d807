package com.syletix.apm.common.env;

import java.util.Properties;

/**
 * Look into any system environment issues we may encounter and report on any relevant details - e.g. OS, and Device Info
 */
public interface IEnvironment {

    /**
     * Returns information about the host environment, like VM flavor/version, OS and CPU specs, and so on.
     * 
     * @return simple string containing system info
     */
    public abstract String getSystemInfo();

    /**
     * Returns device type and OS version on mobile devices.
     * 
     * @return simple string containing Device info
     */
    public abstract String getDeviceInfo();

    /**
     * Setting up the Environment properties
     * 
     * @param properties
     */
    public abstract void setProperties(Properties properties);

    /**
     * Set a property via key, value pair
     * 
     * @param key
     * @param value
     */
    public abstract void setProperty(String key, String value);

    /**
     * Get a string property by the first of the keys that has a value
     * 
     * @param keys
     * @return property value
     */
    public abstract String getProperty(String... keys);

    /**
     * @param defaultValue
     * @param keys
     * @return boolean property value
     */
    public abstract boolean getBooleanProperty(boolean defaultValue, String... keys);

    /**
     * @param defaultValue
     * @param keys
     * @return int property value
     */
    public abstract int getIntProperty(int defaultValue, String... keys);

}
