package com.syletix.apm.common.event;

/**
 * Basic message carrying a type and a generic payload.
 */
public class EventMessage implements IMessage {

    /**
     * MessageWorker treats the type as a bit mask.
     */
    protected long type;

    protected Object payload;

    /**
     * Only the package-private constructor sets this, so shutdown messages can only be created
     * inside this package.
     */
    private boolean shutdown = false;

    /**
     * Special method to allowing to queue shutdown requests.
     * 
     * @param shutdown
     */
    EventMessage(boolean shutdown) {
        // A shutdown message has type 0 and no payload; MessageWorker.accepts lets shutdown
        // messages through before checking either.
        this(0, null);
        this.shutdown = shutdown;
    }

    /**
     * Default ctor containing an empty payload.
     */
    public EventMessage() {
        // With no payload this message is rejected by MessageWorker.accepts until setPayload is
        // called.
        this(0, null);
    }

    /**
     * Instantiate a single message.
     * 
     * @param type
     *            of message
     * @param payload
     *            or content or body
     */
    public EventMessage(long type, Object payload) {
        setType(type);
        setPayload(payload);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.event.IMessage#getType()
     */
    @Override
    public long getType() {
        return type;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.event.IMessage#setType(long)
     */
    @Override
    public void setType(long type) {
        this.type = type;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.event.IMessage#getPayload()
     */
    @Override
    public Object getPayload() {
        return payload;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.event.IMessage#setPayload(java.lang.Object)
     */
    @Override
    public void setPayload(Object payload) {
        this.payload = payload;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.event.IMessage#isShutdown()
     */
    @Override
    public boolean isShutdown() {
        return shutdown;
    }
}
