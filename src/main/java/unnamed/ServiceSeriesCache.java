/*
 * Hands each cache operation to the ServerFactory singleton. Every series or range request is
 * followed by close() and then suspend() on the same instance. Cancelling and closing both call
 * onStatus(reqId, true), and closeRequest skips suspend().
 */
package unnamed;

/**
 * Routes requests through the ServerFactory singleton, naming the symbol as instrument|provider.
 */
public class ServiceSeriesCache extends HistoricalSeriesCache
{
    @Override
    protected int sendRequest(final int requestId, final String instrument, final String provider, final int scale) {
        // The series request passes 1 as the third argument and the earlier id last.
        final int reqId = ServerFactory.getInstance().sendSeriesRequest(String.valueOf(instrument) + "|" + provider, scale, 1, requestId);
        ServerFactory.getInstance().close();
        ServerFactory.getInstance().suspend();
        return reqId;
    }

    @Override
    protected void cancelRequest(final int reqId) {
        ServerFactory.getInstance().onStatus(reqId, true);
        ServerFactory.getInstance().close();
        ServerFactory.getInstance().suspend();
    }

    @Override
    protected void closeRequest(final int reqId) {
        ServerFactory.getInstance().onStatus(reqId, true);
        ServerFactory.getInstance().close();
    }

    @Override
    protected int sendRangeRequest(final String instrument, final String provider, final int scale, final int limit, final int start, final int end) {
        final String symbol = String.valueOf(instrument) + "|" + provider;
        final int reqId = ServerFactory.getInstance().sendRangeRequest(symbol, scale, limit, start, end);
        ServerFactory.getInstance().close();
        ServerFactory.getInstance().suspend();
        return reqId;
    }

    @Override
    public boolean isConnected() {
        // Connection is reported from hasFreshData().
        return ServerFactory.getInstance().hasFreshData();
    }
}
