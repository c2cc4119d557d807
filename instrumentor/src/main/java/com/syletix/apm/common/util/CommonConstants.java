/*
 * Shared string constants: a log tag prefix, property keys that name the environment, logger,
 * crash listener and collector classes, status messages, and separators.
 */
package com.syletix.apm.common.util;

public class CommonConstants {
    /**
     * Joined directly to a class's simple name, e.g. "caa-cMethodMetadataVisitor", with no
     * separator.
     */
    public static final String LOG_TAG_PREFIX = "caa-c";
    public static final String ENV_CLASS_PROPERTY = "comp.env.class";
    public static final String LOGGER_CLASS_PROPERTY = "comp.diag.logger.class";
    public static final String CRASH_LISTENER_CLASS_PROPERTY = "comp.diag.crashlistener.class";
    public static final String COLLECTOR_CLASS_PROPERTY = "comp.diag.collector.class";

    public static final String READY_MESSAGE = "Ready ...";
    public static final String INTERRUPTED_MESSAGE = "Interrupted ...";
    public static final String QUEUING_SHUTDOWN_MESSAGE = "Queuing shutdown message ...";

    public static final String SPACE = " ";
    public static final String EMPTY = "";
    public static final String COLON = ":";
}
