package unnamed;

import java.util.concurrent.Executor;

/**
 * Singleton loader whose items are always DefaultRequest objects built by createHttpServer.
 */
public class AlternateServerFactory extends FeedLoader {

    @Override
    protected AlertPushHandler createItem(PacketQueue request, Executor executor, String host, String url, String path, String user, String password) {
        // A DefaultRequest is returned as an AlertPushHandler here, so it has to stay assignable
        // to that type.
        return createHttpServer(request, executor, host, url, path, user, password);
    }

    private static final AlternateServerFactory INSTANCE = new AlternateServerFactory();

    /**
     * Returns the singleton instance of {@code AlternateServerFactory}.
     * @return the instance.
     */
    public static AlternateServerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Hide constructor to control instance count.
     */
    private AlternateServerFactory() {}

    /**
     * Factory method to create {@code DefaultRequest}s.
     * @param requestfeed the request feed.
     * @param executor the thread pool.
     * @param path the service path.
     * @return the created item.
     */
    protected DefaultRequest createHttpServer(PacketQueue requestfeed, Executor executor,
                                              String host, String urlPort, String path, String userName, String userPassword) {
        // Each request receives this factory as its owner.
        return new DefaultRequest(request, requestfeed, executor, this, host, urlPort, path, userName, userPassword);
    }
}
