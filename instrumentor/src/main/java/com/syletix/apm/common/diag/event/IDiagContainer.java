package com.syletix.apm.common.diag.event;

import com.syletix.apm.common.diag.logging.LogLevel;

import java.io.File;
import java.util.ArrayList;

/**
 * Interface definition for an event container
 */
public interface IDiagContainer {

    /**
     * Adds an event to the container
     * 
     * @param event
     *            - data event to add to the collection
     */
    public void addEvent(DiagEvent event);

    /**
     * Gets an event of the specified id.
     * 
     * @param id
     * @return
     */
    public DiagEvent getEvent(String id);

    /**
     * Returns a collection of events matching a specified log level.
     * 
     * @param level
     * @return a list of events matching the specified level.
     */
    public ArrayList<DiagEvent> getAllByLevel(LogLevel level);

    /**
     * Returns a collection of events matching a specific category.
     * 
     * @param category
     * @return a list of events matching the specific category.
     */
    public ArrayList<DiagEvent> getAllByCategory(String category);

    /**
     * Dumps the contents of the collection to a file.
     * 
     * @param outpath
     */
    public void dumpToFile(File outpath);

    /**
     * Clears the internal event container
     */
    public void clearContainer();
}
