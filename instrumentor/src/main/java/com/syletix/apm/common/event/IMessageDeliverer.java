package com.syletix.apm.common.event;

/**
 * Standard messaging interface
 */
public interface IMessageDeliverer {

    /**
     * Deliver a message to a subscribing consumer for further processing.
     * 
     * @param msg
     *            to be delivered
     */
    public void deliver(IMessage msg);

    /**
     * Check whether this implementation is handling the following message type.
     * 
     * @param msg
     *            to be checked
     * @return true if we are fine with it
     */
    public boolean accepts(IMessage msg);

    /**
     * Access the message type mask.
     * 
     * @return the supported message types
     */
    public long getTypeMask();

    /**
     * Modifies the message type mask to the specified type.
     * 
     * @param mask
     *            of the message type to route
     */
    public void setTypeMask(long mask);

    /**
     * Adds the supplied type to the supported message mask
     * 
     * @param mask
     *            of the message type to route
     */
    public void addTypeMask(long mask);

    /**
     * Request to stop the processing queue
     */
    public void shutdown();
}
