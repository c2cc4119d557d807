package com.syletix.apm.common.diag.event;

import com.syletix.apm.common.diag.logging.LogLevel;

/**
 * Interface definition for a diagnostic event.
 */
public interface IDiagEvent {
    /**
     * @return the category
     */
    public String getCategory();

    /**
     * @return the id - MUST BE SOMETHING USEFUL TO FIND A UNIQUE TYPE OF EVENT
     */
    public String getId();

    /**
     * @return the message
     */
    public String getMessage();

    /**
     * @return the timestamp
     */
    public Long getTimestamp();

    /**
     * @return the level
     */
    public LogLevel getLevel();
}
