/*
 * Keeps one shared QuoteView per quote type id, plus a registry of handler groups that ties each
 * monitored type id to its view, handlers and callback, and drives the server subscriptions behind
 * them. Start and stop requests either connect directly under the registry lock or pass the work
 * to SubscribeTask, StartMonitorTask or StopMonitorTask on the app executor, using the main or the
 * alternate connection. The single listener given to every connect routes server callbacks back
 * here. A table update fills the view's names and notifies its group, while an event for a type id
 * drops that group. Static handlers for info and status messages refresh alerts, devices, news and
 * calendar subscriptions.
 */
package unnamed;

import android.os.Handler;

import com.veldefen.bridge.Alert;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.alert.AlertManagerActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QuoteMonitor {

    /**
     * Used only by the static message handlers below.
     */
    private static final Logger getOrCreate = Logger.getLogger(QuoteMonitor.class.getName());

    /**
     * The last subscribe or restart task given to the executor; runTask finishes it before
     * starting the next, so a newer request replaces one still running.
     */
    private ExclusiveTask currentTask;
    private final ItemFilter resolver;
    /**
     * Maps a type id to its shared view. Entries are created on demand and never removed by this
     * class, so every caller asking for a type id gets the same view. It has its own lock,
     * separate from the registry lock.
     */
    private final Map<Integer, QuoteView> startMonitoring;
    /**
     * Maps a type id to its handler group; every access shown here and in the tasks holds this
     * object's lock.
     */
    private final HandlerGroupRegistry quoteCache;
    private final AppContext executor;
    private final SymbolTableHandler listener;

    public QuoteMonitor(ItemFilter resolver) {
        this.resolver = resolver;
        startMonitoring = new Hashtable<Integer, QuoteView>();
        quoteCache = new HandlerGroupRegistry();
        executor = AppContext.getInstance();
        // One listener is shared by all connects, so every server callback for any type id ends in
        // cancelPending or dispatchUpdate.
        listener = new SymbolTableHandler() {
            @Override
			public void handleEvent(int typeId, byte infoType) {
                cancelPending(typeId);
            }

            @Override
			public void handle(SymbolTable table) {
                // The mode is always read from the main connection, whichever connection delivered
                // the table; mode 2 makes dispatchUpdate treat the table as a stale snapshot.
                int sessionMode = ServerFactory.getInstance().getMode();
                dispatchUpdate(table, sessionMode);
            }
        };
    }

    /**
     * Returns null for a null quote; otherwise creates the view on first use, so two quotes with
     * the same type id share one view even if their other fields differ.
     */
    public QuoteView getOrCreateView(QuoteSymbol quote) {
        if (quote == null) {
            return null;
        }
        synchronized (startMonitoring) {
            QuoteView quoteView = startMonitoring.get(quote.getTypeId());
            if (quoteView == null) {
                quoteView = new QuoteView(quote);
                startMonitoring.put(quote.getTypeId(), quoteView);
            }
            return quoteView;
        }
    }

    public QuoteView get(int typeId) {
        synchronized (startMonitoring) {
            return startMonitoring.get(typeId);
        }
    }

    /**
     * Returns the first view, in the iterable's order, that already holds a name source, as set by
     * dispatchUpdate after an update. Returns null when none has one, or when no view exists yet
     * for any of the quotes.
     */
    public QuoteView findWithData(Iterable<QuoteSymbol> quotes) {
        synchronized (startMonitoring) {
            for (QuoteSymbol quote : quotes) {
                int typeId = quote.getTypeId();
                QuoteView quoteView = startMonitoring.get(typeId);
                if (quoteView != null && quoteView.getNameSource() != null) {
                    return quoteView;
                }
            }
            return null;
        }
    }

    /**
     * Starts only one quote: the first visible, non-empty quote that has no group yet and whose
     * symbol resolves to an alias. Quotes already monitored are skipped, not joined. Holding the
     * registry lock across connect and addGroup stops a parallel start from connecting the same
     * type id twice. Returns null when no quote qualifies.
     */
    public QuoteView startFirstAvailable(Handler handler, WorkspaceBase workspaceSession) {
        synchronized (quoteCache) {
            for (QuoteSymbol quote : workspaceSession.getChanges().getVisibleMap()) {
                if (quote.isSymbolEmpty()) {
                    continue;
                }
                int typeId = quote.getTypeId();
                HandlerGroup handlerGroup = quoteCache.getGroup(typeId);
                if (handlerGroup == null) {
                    // The view is created before the alias check, so a quote whose symbol does not
                    // resolve still gets an entry in the view map.
                    QuoteView quoteView = getOrCreateView(quote);
                    String alias = resolver.getAlias(quote.getSymbol());
                    if (alias != null) {
                        ServerListener session = ServerFactory.getInstance();
                        session.connect(alias, quote.getExchange(), typeId, listener);
                        session.close();
                        // The group keeps the handler and the basic workspace; close right after
                        // the connect flushes the request at once.
                        quoteCache.addGroup(typeId, quoteView, handler,
                                workspaceSession.getBasicWorkspace());
                        return quoteView;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Same as startFirstAvailable for a single quote, with no handler. An existing group is left
     * as it is, and no handler is added to it. Returns the quote's shared view, or null for an
     * empty symbol.
     */
    public QuoteView startOne(QuoteSymbol quote) {
        if (quote.isSymbolEmpty()) {
            return null;
        }
        synchronized (quoteCache) {
            int typeId = quote.getTypeId();
            QuoteView quoteView = getOrCreateView(quote);
            HandlerGroup handlerGroup = quoteCache.getGroup(typeId);
            if (handlerGroup == null) {
                String alias = resolver.getAlias(quote.getSymbol());
                if (alias != null) {
                    ServerListener session = ServerFactory.getInstance();
                    session.connect(alias, quote.getExchange(), typeId, listener);
                    session.close();
                    quoteCache.addGroup(typeId, quoteView, null, null);
                }
            }
            return quoteView;
        }
    }

    /**
     * Runs the subscribe on the current connection from currentSession.
     */
    public void subscribe(Handler handler, QuoteGroup callback, List<QuoteView> sessions) {
        runSubscribe(handler, callback, sessions, currentSession());
    }

    /**
     * Same as subscribe, but always on the main connection.
     */
    public void startAll(Handler handler, QuoteGroup callback, List<QuoteView> sessions) {
        runSubscribe(handler, callback, sessions, ServerFactory.getInstance());
    }

    /**
     * Collects the distinct non-empty type ids of the views and removes the handler from their
     * groups on the current connection. A type id whose last handler goes is unsubscribed by
     * StopMonitorTask.
     */
    public void startSet(Handler handler, List<QuoteView> sessions) {
        Set<Integer> typeIds = new HashSet<Integer>(sessions.size());
        for (QuoteView session : sessions) {
            QuoteSymbol quote = session.getQuote();
            if (!quote.isSymbolEmpty()) {
                typeIds.add(quote.getTypeId());
            }
        }
        startStopTask(handler, typeIds, currentSession());
    }

    /**
     * Removes the handler from the given type ids, on the main connection.
     */
    public void stopIds(Handler handler, Set<Integer> typeIds) {
        startStopTask(handler, typeIds, ServerFactory.getInstance());
    }

    /**
     * Prefers the alternate connection whenever it is not idle, and falls back to the main one.
     */
    private ServerListener currentSession() {
        ServerListener session;
        if (!AlternateServerFactory.getInstance().isIdle()) {
            session = AlternateServerFactory.getInstance();
        } else {
            session = ServerFactory.getInstance();
        }
        return session;
    }

    private void runSubscribe(Handler handler, QuoteGroup callback, List<QuoteView> sessions, ServerListener session) {
        // An empty list starts no task, so a task already running is not finished either.
        if (sessions.size() > 0) {
            runTask(new SubscribeTask(handler, callback, sessions, quoteCache, session, listener, resolver));
        }
    }

    /**
     * Finishing the previous task makes its loop end at its next isRunning check. Tasks run on the
     * shared app executor, not on the caller's thread.
     */
    private void runTask(ExclusiveTask task) {
        if (currentTask != null) {
            currentTask.finish();
        }
        currentTask = task;
        executor.getExecutor().execute(currentTask);
    }

    /**
     * Stop tasks are not stored in currentTask, so a later subscribe or restart does not finish
     * them.
     */
    private void startStopTask(Handler handler, Set<Integer> typeIds, ServerListener session) {
        StopMonitorTask task = new StopMonitorTask(handler, typeIds, quoteCache,
                session);
        executor.getExecutor().execute(task);
    }

    /**
     * Runs for a server event on a type id. The group is removed under the lock, but posted to
     * outside it with state true. Returns false when the type id had no group.
     */
    private boolean cancelPending(int typeId) {
        HandlerGroup handlerGroup;
        synchronized (quoteCache) {
            handlerGroup = quoteCache.removeGroup(typeId);
        }
        if (handlerGroup != null) {
            handlerGroup.postState(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies one table update to the group registered under the table's id. Returns false when no
     * group exists. Otherwise it returns true, even when the view holds a name source of another
     * type and nothing is applied.
     */
    private boolean dispatchUpdate(SymbolTable table, int sessionMode) {
        HandlerGroup handlerGroup;
        synchronized (quoteCache) {
            handlerGroup = quoteCache.getGroup(table.getId());
        }
        if (handlerGroup != null) {
            NameCache nameSource;
            QuoteView quoteSession = handlerGroup.getSession();
            QuoteSymbol quote = quoteSession.getQuote();
            // On the first update for this view, a NameCache is built from the quote's attributes;
            // later updates reuse the one stored on the view.
            if (quoteSession.getNameSource() == null) {
                nameSource = new NameCache(quote.getAttributes());
            } else if (quoteSession.getNameSource() instanceof NameCache) {
                nameSource = (NameCache) quoteSession.getNameSource();
            } else {
                nameSource = null;
            }
            if (nameSource != null) {
                ViewSettings viewSettings = executor.getProfile().getFormatSettings();
                // Mode 2 marks a stale snapshot; this is passed to loadNames and also forces a
                // full refresh of the derived fields below.
                boolean isStaleSnapshot = sessionMode == 2;
                Map<Short, String> referenceNames = nameSource.loadNames(table,
                        isStaleSnapshot, quote.getSortIndex(),
                        viewSettings);
                // The view gets its name source, and the layout refresh is asked for, only once
                // the names are loaded: a view bound in between would read no names at all.
                if (quoteSession.getNameSource() == null) {
                    quoteSession.setNameSource(nameSource);
                    handlerGroup.postCode(3);
                }
                // Only names whose config id is a selected item in the format settings are stored,
                // formatted as price spans; unknown or unselected ids are dropped.
                if (referenceNames != null && referenceNames.size() > 0) {
                    for (Map.Entry<Short, String> item : referenceNames.entrySet()) {
                        short configId = item.getKey();
                        String rawName = item.getValue();
                        ItemDescriptor settings = viewSettings.getItem(configId);
                        if (settings != null && settings.isSelected()) {
                            quoteSession.putSpannedName(configId, PriceSpans.formatPriceSpans(rawName, -1));
                        }
                    }
                }
                QuoteGroup callback = handlerGroup.getCallback();
                if (callback != null) {
                    // Derived fields get a full refresh when the snapshot is stale or the view is
                    // selected, e.g. mode 2 with an unselected view still refreshes fully.
                    boolean fullRefresh = isStaleSnapshot || quoteSession.isSelected();
                    PriceFormat.fillDerivedFields(nameSource, fullRefresh,
                            quote.getSortIndex(), callback, viewSettings);
                }
                // Posted after every applied update; cancelPending posts true instead when a group
                // is dropped.
                handlerGroup.postState(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Codes 2 and 3 refresh alerts, codes 1 and 2 log a reconnect marker, and the message text is
     * logged for every code.
     */
    public static void onInfoEvent(CodedStringMessage message) {
        if (message.getCode() == 3) {
            refreshAlerts();
        } else if (message.getCode() == 1) {
            getOrCreate.log(Level.INFO, "_______INFORMATION_DOING_RECONNECT");
        } else if (message.getCode() == 2) {
            refreshAlerts();
            getOrCreate.log(Level.INFO, "_______INFORMATION_RECONNECTED");
        }
        getOrCreate.log(Level.INFO, "_______Information Message: " + message.getMessage());
    }

    private static void refreshAlerts() {
        // Nothing happens without a user email. With one, the pending alert ids are set from
        // lookups by email, devices are requested for the account name and the alert queries are
        // sent.
        if (AppContext.getInstance().getDataSource().getEmailValue() != null) {
            BaseApplication.setPendingAlertId(
                    Alert
                            .findAlertIdByRequest(AppContext.getInstance().getDataSource()
                                    .getEmailValue()));
            BaseApplication.setPendingPriceAlertId(
                    Alert
                            .findAlertIdByHandle(AppContext.getInstance().getDataSource()
                                    .getEmailValue()));
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_WEEK, -AppContext.getInstance().getProfile().getBounds().getSelectedOption());
            DevicePushManager.getInstance().requestDevices(
                    AppContext.getInstance().getDataSource().getEmailValue(),
                    BaseApplication.getAccountName());
            scheduleAlerts();
        }
    }

    /**
     * Only code 3 has an effect. It runs onPushEvent with the server config, restarts global news,
     * resubscribes the calendar manager and, while the navigator is running, flushes pending
     * device ids.
     */
    public static void onStatusEvent(CodedStringMessage message) {
        if (message.getCode() == 3) {
            onPushEvent(AppContext.getInstance().getServerConfig());
            refreshNews();
            stopAllSessions();
            if (AppNavigator.isRunning) {
                PushPreferences.flushPendingDeviceIds(AppNavigator.appContext);
            }
        } else if (message.getCode() != 1) {
            message.getCode();
        }
    }

    /**
     * Needs a user with an email and a connected alt connection, or the main one that alert
     * requests fall back to when there is no alt connection. Unlike refreshAlerts, it resolves
     * the account name from settings and passes true.
     */
    public static void onPushEvent(GroupSettings settings) {
        UserAccount user = AppContext.getInstance().getDataSource();
        if (user != null && user.getEmailValue() != null && (AlternateServerFactory.getInstance().hasFreshData() || ServerFactory.getInstance().hasFreshData())) {
            BaseApplication.setPendingAlertId(
                    Alert
                            .findAlertIdByRequest(AppContext.getInstance().getDataSource()
                                    .getEmailValue()));
            BaseApplication.setPendingPriceAlertId(
                    Alert
                            .findAlertIdByHandle(AppContext.getInstance().getDataSource()
                                    .getEmailValue()));
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_WEEK, -AppContext.getInstance().getProfile().getBounds().getSelectedOption());
                DevicePushManager.getInstance().requestDevices(
                        AppContext.getInstance().getDataSource().getEmailValue(),
                        BaseApplication.resolveAccountName(settings), true);
            scheduleAlerts();
        }
    }

    /**
     * On code 3, every registered group is copied out and the registry is cleared under the lock,
     * then StartMonitorTask reconnects them on the main connection. Clearing first makes each type
     * id look unregistered to the task, so it connects again and puts the same group object back
     * with its handlers and callback.
     */
    public void onConnectionEvent(CodedStringMessage message) {
        if (message.getCode() == 3) {
            List<HandlerGroup> handlerGroups;
            synchronized (quoteCache) {
                handlerGroups = new ArrayList<HandlerGroup>(quoteCache.getAllGroups());
                quoteCache.clear();
            }
            // With no groups there is nothing to reconnect, and any running task keeps going.
            if (handlerGroups.size() > 0) {
                runTask(new StartMonitorTask(handlerGroups, quoteCache, ServerFactory.getInstance(),
                        listener, resolver));
            }
        }
    }

    private static void stopAllSessions() {
        CalendarManager calMgr = CalendarManager.getInstance();
        calMgr.resubscribe();
    }

    /**
     * Skipped when no categories are loaded; otherwise the global news monitor is dropped and
     * started again with no listener and no timestamp.
     */
    private static void refreshNews() {
        if (AppContext.getInstance().getCategories().size() == 0) {
            return;
        }
        NewsMonitor.unmonitor("App_global_news");
        NewsMonitor.monitorGlobalNews((NewsMonitor.NewsListener) null,
                (NamedTimestamp) null);
    }

    /**
     * Sends three alert queries for the user email and keeps the returned ids. Deleted alerts are
     * requested from the latest scheduled time among the tertiary alerts, and triggered history
     * from the latest triggered time among the secondary alerts. When a list is empty or has no
     * times, a days-back window is used instead. Every tertiary alert must be a LocalizedAlert, or
     * the cast throws.
     */
    private static void scheduleAlerts() {
        if (!AppContext.getInstance().getDataSource().getTertiaryAlerts().isEmpty()) {
            LocalizedAlert earliest = null;
            // The first alert with a scheduled time seeds the search, so the comparison below
            // never starts from null.
            for (UserAlert item : AppContext
                    .getInstance().getDataSource().getTertiaryAlerts()) {
                LocalizedAlert al = (LocalizedAlert) item;
                if (al.getScheduledAt() != null) {
                    earliest = al;
                    break;
                }
            }
            // Ends holding the alert with the latest scheduled time, e.g. times 100, none, 300,
            // 200 seed at 100 and end at 300. If no alert has a time, earliest stays null and the
            // start falls back to historyStartMillis.
            for (UserAlert item : AppContext
                    .getInstance().getDataSource().getTertiaryAlerts()) {
                LocalizedAlert alert = (LocalizedAlert) item;
                if (alert.getScheduledAt() != null
                        && alert.getScheduledAt().getTimeInMillis() > earliest
                                .getScheduledAt().getTimeInMillis()) {
                    earliest = alert;
                }
            }
            // With entries, the request id joins the pending ids. The window ends one hour ahead:
            // 60 * 60 * 1000 = 3,600,000 ms past now.
            AppContext.getInstance().getDataSource().getPendingIds()
                    .add(Alert.requestDeletedAlerts(AppContext
                            .getInstance().getDataSource().getEmailValue(), earliest != null
                            ? earliest.getScheduledAt().getTimeInMillis() : historyStartMillis(),
                            System.currentTimeMillis() + 60 * 60 * 1000));
        } else {
            // With no tertiary alerts, the window starts the profile's selected option in days
            // back, and the id goes to the static deleted index instead.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_WEEK,  -AppContext.getInstance().getProfile().getBounds()
                    .getSelectedOption());
            AlertManagerActivity.savedDeletedIndex = Alert.requestDeletedAlerts(AppContext
                    .getInstance().getDataSource().getEmailValue(), cal
                    .getTimeInMillis(), System.currentTimeMillis() + 60 * 60 * 1000);

        }

        if (!AppContext
                .getInstance().getDataSource().getSecondaryAlerts().isEmpty()) {
            UserAlert elem = null;
            // Same search as above, over triggered times: seeded by the first secondary alert that
            // has one, then moved to the latest.
            for (UserAlert e : AppContext
                    .getInstance().getDataSource().getSecondaryAlerts()) {
                if (e.getTriggeredAt() != null) {
                    elem = e;
                    break;
                }
            }
            for (UserAlert e : AppContext
                    .getInstance().getDataSource().getSecondaryAlerts()) {
                if (e.getTriggeredAt() != null
                        && e.getTriggeredAt().getTimeInMillis() > elem
                                .getTriggeredAt().getTimeInMillis()) {
                    elem = e;
                }
            }
            // History ends at now, without the hour of slack the deleted-alert query gets; the id
            // joins the selected ids.
            AppContext.getInstance().getDataSource().getSelectedIds()
                    .add(Alert.requestAlertHistory(AppContext
                            .getInstance().getDataSource().getEmailValue(), elem != null
                            ? elem.getTriggeredAt().getTimeInMillis() : historyStartMillis(), System
                            .currentTimeMillis()));
        } else {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_WEEK,
                    -AppContext.getInstance().getProfile().getBounds().getSelectedOption());
            AlertManagerActivity.savedTriggeredIndex = Alert.requestAlertHistory(AppContext
                    .getInstance().getDataSource().getEmailValue(), cal
                    .getTimeInMillis(), System.currentTimeMillis());
        }
        // Active alerts are requested in full, with no time window.
        AlertManagerActivity.savedActiveIndex = Alert.requestAllAlerts(AppContext
                .getInstance().getDataSource().getEmailValue());
    }

    /**
     * Now minus the profile's selected option in days. Adding a negative amount to DAY_OF_WEEK
     * moves the date back by whole days, e.g. 3 gives three days ago at the current time of day.
     */
    private static long historyStartMillis() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_WEEK, -AppContext.getInstance().getProfile().getBounds().getSelectedOption());
        return cal.getTimeInMillis();
    }

}
