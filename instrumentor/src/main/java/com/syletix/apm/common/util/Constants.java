/*
 * Holds shared string constants: a log tag prefix, the platform line separator, configuration keys
 * that name component classes, status messages and one-character tokens.
 */
package com.syletix.apm.common.util;

public class Constants
{
  /**
   * Utility appends its simple class name to this prefix, giving the tag "caa-cUtility".
   */
  public static final String LOG_TAG_PREFIX = "caa-c";
  /**
   * Uses "\n" when the line.separator system property is unset.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

  /*
   * Common keys.
   */
  public static final String COMP_ENV_CLASS_KEY = "comp.env.class";
  public static final String COMP_DIAG_LOGGER_CLASS_KEY = "comp.diag.logger.class";
  public static final String COMP_DIAG_CRASHLISTENER_CLASS_KEY = "comp.diag.crashlistener.class";
  public static final String COMP_DIAG_COLLECTOR_CLASS_KEY = "comp.diag.collector.class";

  /*
   * Messages
   */
  public static final String READY_MESSAGE = "Ready ...";
  public static final String INTERRUPTED_MESSAGE = "Interrupted ...";
  public static final String QUEUING_SHUTDOWN_MESSAGE = "Queuing shutdown message ...";

  public static final String SPACE = " ";
  public static final String EMPTY = "";
  public static final String COLON = ":";
}
