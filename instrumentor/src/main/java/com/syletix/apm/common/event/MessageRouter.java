package com.syletix.apm.common.event;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.util.Utility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * General purpose message broker feeding all messages to registered consumers. This class needs to be a singleton.
 */
public class MessageRouter {

    /**
     * Shortcut to check whether the router is still running.
     * 
     * @return true until a shutdown message has been handled
     */
    public static boolean isRunning() {
        // Static, so it is shared by every caller; it stays false once a shutdown message has been
        // handled.
        return running;
    }

    private static final String logTag = "caa-c" + MessageRouter.class.getSimpleName();

    private static final String CONFIG_FILE = "event.properties";

    private static final ILogger logger = ControllerRegistry.getController().getLogger();

    /**
     * Static fields initialize in textual order, and construction logs and starts the consumer
     * thread, so this must stay below logger.
     */
    private static MessageRouter instance = new MessageRouter();

    private static volatile boolean running = true;

    /**
     * Set to null by cleanup, so callers read each field once into a local and skip a null one.
     */
    private volatile List<IMessageDeliverer> deliverers;

    private volatile LinkedBlockingQueue<IMessage> messageQueue;

    private ExecutorService executor;

    /**
     * Singleton
     */
    private MessageRouter() {
        initialize();
    }

    /**
     * @return the singleton instance
     */
    public static MessageRouter getInstance() {
        return instance;
    }

    /**
     * Signal the executor that we need to stop asynchronous processing.
     */
    public void requestShutdown() {
        if (logger.logDebug()) {
            logger.logDebug(logTag, "Queuing shutdown message ...");
        }
        /*
         * Enqueue a shutdown message.
         */
        enqueue(new EventMessage(true));
    }

    /**
     * Adds a deliverer to the list.
     * 
     * @param deliverer
     *            to be added
     */
    public void addDeliverer(IMessageDeliverer deliverer) {
        List<IMessageDeliverer> list = deliverers;
        if (deliverer != null && list != null) {
            // routeMessage and cleanup hold the same lock, so adds and removes wait for a
            // routing pass to finish.
            synchronized (list) {
                list.add(deliverer);
            }
        }
    }

    /**
     * Removes a deliverer from the list.
     * 
     * @param deliverer
     *            to be removed
     */
    public void removeDeliverer(IMessageDeliverer deliverer) {
        List<IMessageDeliverer> list = deliverers;
        if (deliverer != null && list != null) {
            synchronized (list) {
                list.remove(deliverer);
            }
        }
    }

    /**
     * Enqueues messages to be distributed.
     * 
     * @param message
     *            to be routed
     */
    public void enqueue(IMessage message) {
        LinkedBlockingQueue<IMessage> queue = messageQueue;
        if (message != null && queue != null) {
            // offer() does not block; with a fixed capacity a full queue drops the message without
            // notice, as does a router that has been cleaned up.
            queue.offer(message);
        }
    }

    /**
     * Performs internal initialization like starting the consumer thread.
     */
    private void initialize() {

        // A capacity of 0 means an unbounded queue.
        int capacity = 0;
        int poolSize = 5;

        // The resource name is relative, so event.properties is looked up in this class's package.
        InputStream is = MessageRouter.class.getResourceAsStream(CONFIG_FILE);
        if (is != null) {
            Properties props = Utility.loadResource(is);
            if (props != null) {
                capacity = Utility.fetchPosIntValue(props, "messagerouter.fixedqueue.size", capacity);
                poolSize = Utility.fetchPosIntValue(props, "messagerouter.threadpool.size", poolSize);
            }
        }
        else {
            // Without the file the defaults stay: an unbounded queue and 5 pool threads.
            logger.logError(logTag, "Failed to load the event compoment configuration");
        }
        
        // Create a queue to hold incoming messages that need to be dispatched
        if (capacity > 0){
            messageQueue = new LinkedBlockingQueue<IMessage>(capacity); // capacity taken from properties
        }
        else{
            messageQueue = new LinkedBlockingQueue<IMessage>(); // unlimited
        }

        // Pool of threads (5 by default) executing message-routing activities
        executor = Executors.newFixedThreadPool(poolSize);

        // List of available delivery workers i.e. consumers of messages
        deliverers = new ArrayList<IMessageDeliverer>();

        // Autonomous consumer thread
        startConsumerThread();
    }

    private void startConsumerThread() {
        Thread consumerThread = new Thread() {

            @Override
            public void run() {
                logger.logInfo(logTag, "Ready ...");

                boolean keepRunning = true;
                try {
                    // Only a shutdown message ends this loop; an interrupt is logged and waiting
                    // resumes.
                    while (keepRunning) {
                        try {
                            IMessage message = messageQueue.take(); // waits until the next item can be taken off the queue
                            keepRunning = handleMessage(message);
                        }
                        catch (InterruptedException e) {
                            logger.logError(logTag, "Interrupted ...", e);
                        }
                    }
                }
                finally {
                    // Runs however the loop ends, including a runtime exception thrown from
                    // handleMessage.
                    cleanup();
                }
            }
        };
        // The thread is named after this class; its daemon status comes from the thread that first
        // loads the class.
        consumerThread.setName(this.getClass().getSimpleName());
        consumerThread.start();
    }

    protected boolean handleMessage(IMessage message) {
        boolean proceed = true;
        // enqueue never queues null, but this method is protected and may be called directly.
        if (message == null) {
            // Nothing to route
            return proceed;
        }
        else if (message.isShutdown()) {
            logger.logInfo(logTag, "Sending listeners shutdown message ...");
            // Set the class-local static variable to false i.e. no dispatching consumers for new messages
            running = false;
            proceed = false;
            // Leave the loop and wait for asynchronous delivery being finished
        }
        else {
            if (logger.logDebug()) {
                logger.logDebug(logTag, "Dispatching message '" + message.getPayload() + "'");
            }
        }

        /*
         * make sure we call this method as well, since we need to dispatch a shutdown too.
         */
        routeMessage(message);

        return proceed;
    }

    // Entire message routing logic to be concentrated into a single method
    private void routeMessage(IMessage message) {
        synchronized (deliverers) {
            for (IMessageDeliverer d : deliverers) {
                try {
                    // Using the thread pool for asynchronous message delivery
                    executor.execute(new DeliveryTask(d, message));
                }
                catch (Exception e) {
                    if (logger.logDebug()) {
                        logger.logDebug(logTag, "Failed to route a message", e);
                    }
                }
            }
        }
    }

    // Clean up all acquired resources
    private void cleanup() {
        logger.logInfo(logTag, "Cleaning up ...");
        // After cleanup getInstance() returns null, and the router cannot be started again.
        instance = null;
        // Delivery tasks already submitted, including the shutdown message, still run; new ones
        // are refused.
        executor.shutdown();
        executor = null;
        messageQueue.clear();
        messageQueue = null;
        synchronized (deliverers) {
            deliverers.clear();
            deliverers = null;
        }
    }

    // Inner class helping out processing delivering to asynchronous consumers
    private class DeliveryTask implements Runnable {

        IMessageDeliverer deliverer;

        private IMessage message;

        private DeliveryTask(IMessageDeliverer deliverer, IMessage message) {
            this.deliverer = deliverer;
            this.message = message;
        }

        @Override
        public void run() {
            deliverer.deliver(message);
        }
    }
}
