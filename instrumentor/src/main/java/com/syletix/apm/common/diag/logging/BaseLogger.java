/*
 * Wraps one named JDK logger behind ILogger and formats each record as timestamp, level name,
 * message and any stack trace. The constructor runs init, which fetches or registers the named
 * logger, attaches a file handler when getFileHandler supplies one, and puts the formatter on the
 * root console handlers. setLogLevel applies the level to the root handlers and the named logger
 * and caches two flags that logDebug() and logVerbose() return, so callers can skip building
 * messages that would be dropped.
 */
package com.syletix.apm.common.diag.logging;

import com.syletix.apm.common.util.Utility;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Basic logging implementation providing verbosity control and a default message format
 */
public class BaseLogger implements ILogger {

    /**
     * Builds one line per record: the header from createHeader, then the throwable's stack trace
     * when present, then the platform line separator.
     */
    protected class LogFormatter extends SimpleFormatter {

        @Override
        public String format(LogRecord record) {
            StringBuilder builder = createHeader(record);

            if (record.getThrown() != null) {
                builder.append("Throwable occurred: ");
                Throwable t = record.getThrown();
                PrintWriter pw = null;
                try {
                    StringWriter sw = new StringWriter();
                    pw = new PrintWriter(sw);
                    // printStackTrace writes into the StringWriter through the PrintWriter, which
                    // the finally block closes even if printing throws.
                    t.printStackTrace(pw);
                    builder.append(sw.toString());
                }
                finally {
                    if (pw != null) {
                        pw.close();
                    }
                }
            }
            builder.append(Utility.LINE_SEPARATOR);
            return builder.toString();
        }

        protected StringBuilder createHeader(LogRecord record) {
            StringBuilder builder = new StringBuilder();
            // SimpleDateFormat is not thread-safe, and every handler shares this one.
            synchronized (dateFormatter) {
                builder.append(dateFormatter.format(new Date(record.getMillis()))).append(" ");
            }

            builder.append(record.getLevel().getName()).append(": ");
            builder.append(formatMessage(record));

            return builder;
        }
    }

    public static final String LOGGER_NAME = "com.compuware.apm";

    /**
     * One instance is shared by every LogFormatter, which is why createHeader locks on it; the
     * pattern gives millisecond timestamps.
     */
    private static final DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    protected boolean logDebug = false;
    protected boolean logVerbose = false;

    protected Logger logger;

    /**
     * Default constructor
     */
    public BaseLogger() {
        init();
    }

    protected void init() {
        // Instantiate the JDK logger we'll use under the hood
        logger = LogManager.getLogManager().getLogger(LOGGER_NAME);
        // Reuses a logger already registered under this name, so repeated construction shares it;
        // only a missing one is created and registered.
        if (logger == null) {
            logger = Logger.getLogger(LOGGER_NAME);
            LogManager.getLogManager().addLogger(logger);
        }

        // Set up our formatter and the optional file handler
        Formatter formatter = getFormatter();
        FileHandler fileHandler = getFileHandler();

        if (fileHandler != null) {
            fileHandler.setFormatter(getFormatter());
            logger.addHandler(fileHandler);
        }

        // Apply our formatter to the root console handlers
        for (java.util.logging.Handler h : LogManager.getLogManager().getLogger("").getHandlers()) {
            if (h instanceof ConsoleHandler) {
                h.setFormatter(formatter);
            }
        }
    }

    /**
     * Returning null means init attaches no file handler; an override can supply one, which init
     * then gives a formatter and adds to the named logger.
     */
    protected FileHandler getFileHandler() {
        return null;
    }

    /**
     * @return a log formatter instance
     */
    protected Formatter getFormatter() {
        return new LogFormatter();
    }

    @Override
    public void setLogLevel(LogLevel level) {
        for (java.util.logging.Handler h : LogManager.getLogManager().getLogger("").getHandlers()) {
            h.setLevel(LogLevel.toJavaLogLevel(level));
        }
        logger.setLevel(LogLevel.toJavaLogLevel(level));
        // Example: DEBUG gives logDebug true and logVerbose false; VERBOSE gives both true; INFO
        // and every level above give both false.
        this.logDebug = LogLevel.INFO.isHigher(level);
        this.logVerbose = LogLevel.DEBUG.isHigher(level);
    }

    @Override
    public LogLevel getLogLevel() {
        // A level set outside setLogLevel maps back coarsely, so FINER returns VERBOSE and CONFIG
        // returns INFO.
        return LogLevel.toBaseLogLevel(logger.getLevel());
    }

    @Override
    public void logError(String tag, String message) {
        log(LogLevel.ERROR, tag, message, null);
    }

    @Override
    public void logError(String tag, String message, Throwable t) {
        log(LogLevel.ERROR, tag, message, t);
    }

    @Override
    public void logWarn(String tag, String message) {
        log(LogLevel.WARN, tag, message, null);
    }

    @Override
    public void logWarn(String tag, String message, Throwable t) {
        log(LogLevel.WARN, tag, message, t);
    }

    @Override
    public void logInfo(String tag, String message) {
        log(LogLevel.INFO, tag, message, null);
    }

    @Override
    public void logDebug(String tag, String message) {
        log(LogLevel.DEBUG, tag, message, null);
    }

    @Override
    public void logDebug(String tag, String message, Throwable t) {
        log(LogLevel.DEBUG, tag, message, t);
    }

    @Override
    public boolean logDebug() {
        return this.logDebug;
    }

    @Override
    public void logVerbose(String tag, String message) {
        log(LogLevel.VERBOSE, tag, message, null);
    }

    @Override
    public boolean logVerbose() {
        return this.logVerbose;
    }

    // Reusable log method
    protected void log(LogLevel level, String tag, String message, Throwable t) {
        // Example: tag "Net" on thread 7 with message "up" yields "Net(7): up"; a null or empty
        // tag leaves the message bare.
        String msg = (tag != null && tag.length() > 0) ? (tag + "(" + Thread.currentThread().getId() + "): " + message) : message;
        if (t != null) {
            // Ends the message text with a newline so the formatter's "Throwable occurred: " and
            // the stack trace start on a new line.
            msg += "\n";
        }
        logger.log(LogLevel.toJavaLogLevel(level), msg, t);
    }
}
