/*
 * Downloads the user and super-user online workspaces, then the content of those shown in open
 * tabs, and keeps each set in a QuoteListTemplate. A download sends a workspace-list request, and
 * its response becomes TabSpec entries. WorkspaceContentTask fetches their content on the
 * executor, and the finished list is posted to the handler, applied to the template, and announced
 * to every WorkspacesListener through onError. Each set has a pending flag that is raised when
 * work starts and lowered when its result is applied; a refresh asked for while the flag is up is
 * stored as one deferred Runnable and run from onError after that set is applied.
 */
package unnamed;

import com.veldefen.sungard.tabs.OnlineWorkspaceQuoteListTabItem;
import com.veldefen.ui.views.editableTabs.TabItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OnlineWorkspaceManager extends AbstractCallbackRequest<OnlineWorkspaceManager.WorkspacesListener> {

    private static final Logger logger = Logger.getLogger(OnlineWorkspaceManager.class.getName());
    /**
     * Runs WorkspaceContentTask instances, which block until their content downloads finish.
     */
    private final Executor executor;
    private final QuoteListTemplate userWorkspaces;
    private final QuoteListTemplate superUserWorkspaces;
    private final QuoteSource idSource;
    /**
     * True from the start of a user download or cache load until applyUserWorkspaces runs on the
     * handler. superUserRefreshPending tracks the same for super-user workspaces.
     */
    private boolean userRefreshPending;
    private boolean superUserRefreshPending;
    /**
     * Holds at most one deferred action per set. A later request made while the set is pending
     * replaces the stored one instead of queuing behind it.
     */
    private Runnable pendingUserCallback;
    private Runnable pendingSuperUserCallback;

    OnlineWorkspaceManager(HasHandler footprint, ServerFactory connection, Credentials session, Executor executor, String groupId, String logKey, ItemLookup settings, QuoteSource idSource) {
        super(footprint, connection, session, groupId, logKey, settings);

        this.executor = executor;
        this.idSource = idSource;
        this.userWorkspaces = new QuoteListTemplate(footprint.getTitle());
        this.superUserWorkspaces = new QuoteListTemplate(footprint.getTitle());
        this.userRefreshPending = false;
        this.superUserRefreshPending = false;
    }

    @Override
    protected void onError() {
        // Listeners are told first, in index order, so they see the newly applied templates before
        // any deferred action starts and raises a pending flag again.
        for (int i = 0; i < this.callbacks.size(); i++) {
            this.callbacks.get(i).onWorkspacesUpdated(this.userWorkspaces, this.superUserWorkspaces);
        }

        // The flag check matters because onError also runs after the other set is applied. If only
        // super-user work has finished, a deferred user action keeps waiting for its own set. Each
        // callback is cleared after it runs.
        if (this.pendingUserCallback != null && !this.userRefreshPending) {
            this.pendingUserCallback.run();
            this.pendingUserCallback = null;
        }
        if (this.pendingSuperUserCallback != null && !this.superUserRefreshPending) {
            this.pendingSuperUserCallback.run();
            this.pendingSuperUserCallback = null;
        }
    }

    @Override
    protected void performRequest() throws JSONException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "start downloading online workspaces.");
        }

        // Collected once and shared by both sets when neither is pending. A deferred download
        // collects the tabs again when it runs, so it sees the tabs open at that later time.
        List<OnlineWorkspaceQuoteListTabItem> openTabs = collectOnlineTabs();

        // Example: a first call starts the user download and raises userRefreshPending. A second
        // call made before that result is applied stores this Runnable, which onError runs after
        // applyUserWorkspaces lowers the flag.
        if (this.userRefreshPending) {
            this.pendingUserCallback = new Runnable() {
                @Override
                public void run() {
                    try {
                        List<OnlineWorkspaceQuoteListTabItem> openTabs = collectOnlineTabs();
                        downloadUserWorkspaces(openTabs);
                    } catch (JSONException e) {
                    }
                }
            };
        } else {
            downloadUserWorkspaces(openTabs);
        }

        if (this.superUserRefreshPending) {
            this.pendingSuperUserCallback = new Runnable() {
                @Override
                public void run() {
                    try {
                        List<OnlineWorkspaceQuoteListTabItem> openTabs = collectOnlineTabs();
                        downloadSuperUserWorkspaces(openTabs);
                    } catch (JSONException e) {
                    }
                }
            };
        } else {
            downloadSuperUserWorkspaces(openTabs);
        }
    }

    /**
     * Re-applies the workspaces from the current templates and downloads content only for tabs the
     * template reports as missing. A set that is still pending has its load deferred in the same
     * way as in performRequest.
     */
    public void refreshWorkspaces() {
        if (this.userRefreshPending) {
            this.pendingUserCallback = new Runnable() {
                @Override
                public void run() {
                    loadUserWorkspacesFromCache();
                }
            };
        } else {
            loadUserWorkspacesFromCache();
        }

        if (this.superUserRefreshPending) {
            this.pendingSuperUserCallback = new Runnable() {
                @Override
                public void run() {
                    loadSuperUserWorkspacesFromCache();
                }
            };
        } else {
            loadSuperUserWorkspacesFromCache();
        }
    }

    /**
     * Starts a full download of both sets with null open tabs. WorkspaceContentTask treats null as
     * every workspace being open, so all listed workspaces get their content fetched. Each call is
     * tried separately, so an exception from the first does not stop the second.
     */
    public void clearWorkspaces() {
        try {
            downloadSuperUserWorkspaces(null);
        } catch (Exception e) {
        }

        try {
            downloadUserWorkspaces(null);
        } catch (Exception e) {
        }
    }

    public QuoteListTemplate getUserWorkspaces() {
        return this.userWorkspaces;
    }

    public QuoteListTemplate getSuperUserWorkspaces() {
        return this.superUserWorkspaces;
    }

    /**
     * The flag selects which template is searched, and findSection receives both id and name.
     */
    public OnlineWorkspaceQuoteList findWorkspace(String id, String name, boolean superUser) {
        QuoteListTemplate workspaces = superUser ? this.superUserWorkspaces : this.userWorkspaces;
        return workspaces.findSection(id, name);
    }

    private void downloadSuperUserWorkspaces(List<OnlineWorkspaceQuoteListTabItem> openTabs) throws JSONException {
        // Raised before sending, so a performRequest or refreshWorkspaces that arrives before the
        // result is applied is deferred instead of starting a second download.
        this.superUserRefreshPending = true;

        final String sessionKey = context.getTitle();
        // The super-user request is keyed with session.getSecret(), and the user request below
        // uses session.getKey(). Results are posted with loadQuoteLists true, which reaches
        // applyTabs as ignoreOldContent.
        WorkspaceRequest request = new WorkspaceRequest(queue, session.getSecret(), true, executor, openTabs, sessionKey) {
            @Override
            protected void onWorkspacesLoaded(List<TabSpec> workspaces) {
                postSuperUserWorkspaces(workspaces, true);
            }
        };
        request.send();

        // Called after each single request, so when performRequest downloads both sets the queue
        // is closed twice.
        this.queue.close();
    }

    private void downloadUserWorkspaces(List<OnlineWorkspaceQuoteListTabItem> openTabs) throws JSONException {
        this.userRefreshPending = true;

        final String userSessionKey = context.getTitle();
        WorkspaceRequest request = new WorkspaceRequest(queue, session.getKey(), false, executor, openTabs, userSessionKey) {
            @Override
            protected void onWorkspacesLoaded(List<TabSpec> workspaces) {
                postUserWorkspaces(workspaces, true);
            }
        };
        request.send();

        this.queue.close();
    }

    private void loadSuperUserWorkspacesFromCache() {
        this.superUserRefreshPending = true;

        List<OnlineWorkspaceQuoteListTabItem> openTabs = collectOnlineTabs();
        // Only tabs the template reports as missing are fetched. The content task receives null
        // for open tabs, so every one of them is downloaded.
        List<TabSpec> remainedTabs = superUserWorkspaces.getMissingTabs(openTabs);
        if (remainedTabs.size() > 0) {
            String sessionKey = context.getTitle();
            WorkspaceContentTask task = new WorkspaceContentTask(queue, session.getSecret(), remainedTabs, null, sessionKey, true) {
                @Override
                protected void onWorkspacesLoaded(List<TabSpec> workspaces) {
                    postSuperUserWorkspaces(workspaces, false);
                }
            };
            executor.execute(task);
        } else {
            // When nothing is missing, an empty list is still posted so the pending flag is
            // lowered and listeners are notified.
            postSuperUserWorkspaces(Collections.<TabSpec>emptyList(), false);
        }
    }

    private void loadUserWorkspacesFromCache() {
        this.userRefreshPending = true;

        List<OnlineWorkspaceQuoteListTabItem> openTabs = collectOnlineTabs();
        List<TabSpec> remainedTabs = userWorkspaces.getMissingTabs(openTabs);
        if (remainedTabs.size() > 0) {
            String sessionKey = context.getTitle();
            WorkspaceContentTask task = new WorkspaceContentTask(queue, session.getKey(), remainedTabs, null, sessionKey, false) {
                @Override
                protected void onWorkspacesLoaded(List<TabSpec> workspaces) {
                    postUserWorkspaces(workspaces, false);
                }
            };
            executor.execute(task);
        } else {
            postUserWorkspaces(Collections.<TabSpec>emptyList(), false);
        }
    }

    /**
     * Hands the result to the handler from getHandler(). loadQuoteLists becomes the
     * ignoreOldContent argument of applyUserWorkspaces: the download path passes true and the
     * cache path passes false.
     */
    private void postUserWorkspaces(List<TabSpec> workspaces, boolean loadQuoteLists) {
        ArgRunnables.TwoArgRunnable<List<TabSpec>, Boolean> task = new ArgRunnables.TwoArgRunnable<List<TabSpec>, Boolean>(workspaces, loadQuoteLists) {
            @Override
            protected void execute(List<TabSpec> arg1, Boolean arg2) {
                applyUserWorkspaces(arg1, arg2);
            }
        };
        this.getHandler().post(task);
    }

    private void postSuperUserWorkspaces(List<TabSpec> workspaces, boolean loadQuoteLists) {
        ArgRunnables.TwoArgRunnable<List<TabSpec>, Boolean> task = new ArgRunnables.TwoArgRunnable<List<TabSpec>, Boolean>(workspaces, loadQuoteLists) {
            @Override
            protected void execute(List<TabSpec> arg1, Boolean arg2) {
                applySuperUserWorkspaces(arg1, arg2);
            }
        };
        this.getHandler().post(task);
    }

    /**
     * workspaces is null after a failed request and is passed to applyTabs as it is. The flag is
     * lowered only after applyTabs returns, and then onError notifies listeners and runs any
     * deferred user action.
     */
    private void applyUserWorkspaces(List<TabSpec> workspaces, boolean ignoreOldContent) {
        CodeMap context = this.context.getFieldCodes();
        this.userWorkspaces.applyTabs(workspaces, ignoreOldContent, this.groupId, this.logKey, this.itemLookup, this.idSource, context);
        this.userRefreshPending = false;
        onError();
    }

    private void applySuperUserWorkspaces(List<TabSpec> workspaces, boolean ignoreOldContent) {
        CodeMap context = this.context.getFieldCodes();
        this.superUserWorkspaces.applyTabs(workspaces, ignoreOldContent, this.groupId, this.logKey, this.itemLookup, this.idSource, context);
        this.superUserRefreshPending = false;
        onError();
    }

    /**
     * Keeps only the OnlineWorkspaceQuoteListTabItem entries from AppNavigator's tabs, in their
     * order. Returns an empty list, not null, when there are no tabs.
     */
    private static List<OnlineWorkspaceQuoteListTabItem> collectOnlineTabs() {
        List<OnlineWorkspaceQuoteListTabItem> openTabs = new ArrayList<OnlineWorkspaceQuoteListTabItem>();
        List<TabItem> tabItems = AppNavigator.getTabItems();
        if (tabItems != null && tabItems.size() > 0) {
            for (int i = 0; i < tabItems.size(); i++) {
                TabItem item = tabItems.get(i);
                if (item instanceof OnlineWorkspaceQuoteListTabItem) {
                    openTabs.add((OnlineWorkspaceQuoteListTabItem) item);
                }
            }
        }
        return openTabs;
    }

    @Override
    protected String getLogMessage() {
        return "Exception while downloading the online workspaces.";
    }

    /**
     * Uses the same req_type as the quote list request but its own pref_type and timestamp field
     * name. WorkspaceRequest.send appends "|" and the session key to this JSON text to form the
     * key.
     */
    public static JSONObject buildWorkspaceRequest(String customerId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("androidWorkspaces", Long.toString(System.currentTimeMillis()));
        json.put("req_type", 20);
        json.put("user_name", customerId);
        json.put("pref_type", "MMWS");
        return json;
    }

    public interface WorkspacesListener {

        void onWorkspacesUpdated(QuoteListTemplate userWorkspaces, QuoteListTemplate superUserWorkspaces);
    }

    /**
     * Downloads one set's workspace list. On success it passes a nonempty result to a
     * WorkspaceContentTask on the executor and reports the list through onWorkspacesLoaded;
     * failure paths report null.
     */
    abstract static class WorkspaceRequest implements KeyValueHandler {

        private final ServerFactory connection;
        private final String customerId;
        private final boolean superUser;
        private final Executor executor;
        private final String sessionKey;
        private final List<OnlineWorkspaceQuoteListTabItem> openTabs;

        public WorkspaceRequest(ServerFactory connection, String customerId, boolean superUser, Executor executor, List<OnlineWorkspaceQuoteListTabItem> openTabs, String sessionKey) {
            this.connection = connection;
            this.customerId = customerId;
            this.superUser = superUser;
            this.executor = executor;
            this.sessionKey = sessionKey;
            this.openTabs = openTabs;
        }

        @Override
        public void handleEvent(int what, byte reason) {
            if (logger.isLoggable(Level.FINEST)) {
                String logMsg = this.superUser
                        ? "Unavailable request to download the online super user workspaces: customerId=" + this.customerId
                        : "Unavailable request to download the online user workspaces: customerId=" + this.customerId;
                logger.log(Level.FINEST, logMsg);
            }
            // Reported as null, unlike an empty response, which is reported as an empty list.
            onWorkspacesLoaded(null);
        }

        @Override
        public void handle(KeyValueResponse data) {
            try {
                JSONObject res = new JSONObject(data.getKey());
                List<TabSpec> workspaces = parseWorkspaces(res, this.superUser);

                if (logger.isLoggable(Level.FINEST)) {
                    String logMsg = this.superUser
                            ? "Finish downloading the online super user workspaces: customerId=" + this.customerId + ", count=" + workspaces.size()
                            : "Finish downloading the online user workspaces: customerId=" + this.customerId + ", count=" + workspaces.size();
                    logger.log(Level.FINEST, logMsg);
                }

                // The content task runs on the executor because it blocks in counter.await() until
                // its downloads finish. An empty list skips that task and is reported straight
                // away.
                if (workspaces.size() > 0) {
                    WorkspaceContentTask task = new WorkspaceContentTask(this.connection, this.customerId, workspaces, this.openTabs, this.sessionKey, this.superUser) {
                        @Override
                        protected void onWorkspacesLoaded(List<TabSpec> workspaces) {
                            // Forwards to the outer request's callback, so the anonymous subclass
                            // created in the manager receives the final list.
                            WorkspaceRequest.this.onWorkspacesLoaded(workspaces);
                        }
                    };
                    executor.execute(task);
                } else {
                    onWorkspacesLoaded(workspaces);
                }
            } catch (Exception e) {
                String logMsg = this.superUser
                        ? "Exception while processing the received story response for online super user workspaces: customerId=" + this.customerId
                        : "Exception while processing the received story response for online user workspaces: customerId=" + this.customerId;
                logger.log(Level.SEVERE, logMsg, e);
                onWorkspacesLoaded(null);
            }
        }

        public final void send() throws JSONException {
            JSONObject req = buildWorkspaceRequest(this.customerId);
            String key = req.toString() + "|" + this.sessionKey;
            this.connection.indexOfKeyWith(key, this);
        }

        /**
         * Each "data" entry becomes a TabSpec built from ID, Name and the superUser flag. A
         * missing "data" field gives an empty list, and an entry that is not a JSON object throws
         * ClassCastException, which handle catches.
         */
        private static List<TabSpec> parseWorkspaces(JSONObject json, boolean superUser) throws JSONException {
            List<TabSpec> workspaces = new ArrayList<TabSpec>();
            boolean hasData = json.has("data");
            if (hasData) {
                JSONArray array = json.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject workspace = (JSONObject) array.get(i);
                    String id = workspace.getString("ID");
                    String name = workspace.getString("Name");
                    workspaces.add(new TabSpec(id, name, superUser));
                }
            }

            return workspaces;
        }

        protected abstract void onWorkspacesLoaded(List<TabSpec> workspaces);
    }

    /**
     * Downloads the content of the workspaces that count as open, waits for those downloads, then
     * reports the same list it was given, or null on any exception.
     */
    abstract static class WorkspaceContentTask implements Runnable {

        private final ServerFactory connection;
        private final String customerId;
        private final List<TabSpec> workspaces;
        private final List<OnlineWorkspaceQuoteListTabItem> openTabs;
        private final String sessionKey;
        private final boolean superUser;

        public WorkspaceContentTask(ServerFactory connection, String customerId, List<TabSpec> refreshTabs, List<OnlineWorkspaceQuoteListTabItem> openTabs, String sessionKey, boolean superUser) {
            this.connection = connection;
            this.customerId = customerId;
            this.openTabs = openTabs;
            this.workspaces = refreshTabs;
            this.sessionKey = sessionKey;
            this.superUser = superUser;
        }

        @Override
        public final void run() {
            try {
                if (logger.isLoggable(Level.FINEST)) {
                    String logMsg = this.superUser
                            ? "Start downloading the content of the online super user workspaces: customerId=" + customerId + ", count=" + this.workspaces.size()
                            : "Start downloading the content of the online user workspaces: customerId=" + customerId + ", count=" + this.workspaces.size();
                    logger.log(Level.FINEST, logMsg);
                }

                if (this.workspaces.size() > 0) {
                    // load the content
                    BoundedCounter counter = new BoundedCounter(0, 0);
                    for (int i = 0; i < this.workspaces.size(); i++) {
                        TabSpec workspace = this.workspaces.get(i);
                        // A null openTabs list means every workspace counts as open; the cache
                        // loads and clearWorkspaces use this to fetch everything.
                        boolean isWorkspaceOpen = this.openTabs == null;
                        if (!isWorkspaceOpen) {
                            for (int j = 0; j < openTabs.size() && !isWorkspaceOpen; j++) {
                                OnlineWorkspaceQuoteListTabItem tab = this.openTabs.get(j);
                                String id = tab.getParentWorkspaceId();
                                boolean isSuperUserTab = tab.isSuperUserQuoteList();
                                // A tab matches when its parent workspace id equals the TabSpec's
                                // name and its super-user flag equals the TabSpec's isReadOnly().
                                // Example: a tab with parent id "A" and super-user flag true
                                // matches a TabSpec named "A" whose isReadOnly() is true, but not
                                // one whose isReadOnly() is false.
                                if (id.equals(workspace.getName()) && isSuperUserTab == workspace.isReadOnly()) {
                                    isWorkspaceOpen = true;
                                }
                            }
                        }

                        if (isWorkspaceOpen) {
                            // Marked before its downloader starts. Every downloader shares the one
                            // counter that the wait below uses.
                            workspace.markDownloading();
                            QuoteListDownloader downloader = new QuoteListDownloader(this.connection, workspace, counter, this.customerId, this.sessionKey, this.superUser);
                            downloader.start();
                        }
                    }

                    // wait until the downloading is finished
                    this.connection.close();
                    counter.await();
                }

                // notify
                onWorkspacesLoaded(this.workspaces);
            } catch (Exception e) {
                String logMsg = this.superUser
                        ? "Exception while downloading the content of the online super user workspaces: customerId=" + this.customerId
                        : "Exception while downloading the content of the online user workspaces: customerId=" + this.customerId;
                logger.log(Level.SEVERE, logMsg, e);
                onWorkspacesLoaded(null);
            }
        }

        protected abstract void onWorkspacesLoaded(List<TabSpec> workspaces);
    }

}
