package unnamed;

/**
 * Routes requests through the RequestQueue singleton, naming the symbol as instrument|provider.
 */
public class ServiceSeriesCache extends HistoricalSeriesCache
{
    @Override
    protected int sendRequest(final int requestId, final String instrument, final String provider, final int scale) {
        // The previous request id, or -1 when there is none, goes in as the last argument.
        final int reqId = RequestQueue.getInstance().requestHistory(String.valueOf(instrument) + "|" + provider, scale, 1, requestId);
        // Each send flushes the queue and wakes the worker. closeRequest only flushes.
        RequestQueue.getInstance().flush();
        RequestQueue.getInstance().notifyWorker();
        return reqId;
    }

    @Override
    protected void cancelRequest(final int reqId) {
        RequestQueue.getInstance().cancelRequest(reqId, true);
        RequestQueue.getInstance().flush();
        RequestQueue.getInstance().notifyWorker();
    }

    @Override
    protected void closeRequest(final int reqId) {
        RequestQueue.getInstance().cancelRequest(reqId, true);
        RequestQueue.getInstance().flush();
    }

    @Override
    protected int sendRangeRequest(final String instrument, final String provider, final int scale, final int limit, final int start, final int end) {
        final String symbol = String.valueOf(instrument) + "|" + provider;
        final int reqId = RequestQueue.getInstance().requestHistoryRange(symbol, scale, limit, start, end);
        RequestQueue.getInstance().flush();
        RequestQueue.getInstance().notifyWorker();
        return reqId;
    }

    @Override
    public boolean isConnected() {
        return RequestQueue.getInstance().isConnected();
    }
}
