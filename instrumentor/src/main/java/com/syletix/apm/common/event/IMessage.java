package com.syletix.apm.common.event;

/**
 * This allows us to create different message types
 */
public interface IMessage {

    /**
     * Returns the message type (or some other trigger).
     * 
     * @return type of message
     */
    public abstract long getType();

    /**
     * Sets the message type (or some other trigger).
     * 
     * @param type
     *            of this message
     */
    public abstract void setType(long type);

    /**
     * Object-generic payload holder
     * 
     * @return object
     */
    public abstract Object getPayload();

    /**
     * Sets the object-generic payload
     * 
     * @param payload
     *            to be carried
     */
    public abstract void setPayload(Object payload);

    /**
     * Analyzing message contents whether to use them signaling a graceful shutdown of the consumer thread.
     * 
     * @return true in case we need to stop the processing queue
     */
    public abstract boolean isShutdown();

}
