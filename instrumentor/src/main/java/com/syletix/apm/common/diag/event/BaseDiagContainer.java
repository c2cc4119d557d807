/*
 * Keeps diagnostic events in memory in insertion order and answers lookups by id, level and
 * category through linear scans of one list. Each query builds and returns a new list, so callers
 * can change a result without touching the stored events.
 */
package com.syletix.apm.common.diag.event;

import com.syletix.apm.common.diag.logging.LogLevel;

import java.io.File;
import java.util.ArrayList;

/**
 * Diagnostic event container
 */
public class BaseDiagContainer implements IDiagContainer {

    /**
     * Holds events in insertion order with duplicates kept; clearContainer swaps in a new list
     * rather than emptying this one.
     */
    private ArrayList<DiagEvent> events;
    private String containerName;

    public BaseDiagContainer() {
        this(BaseDiagContainer.class.getSimpleName());
    }

    public BaseDiagContainer(String name) {
        this.containerName = name;
        this.events = new ArrayList<DiagEvent>();
    }

    @Override
    public void addEvent(DiagEvent event) {
        events.add(event);
    }

    @Override
    public DiagEvent getEvent(String id) {
        // Returns the first event added with this id, so a later event with the same id is never
        // found here; null when none matches.
        for (DiagEvent event : events) {
            if (event.getId().equals(id)) {
                return event;
            }
        }
        return null;
    }

    @Override
    public ArrayList<DiagEvent> getAllByLevel(LogLevel level) {
        ArrayList<DiagEvent> eventCollection = new ArrayList<DiagEvent>();
        for (DiagEvent event : events) {
            // compareTo is zero only for the same enum constant, so asking for WARN returns WARN
            // events only, not ERROR ones.
            if (event.getLevel().compareTo(level) == 0) {
                eventCollection.add(event);
            }
        }
        return eventCollection;
    }

    @Override
    public void dumpToFile(File outpath) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.diag.event.IDiagContainer#getAllByCategory(java.lang.String)
     */
    @Override
    public ArrayList<DiagEvent> getAllByCategory(String category) {
        ArrayList<DiagEvent> eventCollection = new ArrayList<DiagEvent>();
        for (DiagEvent event : events) {
            if (event.getCategory().equals(category)) {
                eventCollection.add(event);
            }
        }
        return eventCollection;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.diag.event.IDiagContainer#clearContainer()
     */
    @Override
    public void clearContainer() {
        this.events = new ArrayList<DiagEvent>();
    }
}
