package unnamed;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task that starts a server item and reports the result.
 */
public abstract class StartServerTask<ItemType extends AlertPushHandler> extends ExclusiveTask {

    private static final Logger LOG = Logger.getLogger(StartServerTask.class.getName());

    private final ItemType item;
    private final OutputListener callback;
    private final int attempts;
    private final long timeoutMillis;
    private final int port;

    /**
     * Creates a new task.
     *
     * @param item the item to start.
     * @param listener the callback.
     * @param retryCount the number of attempts.
     * @param retryInterval the time to wait for an attempt in milliseconds.
     * @param port the port.
     */
    public StartServerTask(ItemType item, OutputListener listener, int retryCount, long retryInterval, int port) {
        this.item = item;
        this.callback = listener;
        this.attempts = retryCount;
        // The retry interval is kept as timeoutMillis and passed to start after the attempt count.
        this.timeoutMillis = retryInterval;
        this.port = port;
    }

    /**
     * onStartResult runs in the finally block, so it is reported once per run even when start
     * throws. Any Exception is logged and reported as false.
     */
    @Override
    protected final void execute() {
        boolean result = false;
        try {
            result = item.start(callback, attempts, timeoutMillis, port);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Exception starting the server.", e);
            result = false;
        } finally {
            onStartResult(item, result);
        }
    }

    /**
     * @param server the item that attempted to start.
     * @param result the start result.
     */
    protected abstract void onStartResult(ItemType server, boolean result);
}
