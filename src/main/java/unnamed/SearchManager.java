/*
 * Runs remote searches, one request per configured filter entry, and routes each reply back to the
 * session that sent it. search builds and submits a request for every entry from
 * AppContext.getEntries and registers each session in sessions under the id submitRequest returns.
 * Replies arrive through sessionCallback: a response is wrapped and passed to handleResponse,
 * while an event goes to cancelSession, and both remove the session from the map first. loadMore
 * either reveals results already held or resubmits the session's request at the next offset and
 * registers it again. Subclasses build requests, sessions and instruments and supply the key
 * appended to every request.
 */
package unnamed;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SearchManager {
    public static interface ResultListener {
        public abstract void onResults(List<ResultGroup> groups, String sequence, boolean complete);
    }

    public static interface SearchObserver {
    }

    private static final Logger LOG = Logger.getLogger(SearchManager.class.getName());
    /**
     * Pending requests by id, guarded by synchronizing on the map itself; an entry lasts only
     * until the first response or event for its id.
     */
    protected final Map<Integer, SearchSession> sessions = new HashMap<Integer, SearchSession>();
    /**
     * One handler is shared by every submitted request; any event, whatever its byte value, ends
     * that request's session through cancelSession.
     */
    protected final AlertsHandler sessionCallback = new AlertsHandler() {
        @Override
        public void handleEvent(int requestId, byte event) {
            cancelSession(requestId);
        }

        @Override
        public void handle(AlertsResponse response) {
            ResultGroupWrapper wrapped = new ResultGroupWrapper(response);
            handleResponse(wrapped);
        }
    };

    protected SearchManager() {
    }

    public final Collection<SearchSession> search(String key, String[] friendsList, String textTokens, String instruments, Integer pageSize, SearchManager.ResultListener resultListener)
            throws Resources.NotFoundException, JSONException, InterruptedException {
        AppContext context = AppContext.getInstance();
        List<FilterItem> filters = context.getEntries();

        List<SearchSession> sessions = new ArrayList<SearchSession>();
        // With no entries configured, nothing is submitted and an empty list is returned.
        if (filters.size() > 0) {
            ServerFactory factory = ServerFactory.getInstance();

            // A null pageSize falls back to the profile theme's limit.
            int requestedPageSize = context.getProfile().getTheme().getLimit();
            if (pageSize != null) {
                requestedPageSize = pageSize;
            }
            for (FilterItem filterItem : filters) {
                SearchRequest request = createRequest(filterItem, key, 0, requestedPageSize, friendsList, textTokens, instruments);
                request.setLabel(key);
                // Submitting and registering under the lock means a reply handled on another
                // thread waits for the lock until its session is in the map.
                synchronized (this.sessions) {
                    int requestId = submitRequest(request.toJson(), sessionCallback);
                    SearchSession session = createSession(resultListener, request);
                    sessions.add(session);
                    this.sessions.put(requestId, session);
                }
            }
            factory.close();
            // showProgress runs only after every request is out, so all requests are pending
            // together; search returns once each showProgress call has returned.
            for (int i = 0; i < sessions.size(); i++) {
                sessions.get(i).showProgress();
            }
        }
        return sessions;
    }

    public final void loadMore(String key, FilterItem friend, Collection<SearchSession> searchRequests)
            throws Resources.NotFoundException, JSONException, InterruptedException {
        SearchSession search = null;
        // when no session matches, the last one of the collection is used
        for (SearchSession searchSession : searchRequests) {
            search = searchSession;
            SearchRequest searchRequest = searchSession.getRequest();
            // A session matches when its request carries the same filter entry as friend and a
            // label equal to key.
            if (searchRequest.getOptions() != null && searchRequest.getOptions().equals(friend) && key.equals(searchRequest.getLabel())) {
                break;
            }
        }
        if (search != null) {
            ServerFactory factory = ServerFactory.getInstance();
            AppContext context = AppContext.getInstance();

            int totalResults = 0;
            int shownResults = 0;
            ResultGroup currentGroup = null;
            for (ResultGroup group : search.getGroups()) {
                if (group.getSource() != null && group.getSource().equals(friend)) {
                    currentGroup = group;
                    shownResults = group.shown.size();
                    totalResults = group.all.size();
                    break;
                }
            }
            int requestedPageSize = context.getProfile().getTheme().getLimit();
            // If the group already holds at least a page of unshown results, the page is revealed
            // locally and no request is sent: with limit 20, 50 held and 20 shown, pageLimit
            // becomes 40 and shown grows to 40.
            if (currentGroup != null && totalResults - shownResults >= requestedPageSize) {
                currentGroup.pageLimit += requestedPageSize;
                currentGroup.reveal();
                search.notifyUpdate(false);
                return;
            }

            int newOffset;
            // Otherwise a new page is fetched and shownOffset advances by the group's previous
            // pageSize. With pageSize 20, offset 0, 25 held and 20 shown, the request asks from
            // offset 20 and reveal shows all 25 first.
            if (currentGroup != null) {
                currentGroup.pageLimit += requestedPageSize;
                currentGroup.shownOffset += currentGroup.pageSize;
                newOffset = currentGroup.shownOffset;
                currentGroup.pageSize = requestedPageSize;
                currentGroup.reveal();
            } else {
                // Without a matching group the request starts again at offset 0.
                newOffset = 0;
            }

            SearchRequest request = search.getRequest();
            request.setOffset(newOffset);
            request.setLabel(key);
            // The gate is closed before resubmitting, and showProgress is called only after the
            // request is registered, the same order search uses.
            search.hideProgress();

            synchronized (this.sessions) {
                int id = submitRequest(request.toJson(), sessionCallback);
                factory.close();
                // The same session is registered under the new id, since its earlier id was
                // removed when the earlier reply arrived.
                sessions.put(id, search);
            }
            search.showProgress();
        }
    }

    public abstract SearchRequest createRequest(FilterItem friend, String sequence, int offset, int length, String[] friendsList, String textTokens, String instruments);

    public abstract String getKey();

    protected abstract SearchSession createSession(ResultListener resultListener, SearchRequest searchRequest);

    protected final ResultGroup createGroup(NewsResponse response, FilterItem source) {
        ResultGroup group = new ResultGroup(source);
        InstrumentInfo instrument;
        NewsData record;
        boolean realTime;
        NewsData[] newsRecords = response.getNewsRecords();
        // Every instrument in the group shares one realTime flag taken from the source; a null
        // source gives false.
        realTime = source == null ? false : source.isRequired();
        for (NewsData newsRecord : newsRecords) {
            record = newsRecord;
            // A record that fails to convert is logged and skipped, so the group may hold fewer
            // items than the response has records.
            try {
                instrument = createInstrument(record, realTime);
                group.add(instrument);
            } catch (JSONException exception) {
                LOG.log(Level.SEVERE, "Exception while building search instruments.", exception);
            }
        }
        return group;
    }

    protected abstract InstrumentInfo createInstrument(NewsData newsData, boolean isRequired)
            throws JSONException;

    private final int submitRequest(JSONObject requestJson, AlertsHandler handler)
            throws Resources.NotFoundException, JSONException {
        // The request is identified by its JSON text joined to getKey() with a pipe.
        String methodName = requestJson.toString();
        methodName = (new StringBuilder()).append(methodName).append("|").append(getKey()).toString();
        // The time range runs from a fixed start to the current time.
        Calendar from = new GregorianCalendar(1970, 1, 1, 1, 1, 1);
        Calendar to = new GregorianCalendar();
        long fromTime = from.getTimeInMillis();
        long toTime = to.getTimeInMillis();
        int timeMask = 0;
        int requestId = ServerFactory.getInstance().recordValueWith(methodName, "", 0, fromTime, toTime, (byte) timeMask,
                handler);
        return requestId;
    }

    /**
     * Marks the group for the request's own filter entry as exhausted, so
     * InstrumentAdapter.setItems adds no trailing row for it, then reports the session complete.
     * Returns false when the id is unknown or was already handled.
     */
    private boolean cancelSession(int requestId) {
        SearchSession session = null;
        synchronized (sessions) {
            session = sessions.remove(requestId);
        }
        if (session != null) {
            SearchRequest request = session.getRequest();
            ResultGroup group = null;
            for (ResultGroup currentGroup : session.getGroups()) {
                if (currentGroup.getSource() != null && currentGroup.getSource().equals(request.getOptions())) {
                    group = currentGroup;
                    break;
                }
            }
            if (group != null) {
                group.exhausted = true;
            }
            session.notifyComplete();
            return true;

        } else {
            return false;
        }
    }

    /**
     * The session is removed before it is processed, so a later event for the same id is ignored.
     * A failure inside the session is logged, not thrown, and still counts as handled: the session
     * reports what it has as complete, which releases a waiting showProgress.
     */
    private boolean handleResponse(NewsResponse response) {
        SearchSession session = null;
        synchronized (sessions) {
            session = sessions.remove(response.getRequestId());
        }
        if (session != null) {
            try {
                session.handleResponse(response);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Exception while processing the received search instrument responses.", e);
                session.notifyComplete();
            }
            return true;
        } else {
            return false;
        }
    }
}
