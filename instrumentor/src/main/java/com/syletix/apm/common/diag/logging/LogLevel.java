/*
 * Orders severity from VERBOSE up to OFF by declaration order and converts between these constants
 * and JDK logging levels.
 */
package com.syletix.apm.common.diag.logging;

import java.util.logging.Level;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, OFF;

    /**
     * VERBOSE maps to ALL so nothing is filtered; the default branch returns INFO.
     */
    public static Level toJavaLogLevel(LogLevel level) {
        switch (level) {
            case OFF:
                return Level.OFF;
            case ERROR:
                return Level.SEVERE;
            case WARN:
                return Level.WARNING;
            case INFO:
                return Level.INFO;
            case DEBUG:
                return Level.FINE;
            case VERBOSE:
                return Level.ALL;
            default:
                return Level.INFO;
        }
    }

    /**
     * Compares by identity, so CONFIG folds into INFO, while FINER, FINEST, ALL, null and any
     * other Level instance fall through to VERBOSE. Round trip example: DEBUG to FINE and back to
     * DEBUG.
     */
    public static LogLevel toBaseLogLevel(Level level) {
        if (Level.OFF == level) {
            return OFF;
        }
        else if (Level.SEVERE == level) {
            return ERROR;
        }
        else if (Level.WARNING == level) {
            return WARN;
        }
        else if ((Level.INFO == level) || (Level.CONFIG == level)) {
            return INFO;
        }
        else if (Level.FINE == level) {
            return DEBUG;
        }
        return VERBOSE;
    }

    public boolean isHigher(LogLevel currentLevel) {
        if (currentLevel == null) {
            return false;
        }
        return (this.ordinal() > currentLevel.ordinal());
    }
}
