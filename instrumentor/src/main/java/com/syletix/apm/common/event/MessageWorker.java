package com.syletix.apm.common.event;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Kind of abstract implementation providing standard tooling to work off a consumer queue.
 */
public class MessageWorker implements IMessageDeliverer, Runnable {

    private static final String LOG_TAG = "caa-c" + MessageWorker.class.getSimpleName();

    protected static final ILogger logger = ControllerRegistry.getController().getLogger();

    /**
     * Created lazily by ensureQueue and set to null when run() ends; a later deliver creates a
     * fresh queue.
     */
    private LinkedBlockingQueue<IMessage> queue; // Holding the messages until consumed
    protected long typeMask; // Enabling multiple message types currently
    /**
     * Cleared by shutdown() or when a shutdown message is taken; run() checks it only between
     * batches.
     */
    private boolean running = true;
    private String name;

    /**
     * Default ctor determining the message types this class will support.
     * 
     * @param messageTypeMask
     *            message types this worker can process
     */
    public MessageWorker(long messageTypeMask) {
        // A mask of 0 accepts every message type.
        setTypeMask(messageTypeMask);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.event.IMessageDeliverer#deliver(com.syletix.apm.common.event.IMessage)
     */
    @Override
    public synchronized void deliver(IMessage msg) {

        ensureQueue();

        /*
         * Only consider non-null messages having payload and being of the interesting type
         */
        if (accepts(msg)) {
            /*
             * Add this message to the queue for further processing
             */
            queue.offer(msg);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.event.IMessageDeliverer#accepts(com.syletix.apm.common.event.IMessage)
     */
    @Override
    public boolean accepts(IMessage msg) {

        if (msg == null) {
            return false;
        }

        if (msg.isShutdown()) {
            return true;
        }

        if (typeMask != 0) {
            // mask alignment to consume messages
            if ((typeMask & msg.getType()) <= 0) {
                return false;
            }
        }

        // we must have a payload to process it
        return (msg.getPayload() != null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.event.IMessageDeliverer#getTypeMask()
     */
    @Override
    public long getTypeMask() {
        return typeMask;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.event.IMessageDeliverer#setTypeMask(long)
     */
    @Override
    public void setTypeMask(long mask) {
        this.typeMask = mask;
        // addTypeMask does not update the name, so it always shows the mask passed here.
        this.name = LOG_TAG + "-type-" + mask;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syletix.apm.common.event.IMessageDeliverer#addTypeMask(long)
     */
    @Override
    public void addTypeMask(long mask) {
        // Bits can only be added here; setTypeMask is the only way to remove them.
        this.typeMask |= mask;
    }

    /*********************************************************************************************************************
     * Consumer side processing below
     **********************************************************************************************************************
     */

    /**
     * Starts consuming the queue.
     */
    @Override
    public void run() {

        /*
         * Make sure we have a working queue
         */
        ensureQueue();

        logger.logInfo(LOG_TAG, "Ready ...");

        // Both flags are checked only after a batch ends, because take() blocks until a message
        // arrives.
        while (MessageRouter.isRunning() && running) {
            try {
                IMessage msg = queue.take(); // waiting on an entry
                // After the first message, keep draining until the queue stays empty for 50 ms,
                // then go back to the outer checks.
                while (msg != null) {
                    if (msg.isShutdown()) {
                        // check whether we are stopping
                        this.running = false;
                        // Messages still queued behind the shutdown message are discarded by the
                        // cleanup below.
                        break;
                    }
                    consume(msg);
                    // Retrieve and remove the head of this queue, waiting up to 50ms for an element to become available.
                    msg = queue.poll(50, TimeUnit.MILLISECONDS);
                }
            }
            catch (InterruptedException e) {
                // An interrupt does not stop the worker; the loop goes on while both flags stay
                // true.
                logger.logError(LOG_TAG, "Interrupted ...", e);
            }
        }

        // Clean up, under the lock that deliver and ensureQueue hold
        synchronized (this) {
            queue.clear();
            queue = null;
        }
    }

    /**
     * Request to stop processing messages in this thread.
     */
    @Override
    public void shutdown() {
        if (logger.logDebug()) {
            logger.logDebug(LOG_TAG, "Queuing shutdown message ...");
        }
        // The flag is cleared before queuing, and the shutdown message wakes a thread blocked in
        // take().
        this.running = false;
        deliver(new EventMessage(true));
    }

    /**
     * Actual consumer method to be overridden by more specific implementations.
     * 
     * @param msg
     *            to be consumed
     */
    protected void consume(IMessage msg) {
        /*
         * Double-check that we still accept this message
         */
        if (accepts(msg)) {
            // accepts() guarantees a non-null payload here; shutdown messages never get this far,
            // because run() leaves its loop first.
            logger.logInfo(LOG_TAG, String.format("%s consuming message '%s'", name, msg.getPayload().toString()));
        }
    }

    /*
     * Ensures at least an existing blocking queue.
     */
    protected synchronized void ensureQueue() {
        if (queue == null) {
            queue = new LinkedBlockingQueue<IMessage>();
        }
    }
}
