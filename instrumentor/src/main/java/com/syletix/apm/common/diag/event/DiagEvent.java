package com.syletix.apm.common.diag.event;

import com.syletix.apm.common.diag.logging.LogLevel;

/**
 * Base Diagnostic Event object.
 */
public class DiagEvent implements IDiagEvent {

    /** Event category or module */
    protected String category;

    /** Unique event id */
    protected String id;

    /** Event message */
    protected String message;

    /** Timestamp of event occurrence */
    protected Long timestamp;

    /** Severity level of event */
    protected LogLevel level;

    /**
     * Instantiates a Diagnostic Event instance
     * 
     * @param category
     * @param id
     * @param message
     * @param timestamp
     * @param level
     */
    public DiagEvent(String category, String id, String message, Long timestamp, LogLevel level) {
        // No field is checked here, so any of them may be null; events added to a container need
        // an id, level and category for its lookups.
        this.category = category;
        this.id = id;
        this.message = message;
        this.timestamp = timestamp;
        this.level = level;
    }

    /**
     * Copies through the getters, so a subclass that overrides them decides what the copy holds.
     * The field objects are shared with the source event, not duplicated.
     */
    DiagEvent(DiagEvent evt) {
        this(evt.getCategory(), evt.getId(), evt.getMessage(), evt.getTimestamp(), evt.getLevel());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.diag.event.IDiagEvent#getCategory()
     */
    @Override
    public String getCategory() {
        return category;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.diag.event.IDiagEvent#getId()
     */
    @Override
    public String getId() {
        return id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.diag.event.IDiagEvent#getMessage()
     */
    @Override
    public String getMessage() {
        return message;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.diag.event.IDiagEvent#getTimestamp()
     */
    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.diag.event.IDiagEvent#getLevel()
     */
    @Override
    public LogLevel getLevel() {
        return level;
    }
}
