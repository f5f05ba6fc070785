/*
 * Downloads the user and super-user online quote lists and keeps each set in its own
 * QuoteListRegistry. performRequest queues one request per set. Each response is parsed into an
 * ID-to-name map, posted to the handler, merged into the matching registry, and then every
 * QuoteListsListener is told through onError, which serves as the shared notify step. A failed or
 * unavailable request passes null, which leaves that registry unchanged but still notifies.
 * Listeners therefore hear once per completed request, so one refresh normally gives two
 * notifications.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OnlineQuoteListManager extends AbstractCallbackRequest<OnlineQuoteListManager.QuoteListsListener> {

    private static final Logger logger = Logger.getLogger(OnlineQuoteListManager.class.getName());
    /**
     * Filled from the request sent with session.getKey(); superUserLists is filled from the one
     * sent with session.getSecret().
     */
    private final QuoteListRegistry userLists = new QuoteListRegistry();
    private final QuoteListRegistry superUserLists = new QuoteListRegistry();

    OnlineQuoteListManager(HasHandler footprint, ServerFactory connection, Credentials session, String groupId, String logKey, ItemLookup settings) {
        super(footprint, connection, session, groupId, logKey, settings);
    }

    public QuoteListRegistry getSuperUserLists() {
        return this.superUserLists;
    }

    public QuoteListRegistry getUserLists() {
        return this.userLists;
    }

    /**
     * Looks up by name in the registry the flag selects, and returns null when no list has that
     * name.
     */
    public QuoteProvider findList(String name, boolean superUser) {
        QuoteListRegistry repository = superUser ? this.superUserLists : this.userLists;
        return repository.findList(name);
    }

    /**
     * The registry is chosen by the list's own isEnabled() flag, not by a caller argument. A list
     * whose name is already in that registry is ignored.
     */
    public void addList(QuoteProvider quoteLists) {
        QuoteListRegistry repository = quoteLists.isEnabled() ? this.superUserLists : this.userLists;
        repository.addList(quoteLists);
    }

    /**
     * Delegates to the inherited execute(), which leads to performRequest.
     */
    public void refresh() {
        execute();
    }

    @Override
    protected void performRequest() throws JSONException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "start downloading online quote lists.");
        }

        // Both requests share one session key. They are only enqueued here; the single
        // connection.close() below flushes them together.
        String sessionKey = context.getTitle();
        // The user request is keyed with session.getKey() and the super-user one below with
        // session.getSecret(). The boolean marks which set the result belongs to.
        QuoteListRequest userRequest = new QuoteListRequest(queue, session.getKey(), sessionKey, false) {
            @Override
            protected void onQuoteListsReady(Map<String, String> quoteLists) {
                ArgRunnables.OneArgRunnable<Map<String, String>> task = new ArgRunnables.OneArgRunnable<Map<String, String>>(quoteLists) {
                    @Override
                    protected void execute(Map<String, String> quoteLists) {
                        applyUserLists(quoteLists);
                    }
                };
                // Parsing finishes in the response callback, but the registry is changed only
                // inside the posted task, so updates and listener calls run through the handler
                // from getHandler().
                getHandler().post(task);
            }
        };
        QuoteListRequest superUserRequest = new QuoteListRequest(queue, session.getSecret(), sessionKey, true) {
            @Override
            protected void onQuoteListsReady(Map<String, String> quoteLists) {
                ArgRunnables.OneArgRunnable<Map<String, String>> task = new ArgRunnables.OneArgRunnable<Map<String, String>>(quoteLists) {
                    @Override
                    protected void execute(Map<String, String> quoteLists) {
                        applySuperUserLists(quoteLists);
                    }
                };
                getHandler().post(task);
            }
        };
        userRequest.send();
        superUserRequest.send();
        this.queue.close();
    }

    @Override
    protected void onError() {
        // Listeners are called from the last index down to the first. Each one receives both
        // registries, even when only one of them has just changed.
        int count = this.callbacks.size();
        for (int i = count - 1; i >= 0; i--) {
            this.callbacks.get(i).onListsLoaded(this.userLists, this.superUserLists);
        }
    }

    /**
     * quoteLists is null after a failed or unavailable request. updateLists then returns early, so
     * the old lists stay and listeners are still notified.
     */
    private void applyUserLists(Map<String, String> quoteLists) {
        CodeMap context = this.context.getFieldCodes();
        // install lists
        this.userLists.updateLists(quoteLists, false, this.groupId, this.logKey, this.itemLookup, context);
        // notify
        onError();
    }

    /**
     * Same steps as applyUserLists, but updateLists creates new super-user lists with enabled set
     * to true.
     */
    private void applySuperUserLists(Map<String, String> quoteLists) {
        CodeMap context = this.context.getFieldCodes();
        // install lists
        this.superUserLists.updateLists(quoteLists, true, this.groupId, this.logKey, this.itemLookup, context);
        // notify
        onError();
    }

    @Override
    protected String getLogMessage() {
        return "Exception while downloading the online quote lists.";
    }

    public interface QuoteListsListener {

        void onListsLoaded(QuoteListRegistry userLists, QuoteListRegistry superUserLists);
    }

    /**
     * Callback adapter for one list download. send() registers it under a key built from the
     * request JSON and the session key, and both handleEvent and handle end in onQuoteListsReady,
     * with null on any failure.
     */
    abstract static class QuoteListRequest implements KeyValueHandler {

        private final ServerFactory connection;
        private final String customerId;
        private final boolean superUser;
        private final String sessionKey;

        public QuoteListRequest(ServerFactory requestManager, String customerId, String sessionKey, boolean superUser) {
            this.connection = requestManager;
            this.customerId = customerId;
            this.superUser = superUser;
            this.sessionKey = sessionKey;
        }

        @Override
        public final void handleEvent(int what, byte reason) {
            if (logger.isLoggable(Level.FINEST)) {
                String logMsg = this.superUser
                        ? "Unavailable request to download the online super user quote lists: customerId=" + this.customerId
                        : "Unavailable request to download the online user quote lists: customerId=" + this.customerId;
                logger.log(Level.FINEST, logMsg);
            }
            onQuoteListsReady(null);
        }

        @Override
        public final void handle(KeyValueResponse data) {
            try {
                // The response text is read from data.getKey(). Any parse failure, including a
                // "data" entry that is not a JSON object, is caught below and reported as null.
                JSONObject res = new JSONObject(data.getKey());
                Map<String, String> quoteLists = parseQuoteLists(res);

                if (logger.isLoggable(Level.FINEST)) {
                    String logMsg = this.superUser
                            ? "Finish downloading the online super user quote lists: customerId=" + this.customerId + ", count=" + quoteLists.size()
                            : "Finish downloading the online user quote lists: customerId=" + this.customerId + ", count=" + quoteLists.size();
                    logger.log(Level.FINEST, logMsg);
                }
                onQuoteListsReady(quoteLists);
            } catch (Exception e) {
                String logMsg = this.superUser
                        ? "Exception while processing the received story response for online super user quote lists: customerId=" + this.customerId
                        : "Exception while processing the received story response for online user quote lists: customerId=" + this.customerId;
                logger.log(Level.SEVERE, logMsg, e);
                onQuoteListsReady(null);
            }
        }

        public final void send() throws JSONException {
            JSONObject req = buildRequest(this.customerId);
            String key = req.toString() + "|" + this.sessionKey;
            this.connection.indexOfKeyWith(key, this);
        }

        /**
         * Builds an ID-to-name map from the "data" array. With no "data" field the map is empty,
         * which counts as success: updateLists then removes every existing list. A repeated ID
         * keeps the name from its last entry.
         */
        private static Map<String, String> parseQuoteLists(JSONObject json) throws JSONException {
            Map<String, String> quoteLists = new HashMap<String, String>();
            boolean hasData = json.has("data");
            if (hasData) {
                JSONArray array = json.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject quoteList = (JSONObject) array.get(i);
                    String id = quoteList.getString("ID");
                    String name = quoteList.getString("Name");
                    quoteLists.put(id, name);
                }
            }
            return quoteLists;
        }

        private static JSONObject buildRequest(String customerId) throws JSONException {
            JSONObject json = new JSONObject();
            // The current time in milliseconds, as a string, is part of the JSON, so requests
            // built in different milliseconds give different key strings.
            json.put("androidQuoteLists", Long.toString(System.currentTimeMillis()));
            json.put("req_type", 20);
            json.put("user_name", customerId);
            json.put("pref_type", "MMQL");
            return json;
        }

        /**
         * Receives the parsed map, or null on any failure. Both implementations in performRequest
         * post their work to the handler instead of changing state here.
         */
        protected abstract void onQuoteListsReady(Map<String, String> quoteLists);
    }

}
