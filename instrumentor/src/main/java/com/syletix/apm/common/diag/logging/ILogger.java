package com.syletix.apm.common.diag.logging;

/**
 * Interface definition for standard diagnostic log levels
 */
public interface ILogger {

    /**
     * Modifies the current log level.
     * 
     * @param level
     *            the level to set
     */
    public abstract void setLogLevel(LogLevel level);

    /**
     * Gets the current log level
     * 
     * @return the current log level
     */
    public abstract LogLevel getLogLevel();

    /**
     * Printing an error message
     * 
     * @param tag
     *            to identify source of messaging in trace file
     * @param message
     *            to be printed
     */
    public abstract void logError(String tag, String message);

    /**
     * Printing an error message with Throwable information
     * 
     * @param tag
     *            to identify source of messaging in trace file
     * @param message
     *            to be printed
     * @param t
     *            to add the throwable's stack trace
     */
    public abstract void logError(String tag, String message, Throwable t);

    /**
     * Printing a warning message
     * 
     * @param tag
     *            to identify source of messaging in trace file
     * @param message
     *            to be printed
     */
    public abstract void logWarn(String tag, String message);

    /**
     * Printing a warning message with Throwable information
     * 
     * @param tag
     *            to identify source of messaging in trace file
     * @param message
     *            to be printed
     * @param t
     *            to add the throwable's stack trace
     */
    public abstract void logWarn(String tag, String message, Throwable t);

    /**
     * Printing an informative message
     * 
     * @param tag
     *            to identify source of messaging in trace file
     * @param message
     *            to be printed
     */
    public abstract void logInfo(String tag, String message);

    /**
     * Printing a common, typically helpful message
     * 
     * @param tag
     *            to identify source of messaging in trace file
     * @param message
     *            to be printed
     */
    public abstract void logDebug(String tag, String message);

    /**
     * Printing a message with Throwable information
     * 
     * @param tag
     *            to identify source of messaging in trace file
     * @param message
     *            to be printed
     * @param t
     *            to add the throwable's stack trace
     */
    public abstract void logDebug(String tag, String message, Throwable t);

    /**
     * Determine whether or not debug message is to be logged. This method is
     * useful to avoid expensive building of fine-level messages when not needed.
     * 
     * @return true if debug message is to be logged
     */
    public abstract boolean logDebug();

    /**
     * Printing highly frequent messages
     * 
     * @param tag
     *            to identify source of messaging in trace file
     * @param message
     *            to be printed
     */
    public abstract void logVerbose(String tag, String message);

    /**
     * Determine whether or not a verbose message is to be logged. This method is
     * useful to avoid expensive building of verbose messages when not needed.
     * 
     * @return true if message is to be logged
     */
    public abstract boolean logVerbose();
}
