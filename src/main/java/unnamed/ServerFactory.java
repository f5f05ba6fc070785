package unnamed;

import java.util.concurrent.Executor;

/**
 * Singleton loader that builds AlertPushHandler items; the private constructor keeps INSTANCE the
 * only object.
 */
public class ServerFactory extends FeedLoader<AlertPushHandler> {

    private static final ServerFactory INSTANCE = new ServerFactory();

    /**
     * Returns the singleton instance of {@code ServerFactory}.
     *
     * @return the instance.
     */
    @Deprecated
    public static ServerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Hide constructor to control instance count.
     */
    private ServerFactory() {
        // no instantiation
    }


    @Override
    protected AlertPushHandler createItem(PacketQueue requestfeed, Executor executor, String host, String url, String path, String user, String password) {
        // Passes this factory into every handler it creates.
        return new AlertPushHandler(request, requestfeed, executor, this, host, url, path, user, password);
    }
}
