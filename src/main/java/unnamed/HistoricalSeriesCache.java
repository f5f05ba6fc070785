/*
 * Shares historical price series between chart targets, keyed by instrument and time scale, and
 * tracks each series by the id of the request that loaded it. requestSeries reuses a live series
 * or sends a request whose id goes into pendingIds. onHistoryRecord buffers bars until the series
 * is synchronized. onHistoryEnd moves the id to activeIds, applies data and may have
 * loadMoreHistory request further ranges, whose ids map back to the series in requestSeriesIds.
 * Targets registered per id receive addMarker for bars and failures and addOverlay for finished
 * loads, outside the instance lock that guards the maps.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.achartengine.model.HistoricalChartSeries;

public abstract class HistoricalSeriesCache
{
    private static final String TAG = "xx";
    /**
     * Series keyed by the id of the request that created it.
     */
    private Map<Integer, HistoricalChartSeries> seriesById;
    /**
     * Maps "instrument|scale" to a request id, so a repeated request finds its series.
     */
    private Map<String, Integer> requestIdByKey;
    /**
     * For each request id, the getPrevious() values of bars received before its series was
     * synchronized.
     */
    private Map<Integer, ArrayList<Bar>> pendingRecords;
    private Map<Integer, Set<ChartRenderTarget>> listenersById;
    /**
     * Ids whose first history load has ended.
     */
    private Set<Integer> activeIds;
    /**
     * Ids that were sent but whose first history load has not ended.
     */
    private Set<Integer> pendingIds;
    /**
     * Maps a range-request id to the id of the series it extends. onHistoryEnd also maps a
     * finished initial request to itself.
     */
    private Map<Integer, Integer> requestSeriesIds;

    public HistoricalSeriesCache()
    {
        this.seriesById = new HashMap();
        this.requestIdByKey = new HashMap();
        this.activeIds = new HashSet(100);
        this.pendingIds = new HashSet(100);
        this.requestSeriesIds = new HashMap(20);
        this.pendingRecords = new HashMap();
        this.listenersById = new HashMap(20);
    }

    /**
     * Example: instrument "ABC" at scale 60 uses the key "ABC|60". A live entry under that key
     * only gains the target. A released entry keeps its series object, which is requested again
     * with the old id passed to sendRequest. An unknown key starts a new empty series with -1.
     */
    public synchronized HistoricalChartSeries requestSeries(final String instrument, final String provider, final int scale, final ChartRenderTarget target) {
        final String key = String.valueOf(instrument) + '|' + scale;
        HistoricalChartSeries series;
        int seriesId;
        if (this.requestIdByKey.containsKey(key)) {
            seriesId = this.requestIdByKey.get(key);
            series = this.seriesById.get(seriesId);
            if (this.activeIds.contains(seriesId) || this.pendingIds.contains(seriesId)) {
                this.addListener(seriesId, target);
                return series;
            }
        }
        else {
            series = new HistoricalChartSeries(0);
            seriesId = -1;
        }
        series.timeScale = scale;
        series.symbol = instrument;
        series.provider = provider;
        final int requestId = this.sendRequest(seriesId, instrument, provider, scale);
        // Drops range-request entries that point at the returned id, so no earlier range response
        // is routed into this series.
        this.removeRequestMapping(requestId);
        // A request id of -1 means nothing was sent. The series is still stored under -1, but is
        // not keyed and never becomes pending.
        if (requestId != -1) {
            this.pendingIds.add(requestId);
            series.setSynchronized(false);
        }
        else {
            series.setSynchronized(true);
            series.setNoDataAvailable(true);
        }
        series.reqId = requestId;
        this.seriesById.put(requestId, series);
        if (requestId != -1) {
            this.requestIdByKey.put(key, requestId);
        }
        this.addListener(requestId, target);
        // Once more than 15 series are stored, the maps are pruned to active and pending ids.
        if (this.seriesById.size() > 15) {
            this.rebuildIndexes();
        }
        return series;
    }

    /**
     * Iterates over a copy of the keys because entries are removed during the loop; removing while
     * iterating the key set itself would throw ConcurrentModificationException.
     */
    private void removeRequestMapping(final int requestId) {
        final Object[] array = this.requestSeriesIds.keySet().toArray();
        for (int i = array.length - 1; i >= 0; --i) {
            final Integer key;
            if (this.requestSeriesIds.get(key = (Integer)array[i]) == requestId) {
                this.requestSeriesIds.remove(key);
            }
        }
    }

    // Returns true when a further range request was sent for the series.
    private synchronized boolean loadMoreHistory(final int requestId, final int windowSeconds) {
        // Only one range request per series is outstanding at a time.
        if (this.requestSeriesIds.containsValue(requestId)) {
            return false;
        }
        final HistoricalChartSeries series = this.seriesById.get(requestId);
        final int count = series.getSize();
        int wantedCount = 0;
        // The target that wants the most points sets the goal.
        for (final ChartRenderTarget target : this.listenersById.get(requestId)) {
            wantedCount = Math.max(wantedCount, target.getWantedPointCount());
        }
        // windowSeconds -1 extends the series backwards. Extension stops once there are as many
        // points as the target that wants the most.
        if (windowSeconds == -1 && count >= wantedCount) {
            return false;
        }
        // Clamped to 200..1000: 480 gives 480, 1500 gives 1000, 100 gives 200.
        int n = Math.min(1000, Math.max(200, wantedCount));
        int endSeconds = 0;
        int startSeconds;
        if (count > 0) {
            if (windowSeconds == -1) {
                // Going backward stops at 1000 points. Otherwise it asks for the points still
                // wanted, at least 200, plus one, ending at the first point's time in seconds.
                // Example: wanting 480 with 300 held gives max(180, 200) + 1 = 201.
                if (count >= 1000) {
                    return false;
                }
                n = Math.max(n - count, 200) + 1;
                endSeconds = (int)(series.getX(0) / 1000.0);
                startSeconds = 0;
            }
            else {
                // Going forward requests from the last point's second to windowSeconds with a
                // 1000-point limit. If the last point already sits at windowSeconds, there is
                // nothing newer to fetch.
                startSeconds = (int)(series.getX(count - 1) / 1000.0);
                if (windowSeconds == startSeconds) {
                    return false;
                }
                n = 1000;
                endSeconds = windowSeconds;
            }
        }
        else {
            // An empty series requests everything from 0 up to windowSeconds.
            startSeconds = 0;
            endSeconds = windowSeconds;
        }
        final int reqId2 = this.sendRangeRequest(series.symbol, series.provider, series.timeScale, n, startSeconds, endSeconds);
        // This mapping lets onHistoryEnd route the range response to the series, and blocks
        // another range request until it ends.
        this.requestSeriesIds.put(reqId2, requestId);
        return true;
    }

    /**
     * Keeps the series alive while any target listens. Otherwise the id leaves the active or
     * pending set and cancelRequest is called; an id in neither set is not cancelled. The series
     * stays in seriesById until rebuildIndexes prunes it, so requestSeries can still reuse it.
     */
    public synchronized void releaseSeries(final int requestId) {
        final Set<ChartRenderTarget> listenerSet = this.listenersById.get(requestId);
        if (listenerSet != null && listenerSet.size() > 0) {
            return;
        }
        if (this.activeIds.remove(requestId) || this.pendingIds.remove(requestId)) {
            this.cancelRequest(requestId);
        }
    }

    /**
     * Asks for older history. loadMoreHistory declines when the series has enough points or a
     * range request is outstanding.
     */
    public void refreshSeries(final int requestId) {
        this.loadMoreHistory(requestId, -1);
    }

    /**
     * The set is created even for a null target, so later loops over this id's listeners find one.
     */
    public synchronized void addListener(final int reqId, final ChartRenderTarget target) {
        if (!this.listenersById.containsKey(reqId)) {
            this.listenersById.put(reqId, new HashSet<ChartRenderTarget>());
        }
        if (target == null) {
            return;
        }
        this.listenersById.get(reqId).add(target);
    }

    public synchronized void addListeners(final int reqId, final Set<ChartRenderTarget> listeners) {
        if (!this.listenersById.containsKey(reqId)) {
            this.listenersById.put(reqId, new HashSet<ChartRenderTarget>());
        }
        this.listenersById.get(reqId).addAll(listeners);
    }

    public synchronized void removeListener(final int reqId, final ChartRenderTarget target) {
        if (this.listenersById.containsKey(reqId)) {
            this.listenersById.get(reqId).remove(target);
        }
    }

    public synchronized void removeListeners(final int reqId, final Set<ChartRenderTarget> listeners) {
        if (this.listenersById.containsKey(reqId)) {
            this.listenersById.get(reqId).removeAll(listeners);
        }
    }

    public void onHistoryRecord(final Bar bar) {
        // The request id is read from bar.getOpen().
        final int requestId = bar.getOpen();
        final HistoricalChartSeries series;
        final Set<ChartRenderTarget> listeners;
        final ArrayList<Bar> buffered;
        // The maps are read and changed under the lock. As in onHistoryEnd, the series update and
        // the listener callbacks run outside it: a listener takes the draw lock, whose holder may
        // be waiting for this one.
        synchronized (this) {
            series = this.seriesById.get(requestId);
            if (series == null || !series.isSynchronized()) {
                // Buffer records until the series has been synchronized.
                ArrayList<Bar> list = this.pendingRecords.get(requestId);
                if (list == null) {
                    list = new ArrayList<Bar>();
                    this.pendingRecords.put(requestId, list);
                }
                // The buffer stores bar.getPrevious(), not the bar itself.
                list.add(bar.getPrevious());
                return;
            }
            listeners = this.listenersById.get(requestId);
            // The buffer is discarded on replay, so each buffer is replayed once.
            buffered = this.pendingRecords.remove(requestId);
        }
        if (buffered != null) {
            for (final Bar prevRec : buffered) {
                if (prevRec != null) {
                    // Replay skips null entries and entries whose isBullish() is false.
                    if (!prevRec.isBullish()) {
                        continue;
                    }
                    series.addBar(prevRec);
                    final Iterator<ChartRenderTarget> iterator2 = listeners.iterator();
                    while (iterator2.hasNext()) {
                        iterator2.next().addMarker(prevRec);
                    }
                }
            }
            // The series is marked synchronized here only when a buffer existed for this id.
            series.setSynchronized(true);
        }
        series.addBar(bar);
        final Iterator<ChartRenderTarget> iterator3 = listeners.iterator();
        while (iterator3.hasNext()) {
            iterator3.next().addMarker(bar);
        }
    }

    /**
     * A failed range request only notifies the series' targets with addMarker(null) and leaves the
     * series unchanged. A failed initial request also marks the series synchronized with no data.
     * Any other id is ignored.
     */
    public void onRequestFailed(final Integer requestId) {
        Set<ChartRenderTarget> listeners = null;
        // The listeners are called outside the lock, as in onHistoryRecord.
        synchronized (this) {
            final Integer seriesId = this.requestSeriesIds.remove(requestId);
            if (seriesId != null) {
                listeners = this.listenersById.get(seriesId);
            }
            else if (this.pendingIds.contains(requestId)) {
                this.pendingIds.remove(requestId);
                final HistoricalChartSeries series = this.seriesById.get(requestId);
                if (series != null) {
                    series.setNoDataAvailable(true);
                    series.setSynchronized(true);
                    listeners = this.listenersById.get(series.reqId);
                }
            }
        }
        if (listeners != null) {
            for (final ChartRenderTarget t : listeners) {
                t.addMarker(null);
            }
        }
    }

    public void onHistoryEnd(final SeriesSource data) {
        Integer mapped;
        synchronized (this) {
            // The request id comes from data.getCount().
            final int requestId = data.getCount();
            // An id that is neither pending nor active gets closeRequest, and its data is then
            // routed through requestSeriesIds below.
            if (!this.pendingIds.contains(requestId) && !this.activeIds.contains(requestId)) {
                this.closeRequest(requestId);
            }
            else {
                this.pendingIds.remove(requestId);
                this.activeIds.add(requestId);
                final HistoricalChartSeries series = this.seriesById.get(requestId);
                if (series != null) {
                    series.setNoDataAvailable(false);
                }
                // When a further range request went out, this response is not applied. Otherwise
                // the id is mapped to itself so the lookup below finds its own series.
                if (this.loadMoreHistory(requestId, data.getStart())) {
                    return;
                }
                this.requestSeriesIds.put(requestId, requestId);
            }
            // Removing the mapping both finds the target series and ends the outstanding range
            // request, which lets loadMoreHistory send the next one.
            mapped = this.requestSeriesIds.remove(requestId);
            if (mapped == null) {
                return;
            }
        }
        final HistoricalChartSeries series = this.seriesById.get(mapped);
        final boolean endOfLoad = series.updateFromSource(data);
        final Iterator<ChartRenderTarget> iterator = this.listenersById.get(series.reqId).iterator();
        while (iterator.hasNext()) {
            iterator.next().addOverlay(data);
        }
        // A load that reports its end starts a backward extension. This repeats until the targets
        // have enough points or 1000 are held.
        if (endOfLoad) {
            this.loadMoreHistory(series.reqId, -1);
        }
    }

    // Keeps only the series that are still active or pending.
    private void rebuildIndexes() {
        final HashMap<Integer, HistoricalChartSeries> newMap = new HashMap<Integer, HistoricalChartSeries>();
        final HashMap<String, Integer> newKeyMap = new HashMap<String, Integer>();
        for (final Integer activeId : this.activeIds) {
            final HistoricalChartSeries series = this.seriesById.get(activeId);
            newMap.put(activeId, series);
            // Keys are rebuilt from the string that each series' recomputeBounds() returns.
            newKeyMap.put(series.recomputeBounds(), activeId);
        }
        for (final Integer pendingId : this.pendingIds) {
            final HistoricalChartSeries series = this.seriesById.get(pendingId);
            newMap.put(pendingId, series);
            newKeyMap.put(series.recomputeBounds(), pendingId);
        }
        this.seriesById = newMap;
        this.requestIdByKey = newKeyMap;
    }

    /**
     * True while the id awaits its first load or is the target of an outstanding range request.
     */
    public synchronized boolean isRequested(final int instrument) {
        return this.pendingIds.contains(instrument) || this.requestSeriesIds.containsValue(instrument);
    }

    public void unsubscribe(final ChartRenderTarget t) {
        // The listener is removed first because releaseSeries cancels only when no listeners
        // remain. getSeriesRequestId() supplies the series request id.
        this.removeListener(t.getSeriesRequestId(), t);
        this.releaseSeries(t.getSeriesRequestId());
    }

    /**
     * Returns the new request id, or -1 when nothing was sent. The first argument is the series'
     * earlier id, or -1 for a new series.
     */
    protected abstract int sendRequest(final int p0, final String p1, final String p2, final int p3);

    /**
     * Arguments are symbol, provider, time scale, point limit, and start and end in seconds; the
     * returned id is mapped to the series.
     */
    protected abstract int sendRangeRequest(final String p0, final String p1, final int p2, final int p3, final int p4, final int p5);

    protected abstract void cancelRequest(final int p0);

    public abstract boolean isConnected();

    protected abstract void closeRequest(final int p0);
}
