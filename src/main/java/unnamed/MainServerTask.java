package unnamed;

import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task that tests the main server connection.
 */
public abstract class MainServerTask extends ExclusiveTask {

    /** The logger to use. */
    private static final Logger LOG = Logger.getLogger(MainServerTask.class.getName());

    /** The executor for the connections. */
    private final Executor executor;
    private final String host;
    private final String url;
    private final String path;
    private final String user;
    private final String password;
    private final int protocol;
    private final long timeoutMillis;

    /** The default notification listener. */
    private final OutputListener connectionListener;

    /**
     * Creates a new task.
     *
     * @param executor the thread pool.
     * @param protocol the protocol to test.
     * @param timeoutMillis the connection timeout in milliseconds.
     */
    public MainServerTask(Executor executor, String host , String urlPort, String path, String userName, String userPassword, int protocol, long timeoutMillis) {
        this.executor = executor;
        this.host = host;
        this.url = urlPort;
        this.path = path;
        this.user = userName;
        this.password = userPassword;

        this.protocol = protocol;
        this.timeoutMillis = timeoutMillis;

        // Wakes the thread blocked in awaitFinish as soon as packets arrive.
        this.connectionListener = new OutputListener() {

            @Override
            public void onPacketsReady(PacketQueue pq) {
                notifyWaiters();
            }
        };
    }


    @Override
    protected final void execute() {
        try {
            // One queue is shared by every connection attempt of this run.
            PacketQueue queue = new PacketQueue();
            // Read once, so a changed retry count applies only on the next execute.
            final int retry = AppContext.getInstance().getConfig().getGroupSettings().getQuota();
            while (isRunning()) {
                // 30000 ms, or 30 seconds, used both as the wait for a result and as the pause
                // between attempts.
                final long interval = 30000;

                    System.out.println("Test the main server: protocol=" + protocol + " url='" + url + "'");
                    ServerConnection polling = new ServerConnection(queue, executor, host, url, path, user, password);
                    if (polling.start(connectionListener, protocol, timeoutMillis, retry)) {
                    	// A stopped connection is started again on the next iteration.
                        try {
                            // A false result ends the task without calling isActive.
                            boolean result = awaitFinish(interval);
							if (!result) {
								return;
							} else if (!polling.isStopped()) {
								isActive();
								return;
							}

                        }finally {
                        	// Always disconnects, on success too; the connection exists only for
                        	// this test.
                        	polling.disconnect();
                        }
                    }
                    // Also reached when start fails, so attempts are always spaced by the
                    // interval.
                    awaitFinish(interval);
            }
        } catch (Exception e) {
            // Any exception ends the retry loop for good.
            LOG.log(Level.SEVERE, "Exception starting the main server.", e);
        }
    }

    protected abstract void isActive();
}
