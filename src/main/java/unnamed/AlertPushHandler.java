/*
 * Receives decoded server messages through the publish overloads, because createStateFactory gives
 * the base class this same object as its sink, and hands each one to app-wide managers, the shared
 * alert data source or whichever screen is on top. Connection hooks from the base class are
 * mirrored to an optional listener. Most of the logic sits in publish(MapObjectResponse), which
 * first checks for an error code and then switches on the object id: login follow-up, push device
 * registration, alert list loads, create and update confirmations, the notification inbox, news
 * text and live notifications. Requests and answers are paired by request id: the id is stored in
 * requestId or in the data source (pending items, selected ids, pending ids, an alert's status),
 * and the later answer is matched against it. Screen work is posted to
 * BaseApplication.mainHandler, and full list reloads block the calling thread on lock until a
 * posted runnable has cleared the list.
 */
package unnamed;

import android.widget.Toast;

import com.veldefen.bridge.Alert;
import com.veldefen.core.alerts.map.Fields;
import com.veldefen.core.alerts.map.impl.FieldValue;
import com.veldefen.core.alerts.map.impl.MapObject;
import com.veldefen.ui.AppPreferences;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.alert.AlertActivity;
import com.veldefen.ui.alert.AlertManagerActivity;
import com.veldefen.ui.alert.ContactView;
import com.veldefen.ui.news.NewsListActivity;
import com.veldefen.ui.news.NewsStoryActivity;
import com.veldefen.ui.notifications.AlertsListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends StreamingClient for the connection and implements MessageSink for the decoded messages;
 * createStateFactory joins the two roles by returning this object.
 */
public class AlertPushHandler extends StreamingClient implements MessageSink {

    /**
     * Used only to report a failed workspace save in applyAlertSnapshot.
     */
    private static final Logger LOG = Logger.getLogger(AlertPushHandler.class.getName());

    /**
     * Monitor for the clear-then-refill hand-off in the full list loads (object ids 7, 12 and 13):
     * the message thread waits on it while a posted runnable clears the list and calls notify.
     */
    private final Object lock = new Object();
    private final int state = 0;
    /**
     * Supplies the ids the base class attaches to outgoing requests, through nextRequestId.
     */
    private final QuoteSource provider;
    /**
     * Told about connection progress: onConnecting when the client starts, onConnected after a
     * connect or a poll start, onDisconnected on a reconnect or a retry.
     */
    private final AppSettings connectionListener;
    /**
     * Request id of the all-alerts user group query sent when the server reports error 9; it stays
     * -1 until that query is sent. Object id 0 acts only on the answer whose request id equals
     * this value. The local variable of the same name in applyAlertSnapshot hides this field
     * inside that method.
     */
    private int requestId = -1;

    /**
     * connectionListener may be null, and every callback checks for that. The five strings are passed to
     * the base class unchanged.
     */
    public AlertPushHandler(AppSettings connectionListener, PacketQueue packetQueue, Executor executor, QuoteSource provider, String userGroup, String baseUrl, String appId, String user, String password) {
        // The connection settings go to StreamingClient in the order it expects; this class keeps
        // only the id source and the listener.
        super(packetQueue, executor, userGroup, baseUrl, appId, user, password);
        this.provider = provider;
        this.connectionListener = connectionListener;
    }

    @Override
    protected final int nextRequestId() {
        // Every request id the base class asks for is drawn from provider; nothing is cached here.
        return provider.nextValue();
    }

    @Override
    protected void logConnected(boolean recovered) {
        // The base class logs first, then the listener is told the link is up; a recovered
        // connection is reported the same way as a fresh one.
        super.logConnected(recovered);
        if(connectionListener != null) connectionListener.onConnected();
    }

    @Override
    protected void logReconnecting(boolean immediate) {
        // Immediate and delayed reconnects are both reported as a disconnect.
        super.logReconnecting(immediate);
        if(connectionListener != null) connectionListener.onDisconnected();
    }

    @Override
    protected void onStart() {
        // The base class starts first; the listener then hears that a connection attempt is under
        // way.
        super.onStart();
        if(connectionListener != null) connectionListener.onConnecting();
    }

    @Override
    protected void onRetry() {
        // A retry is reported as a disconnect, the same as a reconnect.
        super.onRetry();
        if(connectionListener != null) connectionListener.onDisconnected();
    }

    @Override
    protected void onPollStart() {
        // Starting to poll counts as connected for the listener.
        super.onPollStart();
        if(connectionListener != null) connectionListener.onConnected();
    }

    /**
     * Connection states of the main server: the application re-subscribes its quotes, then alerts,
     * news and the calendar are refreshed.
     */
    @Override
    public void publish(CodedStringMessage message) {
        // The settings object registers the message before QuoteMonitor handles it as a status
        // event.
        AppContext.getInstance().getSettings().registerListener(message);
        QuoteMonitor.onStatusEvent(message);
    }

    @Override
    public void publish(TypedStringMessage packet) {
        packet.getCode();
        // Error messages only go to the debug log; nothing is shown on screen here.
        BaseApplication.logDebug("Error Occured: " + packet.getMessage());
    }

    /**
     * Answer saying a request cookie could not be served. Each manager is asked in turn whether
     * the cookie is its own, and the first one to return true ends the handling, so news, push
     * device and calendar cookies never reach the code below.
     */
    @Override
    public void publish(final int cookie, byte state) {
        if (NewsMonitor.onUnavailable(cookie))
            return;
        if (DevicePushManager.getInstance().onRequestUnavailable(cookie))
            return;
        if (CalendarManager.getInstance().onErrorResponse(cookie))
            return;

        // Any other cookie is reported as failed to InstanceHolder, boxed as an Integer.
        InstanceHolder.getInstance().onRequestFailed(Integer.valueOf(cookie));

        BaseActivity activity = (BaseActivity) AppNavigator.getTopActivity();

        // With a news story or news list on top, a NewsTextUpdater is posted for that activity
        // with a request that returns this cookie as its code and null as its text.
        if (activity instanceof NewsStoryActivity || activity instanceof NewsListActivity) {
            BaseApplication.mainHandler.post(new NewsTextUpdater(((BaseActivity) AppNavigator.getTopActivity()), new NewsRequest() {
                                        @Override
                                        public int getCode() {
                                            return cookie;
                                        }
                                        @Override
                                        public String getText() {
                                            return null;
                                        }
                                    }
            ));
        }
    }

    @Override
    public void publish(FieldTableResponse response) {
        // The field table is stored before the settings are updated from it.
        FieldTableStore.save(response);
        AppContext.getInstance().getSettings().update(response);
    }

    @Override
    public void publish(final EntryArrayResponse entries) {
        // The request id is released before the snapshot is applied, whether the work then runs
        // inline or on mainHandler.
        release(entries.getRequestId());
        // With a workspace open, the snapshot is applied on mainHandler together with the redraw
        // that follows; without one it is applied at once on the calling thread.
        if (AppNavigator.getWorkspace() != null){
            BaseApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    applyAlertSnapshot(entries);
                    // Redraw, row recycling and quote reload run only for request id -1, the same
                    // id applyAlertSnapshot needs before it changes any list. Workspace and
                    // adapter are fetched again because the screen may have closed after the post.
                    if(AppNavigator.getWorkspace() != null && AppNavigator.getWorkspace().getListView().getQuoteAdapter() != null && -1 == entries.getRequestId()) {
                        AppNavigator.getWorkspace().getListView().getQuoteAdapter().notifyDataSetChanged();
                        AppNavigator.getWorkspace().getListView().getQuoteAdapter().recycleRows();
                        AppNavigator.getWorkspace().reloadQuotes();
                    }
                }
            });
        }
        else {
            applyAlertSnapshot(entries);
        }
    }

    /**
     * Rebuilds the visible symbol list of each workspace group from the entries, but only when the
     * response's request id is -1; any other id leaves every list as it was and goes straight to
     * the save step. The save writes the first workspace of the chosen group through
     * QuoteListSaver when a user email is set and AppNavigator.appContext is not null.
     */
    private void applyAlertSnapshot(EntryArrayResponse entries) {
        final FieldDescriptor[] e = entries.getEntries();
        final int requestId = entries.getRequestId();

        final FeedManager s = AppContext.getInstance().getSession();

        WorkspaceGroup workspaceGroup = null;
        for (int i = 0; i < s.getCount(); ++i) {
            WorkspaceGroup w = s.getRow(i);

            WorkspaceBase workspaceBase = w.getFirst();

            QuoteGroup workspace = workspaceBase.getBasicWorkspace();
            // The rebuild is tied to request id -1; for any other id the loop still walks every
            // row but changes nothing.
            if (-1 == requestId) {
                WorkspaceBase baseM = w.getFirst();
                // The symbol for the workspace's own id is looked up before clearVisible, so it
                // survives the rebuild and can be put back at the top.
                QuoteSymbol symbol = baseM.getChanges().findBySymbol(workspace.getId());

                // Only prefixes containing '|' are rebuilt; the exchange is the second segment, so
                // a prefix "X|Y|Z" gives "Y".
                if (workspace.getPrefix().contains("|")) {
                    String exchange = workspace.getPrefix().split("\\|")[1];
                    baseM.getChanges().clearVisible();
                    QuoteGroup wBase = AppContext.getInstance().getInstrument(workspace.getGroup());
                    String tag2;
                    // Symbol attributes are parsed with the workspace's own tag, else the tag of
                    // the instrument found for the workspace's group, else null.
                    if (workspace.getTag() != null) tag2 = workspace.getTag();
                    else if(wBase != null) tag2 = wBase.getTag();
                    else tag2 = null;

                    for (int j = 0; j < e.length; j++) {
                        // Each entry becomes an inactive symbol keyed by the entry's type joined
                        // with the exchange, named by the entry's name, with the entry's kind as
                        // sort group and a fixed sort index of 2, and is appended to the visible
                        // list.
                        QuoteSymbol hcSymbol = new QuoteSymbol(QuoteSymbol.joinSymbolKey(e[j].type, exchange), e[j].name, AppContext.getInstance().getLocale());
                        hcSymbol.setSortGroup(e[j].kind);
                        hcSymbol.setActive(false);
                        hcSymbol.setSortIndex(2);
                        hcSymbol.parseAttributes(tag2, AppContext.getInstance().getSettings().getFieldCodes());
                        workspaceBase.getChanges().addVisible(hcSymbol);
                    }
                    // Sorting comes before the insert, so the workspace's own symbol ends at index
                    // 0 and is not moved by SORT_ORDER; when it was not found the list stays
                    // purely sorted.
                    workspaceBase.getChanges().sortVisible(QuoteSymbol.SORT_ORDER);
                    if (symbol != null)
                        workspaceBase.getChanges().insertVisible(0, symbol);
                }
                // workspaceGroup is overwritten on every row when the id is -1, so the save below
                // uses the last group in the session.
                workspaceGroup = w;
            }
        }
        // Any exception from the save is logged at SEVERE and swallowed, so a failed save does not
        // stop message handling.
        if (AppContext.getInstance().getDataSource().getEmailValue() != null && AppNavigator.appContext != null) {
            QuoteListSaver userStore = new QuoteListSaver(BaseApplication.appContext, AppContext.getInstance().getDataSource().getEmailValue());
            try{
                userStore.saveWorkspace(workspaceGroup.getFirst(), AppContext.getInstance().isEnabled());
            }catch (Exception e2){
                LOG.log(Level.SEVERE, "Exception while saving workspace quotes", e2);
            }
        }
    }

    @Override
    public void publish(SeriesData response) {
        // The end of a history series is wrapped and handed to InstanceHolder, which receives each
        // record through the QuoteTick overload below.
        InstanceHolder.getInstance().onHistoryEnd(new SeriesDataWrapper(response));
    }

    @Override
    public void publish(QuoteTick response) {
        // Each history record is wrapped as a bar and passed on one at a time.
        InstanceHolder.getInstance().onHistoryRecord(new BarWrapper(response));
    }

    @Override
    public void publish(KeyValueResponse response) {

        // The wrapper is offered to the calendar manager, then to company profile handling; if
        // neither claims it, it is posted as news text to whatever activity is on top.
        LabelWrapper wrapper = new LabelWrapper(response);
        if (CalendarManager.getInstance().onBatchResponse(wrapper))
            return;
        if(CompanyProfileRequests.handleProfile(wrapper))
            return;

        BaseApplication.mainHandler.post(new NewsTextUpdater(((BaseActivity) AppNavigator.getTopActivity()), wrapper));
    }

    @Override
    public void publish(RingBufferResponse response) {
        // Offered to the news monitor first and then to the calendar manager; an answer neither
        // claims is dropped.
        SymbolGroupWrapper wrapper = new SymbolGroupWrapper(response);
        if (NewsMonitor.onHistoryResponse(wrapper))
            return;
        if (CalendarManager.getInstance().onAckResponse(wrapper))
            return;
    }

    @Override
    public void publish(SymbolInfo response) {

        // News updates take priority over calendar event updates; a response neither claims is
        // dropped.
        SymbolInfoWrapper wrapper = new SymbolInfoWrapper(response);

        if (NewsMonitor.onNewsUpdate(wrapper))
            return;
        if (CalendarManager.getInstance().onEventUpdate(wrapper))
            return;
    }

    @Override
    public void publish(AlertsResponse response) {
        // Search results go to the news monitor before the calendar's event list; unclaimed
        // results are dropped.
        ResultGroupWrapper wrapper = new ResultGroupWrapper(response);

        if (NewsMonitor.onSearchResponse(wrapper))
            return;
        if (CalendarManager.getInstance().onEventListResponse(wrapper))
            return;
    }

    @Override
    public final void publish(final MapObjectResponse mapObjectResponse) {
        // A present ERROR_CODE field ends processing after its error branch; otherwise the object
        // id chooses the branch.
        MapObject data = mapObjectResponse.getData();

        // -1 is both the default for a missing field and the no-error marker, so only a present
        // byte other than -1 counts as an error.
        byte status = data.getByte(Fields.ERROR_CODE.ordinal(), (byte) -1);
        if(status != (byte)-1) {
            // The error text is printed with stack frame 2, the caller of this method: frame 0 is
            // getStackTrace itself and frame 1 is this method.
            System.err.println(AlertConverter.getErrorMessage(status) + "\n" + Thread.currentThread().getStackTrace()[2]);
            switch(status) {
                // requestId is assigned only here, so the all-alerts query goes out at most once
                // per handler, unless the query call itself returned -1. Its answer is recognised
                // under object id 0.
                case 9: {
                    if(requestId == -1) {
                        requestId = Alert.queryUserGroupAlertsAll(AppContext.getInstance().getDataSource().getEmailValue(), BaseApplication.getAccountName());
                    }
                }
                break;
                case 4: {
                    // Error 4 matches pending entries in getItems() by their type field, which
                    // holds the request id the entry was created for (see object id 25), the same
                    // key object id 11 uses.
                    int cookie = mapObjectResponse.getRequestId();
                    for (AlertSettings s : AppContext.getInstance().getDataSource().getItems()) {
                        if(s.type == cookie) {
                            if(s.enabled) {
                                "".concat(s.symbolName);
                            }
                            else {
                                "".concat(s.symbolName + " " + s.sign.toString() + " " + s.tolerance);
                            }
                        }
                    }
                }
                break;
            }
            // Every error code, handled or not, returns here, so no object-id branch runs for an
            // error response.
            return;
        }

        switch (data.getObjectId()){
            case 0:
                // Acts only on the answer to the query from error 9, and only with a known email.
                // It stores the two pending alert ids, then requests devices, all alerts, deleted
                // alerts and alert history. Both ranges start selectedOption days back, since
                // Calendar.add on DAY_OF_WEEK moves the date by whole days, and end one hour after
                // now, 1000 * 60 * 60 being 3,600,000 ms. With option 7 at noon, the range runs
                // from noon a week ago to 13:00 today.
                if(requestId == mapObjectResponse.getRequestId() && AppContext.getInstance().getDataSource().getEmailValue() != null) {
                    BaseApplication.setPendingAlertId(Alert.findAlertIdByRequest(AppContext.getInstance().getDataSource().getEmailValue()));
                    BaseApplication.setPendingPriceAlertId(Alert.findAlertIdByHandle(AppContext.getInstance().getDataSource().getEmailValue()));
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DAY_OF_WEEK, -AppContext.getInstance().getProfile().getBounds().getSelectedOption());
                    DevicePushManager.getInstance().requestDevices(AppContext.getInstance().getDataSource().getEmailValue(), BaseApplication.getAccountName());
                    Alert.requestAllAlerts(AppContext.getInstance().getDataSource().getEmailValue());
                    Alert.requestDeletedAlerts(AppContext.getInstance().getDataSource().getEmailValue(), calendar.getTimeInMillis(), System.currentTimeMillis() + 1000 * 60 * 60);
                    Alert.requestAlertHistory(AppContext.getInstance().getDataSource().getEmailValue(), calendar.getTimeInMillis(), System.currentTimeMillis() + 1000 * 60 * 60);
                }
                break;
            case 1: {
                // The device id defaults to -1 when the field is missing and is stored under the
                // current email before the device list is requested again with the group name.
                int deviceId = mapObjectResponse.getData().getInt(Fields.PUSH_DEVICES_ID.ordinal(), -1);
                PushPreferences.storeDeviceId(AppNavigator.appContext, deviceId, AppContext.getInstance().getDataSource().getEmailValue());
                DevicePushManager.getInstance().requestDevices(AppContext.getInstance().getDataSource().getEmailValue(), AppContext.getInstance().getDataSource().getGroupName(), true);
                break;
            }
            case 2:
                // Unbinding needs no local change; it is only logged.
                BaseApplication.logDebug("push device token unbinded");
                break;
            case 3: {
                // The push manager sees the full response first; the device array is then handed
                // on, and refreshContacts posts once more, so the contact views reload two handler
                // turns after this call.
                DevicePushManager.getInstance().handleResponse(mapObjectResponse);
                final MapObject[] devices = data.getMapObjectArray(Fields.PUSH_DEVICES_ARRAY.ordinal(), null);
                BaseApplication.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshContacts(devices);
                    }
                });
                break;
            }
            case 6: {
                // an edited alert was confirmed: apply the new condition to the matching active alert
                AlertBean bean = AlertConverter.readAlertBean(data);
                for (UserAlert a : AppContext.getInstance().getDataSource().getPrimaryAlerts()) {
                    // status marks a save in flight. Only the first alert matching this answer
                    // gets the new condition and its server id, and -1 then marks it as settled.
                    if (mapObjectResponse.getRequestId() == a.status) {
                        a.setCondition(bean.getCondition());
                        a.setAlertId(bean.alertId);
                        a.status = -1;
                        break;
                    }
                }
                // After the condition is applied, an open full-quote screen has its chart data
                // resynchronised through flushPending.
                if (AppNavigator.getFullQuoteActivity() != null) {
                    BaseApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            flushPending();
                        }
                    });
                }
                break;
            }
            case 7: {
                // A load that answers the request saved in savedActiveIndex resets that marker to
                // -1.
                if(mapObjectResponse.getRequestId() == AlertManagerActivity.savedActiveIndex) {
                    AlertManagerActivity.savedActiveIndex = -1;
                }

                MapObject[] holder = data.getMapObjectArray(Fields.DATA_HOLDER.ordinal(), null);
                // Without a DATA_HOLDER array the current list is left untouched and nothing is
                // refreshed.
                if (holder == null) break;

                // clear the list on the UI thread and wait until that is done
                synchronized (lock) {
                    // The post is made while holding lock, so the runnable cannot enter its own
                    // synchronized block, and so cannot notify, until wait releases the monitor;
                    // the notify cannot be missed. Both branches notify, so the waiter wakes
                    // whether or not the manager screen is open. wait(0) has no time limit, so
                    // this branch must not run on the thread behind mainHandler, or the runnable
                    // could never run.
                    BaseApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                AppContext.getInstance().getDataSource().getPrimaryAlerts().clear();
                                if(AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity && AppNavigator.alertManagerActivity != null) {
                                    AlertListView alertListView = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE);
                                    alertListView.adapter.refresh();

                                    lock.notify();
                                }
                                else {
                                    lock.notify();
                                }
                            }
                        }
                    });
                    // An interrupt ends the wait early; the stack trace is printed and the refill
                    // goes ahead.
                    try {
                        lock.wait(0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Alerts from every holder are flattened into the one active list; an alert with a
                // negative id or no condition is skipped.
                for(MapObject h : holder) {
                    MapObject[] alertsArray = h.getMapObjectArray(Fields.ALERTS_HOLDER.ordinal(), null);
                    if(alertsArray == null) continue;
                    for(MapObject alert : alertsArray) {
                        UserAlert localizedAlert = AlertConverter.toAlertObject(AlertConverter.readAlertBean(alert));
                        if(localizedAlert.getAlertId() < 0 || localizedAlert.getCondition() == null) continue;
                        AppContext.getInstance().getDataSource().getPrimaryAlerts().add(localizedAlert);
                    }
                }

                // The counts are rebuilt once, after the whole refill, not per alert.
                AppContext.getInstance().getDataSource().rebuildCounts();

                // Three separate posts follow: workspace redraw, manager screen refresh with sort
                // and search, and chart resync. Each checks its screen again when it runs, since
                // the screen may have closed after the post.
                if (AppNavigator.getWorkspace() != null){
                    BaseApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (AppNavigator.getWorkspace() != null){
                                AppNavigator.getWorkspace().notifyDataChanged();
                            }
                        }
                    });
                }

                if(AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity) {
                    BaseApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity && AppNavigator.alertManagerActivity != null) {
                                AlertListView alertListView = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE);
                                alertListView.adapter.refresh();
                                alertListView.sortAlerts(null, null);

                                if(AppNavigator.pendingAlert != null)
                                    alertListView.adapter.startSearch(AppNavigator.pendingAlert);

                            }
                        }
                    });
                }

                if (AppNavigator.getFullQuoteActivity() != null) {
                    BaseApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            flushPending();
                        }
                    });
                }
                break;
            }
            case 11: {
                // a pending create/update request was answered
                int cookie = mapObjectResponse.getRequestId();
                // Pending entries carry the request id in type and the kind of change in
                // frequency: 1 for a new alert, 3 for an update of the alert whose id is in
                // repeatCount, as set by object id 25. An answer with no matching entry does
                // nothing.
                for (AlertSettings s : AppContext.getInstance().getDataSource().getItems()) {
                    if (s.type == cookie) {
                        if (s.frequency == 1) {
                            // The new alert is built here, but it is added to the list, counted
                            // and announced only inside the posted runnable.
                            final UserAlert alert = AlertConverter.toAlertObject(AlertConverter.readAlertBean(data));
                            BaseApplication.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppContext.getInstance().getDataSource().getPrimaryAlerts().add(alert);
                                    AppContext.getInstance().getDataSource().incrementCountFor(alert);
                                    if (AppNavigator.getWorkspace() != null) {
                                        ((QuoteListController) AppNavigator.getWorkspace().getListView()
                                                .getAdapter()).notifyDataSetChanged();
                                    }
                                    // This nested post runs after the current runnable, so
                                    // flushPending already sees the new alert in the list. The
                                    // toast appears only when the full-quote screen shows this
                                    // alert's instrument.
                                    if (AppNavigator.getFullQuoteActivity() != null) {
                                        BaseApplication.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (AppNavigator.getFullQuoteActivity() != null) {
                                                    flushPending();
                                                    if (AppNavigator.getFullQuoteActivity().getQuoteInfo().getSymbolKey().equals(Alert.instrumentKey(alert))) {
                                                        Toast.makeText(AppNavigator.appContext, BaseApplication.resources.getString(R.string.alertCreated, describeAlert(alert)), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    // On the manager screen the active panel is refreshed and
                                    // every group collapsed by index. The toast needs the active
                                    // tab and a filter match; the alert is also offered to the
                                    // current search before the list is sorted again.
                                    if (AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity && AppNavigator.alertManagerActivity != null) {
                                        AlertListView alertListView = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE);
                                        alertListView.adapter.refresh();
                                        int groupIndex = 0;
                                        for (AlertGroupHolder group : alertListView.adapter.groupHolders) {
                                            alertListView.groupList.collapseGroup(groupIndex);
                                            groupIndex++;
                                        }
                                        if (AppNavigator.alertManagerActivity.pager.getCurrentItem() == Alert.AlertType.ACTIVE.ordinal() && Alert.matchesFilter(AppNavigator.pendingAlert, alert)) {
                                            Toast.makeText(AppNavigator.appContext, BaseApplication.resources.getString(R.string.alertCreated, describeAlert(alert)), Toast.LENGTH_LONG).show();
                                        }
                                        if (AppNavigator.pendingAlert != null)
                                            alertListView.adapter.addIfMatching(AppNavigator.pendingAlert, alert);
                                        alertListView.sortAlerts(null, null);
                                    }
                                }
                            });
                            // The entry is removed from getItems() during the for-each; the break
                            // right after it ends the loop, so its iterator is not advanced after
                            // the removal.
                            AppContext.getInstance().getDataSource().getItems().remove(s);
                            break;
                        }
                        if (s.frequency == 3) {
                            // For an update, the active alert whose id equals repeatCount is
                            // replaced at its own index, keeping its position; this replacement
                            // happens on the calling thread, not inside a post.
                            for (UserAlert a : AppContext.getInstance().getDataSource().getPrimaryAlerts()) {
                                if (s.repeatCount == a.getAlertId()) {
                                    int index = AppContext.getInstance().getDataSource().getPrimaryAlerts().indexOf(a);
                                    final UserAlert alert = AlertConverter.toAlertObject(AlertConverter.readAlertBean(data));
                                    AppContext.getInstance().getDataSource().getPrimaryAlerts().set(index, alert);
                                    final String message = describeAlert(alert);
                                    if (AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity) {
                                        AlertListView alertListView = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE);
                                        // isEmpty stays true only when no group of the active
                                        // panel is expanded. Each expanded group posts its own
                                        // banner check on the manager screen; with none expanded a
                                        // single toast is posted instead. Both need the alert to
                                        // match the current filter.
                                        boolean isEmpty = true;
                                        for (int groupIndex = 0; groupIndex < alertListView.adapter.groupHolders.size(); groupIndex++) {
                                            if (alertListView.adapter.groupHolders.get(groupIndex).expanded) {
                                                BaseApplication.mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity && AppNavigator.alertManagerActivity != null) {
                                                            if (AppNavigator.alertManagerActivity.pager.getCurrentItem() == Alert.AlertType.ACTIVE.ordinal() && Alert.matchesFilter(AppNavigator.pendingAlert, alert)) {
                                                                AppNavigator.alertManagerActivity.showAlert(BaseApplication.resources.getString(R.string.alertUpdated, message));
                                                            }
                                                        }
                                                    }
                                                });
                                                isEmpty = false;
                                            }
                                        }
                                        if (isEmpty) {
                                            BaseApplication.mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (Alert.matchesFilter(AppNavigator.pendingAlert, alert)) {
                                                        Toast.makeText(AppNavigator.appContext, BaseApplication.resources.getString(R.string.alertUpdated, describeAlert(alert)), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    // A separate post refreshes the active panel and reapplies the
                                    // search; the chart resync after it shows its own toast for
                                    // the displayed instrument.
                                    if (AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity) {
                                        BaseApplication.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity && AppNavigator.alertManagerActivity != null) {
                                                    AlertListView alertListView = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE);
                                                    alertListView.adapter.refresh();
                                                    if (AppNavigator.pendingAlert != null)
                                                        alertListView.adapter.startSearch(AppNavigator.pendingAlert);
                                                }
                                            }
                                        });
                                    }
                                    if (AppNavigator.getFullQuoteActivity() != null) {
                                        BaseApplication.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (AppNavigator.getFullQuoteActivity() != null) {
                                                    flushPending();
                                                    if (AppNavigator.getFullQuoteActivity().getQuoteInfo().getSymbolKey().equals(Alert.instrumentKey(alert))) {
                                                        Toast.makeText(AppNavigator.appContext, BaseApplication.resources.getString(R.string.alertUpdated, describeAlert(alert)), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    // Same removal rule as for a new alert; return leaves the
                                    // whole method, since both loops are still open.
                                    AppContext.getInstance().getDataSource().getItems().remove(s);
                                    return;
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 12: {
                // Triggered-list load: the savedTriggeredIndex marker is reset when this load
                // answers it.
                if(mapObjectResponse.getRequestId() == AlertManagerActivity.savedTriggeredIndex) {
                    AlertManagerActivity.savedTriggeredIndex = -1;
                }

                boolean skipNotification = false;
                // getSelectedIds() holds request ids of incremental history requests made on a
                // trigger notification (object id 25, type 5). An unknown id means a full load:
                // the triggered list is cleared through the same wait-and-notify hand-off as
                // object id 7, and no per-alert toasts are shown. A known id is consumed and the
                // entries are appended to the list as it stands.
                if(!AppContext.getInstance().getDataSource().getSelectedIds().contains(mapObjectResponse.getRequestId())) {
                    synchronized (lock) {
                        BaseApplication.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (lock) {
                                    AppContext.getInstance().getDataSource().getSecondaryAlerts().clear();
                                    if (AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity && AppNavigator.alertManagerActivity != null) {
                                        AlertListView alertPanel = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.TRIGGERED);
                                        alertPanel.adapter.refresh();
                                        lock.notify();
                                    }
                                    else {
                                        lock.notify();
                                    }
                                }
                            }
                        });
                        try {
                            lock.wait(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        skipNotification = true;
                    }
                }
                else {
                    // Integer.valueOf makes this remove(Object), dropping the id itself; a plain
                    // int would be taken as a list index.
                    AppContext.getInstance().getDataSource().getSelectedIds().remove(Integer.valueOf(mapObjectResponse.getRequestId()));
                }
                MapObject[] alertsArray = data.getMapObjectArray(Fields.ALERTS_HOLDER.ordinal(), null);
                if(alertsArray != null) {
                    for(MapObject alert : alertsArray) {
                        UserAlert localizedAlert = AlertConverter.toAlertObject(AlertConverter.readAlertBean(alert));
                        if(localizedAlert == null) continue;
                        boolean isAlreadyExist = false;
                        for(UserAlert a : AppContext.getInstance().getDataSource().getSecondaryAlerts()) {
                            // Duplicates are found by absolute id, so -42 and 42 count as the same
                            // alert.
                            if(Math.abs(a.getAlertId()) == Math.abs(localizedAlert.getAlertId())) {
                                isAlreadyExist = true;
                                break;
                            }
                        }

                        // Each triggered alert leaves the active list: the search runs from the
                        // end, removes only the first exact id match and decrements its count.
                        // This also happens when the alert was already in the triggered list.
                        for(int i = AppContext.getInstance().getDataSource().getPrimaryAlerts().size() - 1; i >= 0; i--) {
                            UserAlert a = AppContext.getInstance().getDataSource().getPrimaryAlerts().get(i);
                            if(a.getAlertId() == localizedAlert.getAlertId()) {
                                AppContext.getInstance().getDataSource().decrementCountFor(a);
                                AppContext.getInstance().getDataSource().getPrimaryAlerts().remove(a);
                                break;
                            }
                        }
                        if(!isAlreadyExist) {
                            AppContext.getInstance().getDataSource().getSecondaryAlerts().add(localizedAlert);

                            // A toast is shown only for a newly added entry on an incremental
                            // load, and only while the triggered tab is showing.
                            if(!skipNotification && AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity && ((AlertManagerActivity) AppNavigator.getTopActivity()).pager.getCurrentItem() == Alert.AlertType.TRIGGERED.ordinal()) {
                                final String message = describeAlert(localizedAlert);
                                BaseApplication.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(AppNavigator.appContext, BaseApplication.resources.getString(R.string.alertTriggered, message), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                }

                // The manager screen then refreshes both the active and triggered panels, sorting
                // the triggered one and reapplying the search on each.
                if(AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity) {
                    BaseApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity && AppNavigator.alertManagerActivity != null) {
                                AlertListView alertListView = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE);
                                alertListView.adapter.refresh();

                                if(AppNavigator.pendingAlert != null)
                                    alertListView.adapter.startSearch(AppNavigator.pendingAlert);

                                AlertListView alertListView2 = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.TRIGGERED);
                                alertListView2.adapter.refresh();
                                alertListView2.sortAlerts(null, null);

                                if(AppNavigator.pendingAlert != null)
                                    alertListView2.adapter.startSearch(AppNavigator.pendingAlert);

                            }
                        }
                    });
                }
            }
            break;
            case 13: {
                // Deleted-list load, built like the triggered-list load but using
                // savedDeletedIndex, getPendingIds() and the tertiary list.
                if(mapObjectResponse.getRequestId() == AlertManagerActivity.savedDeletedIndex) {
                    AlertManagerActivity.savedDeletedIndex = -1;
                }

                boolean skipNotification = false;
                // getPendingIds() holds request ids of deletion requests made on a live deletion
                // notification (object id 25, type 2); those answers append, while any other id
                // clears the deleted list first and suppresses toasts.
                if(!AppContext.getInstance().getDataSource().getPendingIds().contains(mapObjectResponse.getRequestId())) {
                    synchronized (lock) {
                        BaseApplication.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (lock) {
                                    AppContext.getInstance().getDataSource().getTertiaryAlerts().clear();
                                    if (AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity && AppNavigator.alertManagerActivity != null) {
                                        AlertListView alertPanel = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.DELETED);
                                        alertPanel.adapter.refresh();
                                        lock.notify();
                                    }
                                    else {
                                        lock.notify();
                                    }
                                }
                            }
                        });
                        try {
                            lock.wait(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        skipNotification = true;
                    }
                }
                else{
                    AppContext.getInstance().getDataSource().getPendingIds().remove(Integer.valueOf(mapObjectResponse.getRequestId()));
                }

                MapObject[] alertsArray = data.getMapObjectArray(Fields.ALERTS_HOLDER.ordinal(), null);
                if(alertsArray != null) {
                    for(MapObject alert : alertsArray) {
                        // Entries are converted with toDeletedAlert instead of the active-alert
                        // converter; null results are skipped.
                        LocalizedAlert localizedAlert = AlertConverter.toDeletedAlert(alert);
                        if(localizedAlert == null) continue;
                        boolean isAlreadyExist = false;
                        for(UserAlert a : AppContext.getInstance().getDataSource().getTertiaryAlerts()) {
                            if(Math.abs(a.getAlertId()) == Math.abs(localizedAlert.getAlertId())) {
                                isAlreadyExist = true;
                                break;
                            }
                        }

                        // Unlike the triggered branch, the active alert is matched by absolute id
                        // here, so an active alert with id 42 is removed for a deleted entry with
                        // id -42.
                        for(int i = AppContext.getInstance().getDataSource().getPrimaryAlerts().size() - 1; i >= 0; i--) {
                            UserAlert a = AppContext.getInstance().getDataSource().getPrimaryAlerts().get(i);
                            if(Math.abs(a.getAlertId()) == Math.abs(localizedAlert.getAlertId())) {
                                AppContext.getInstance().getDataSource().decrementCountFor(a);
                                AppContext.getInstance().getDataSource().getPrimaryAlerts().remove(a);
                                break;
                            }
                        }
                        if(!isAlreadyExist) {
                            AppContext.getInstance().getDataSource().getTertiaryAlerts().add(localizedAlert);
                            // Toasts follow the triggered rule: new entry, incremental load,
                            // deleted tab showing.
                            if(!skipNotification && AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity && ((AlertManagerActivity) AppNavigator.getTopActivity()).pager.getCurrentItem() == Alert.AlertType.DELETED.ordinal()) {
                                final String message = describeAlert(localizedAlert);
                                BaseApplication.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(AppNavigator.appContext, BaseApplication.resources.getString(R.string.alertDeleted, message), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                }

                if(AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity) {
                    BaseApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(AppNavigator.alertManagerActivity != null && AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity) {
                                AlertListView alertListView = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE);
                                alertListView.adapter.refresh();

                                if(AppNavigator.pendingAlert != null)
                                    alertListView.adapter.startSearch(AppNavigator.pendingAlert);

                                AlertListView alertListView2 = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.DELETED);
                                alertListView2.sortAlerts(null, null);

                                alertListView2.adapter.refresh();

                                if(AppNavigator.pendingAlert != null)
                                    alertListView2.adapter.startSearch(AppNavigator.pendingAlert);

                            }
                        }
                    });
                }
            }
            break;
            case 17: {
                // Everything that fills the shared notification list runs under
                // BaseApplication.lock, and notifyAll at the end of the block wakes threads
                // waiting on that lock.
                synchronized (BaseApplication.lock) {
                    final int deviceId = PushPreferences.getStoredDeviceId(AppNavigator.appContext, AppContext.getInstance().getDataSource().getEmailValue());

                    // The stored copy is read only when nothing is in memory; it is decoded from
                    // base64, and if there is none an empty list is used, so getAlerts() is not
                    // null below.
                    String lastSeen = null;
                    if(AppContext.getInstance().getAlerts() == null)
                        lastSeen = PushPreferences.getLastSeenDate(AppNavigator.appContext, AppContext.getInstance().getDataSource().getEmailValue());

                    if (lastSeen != null)
                        AppContext.getInstance().setAlerts((List) AppUtils.deserializeFromBase64(lastSeen));
                    if(AppContext.getInstance().getAlerts() == null)
                        AppContext.getInstance().setAlerts(new ArrayList());
                    // The news, alert and trade arrays come from one field map; a missing field
                    // gives null and that group is skipped.
                    final HashMap<Integer, FieldValue> values = data.getFields();
                    FieldValue fv = values.get(Fields.NEWS_HOLDER.ordinal());
                    MapObject[] mapNewsArray = (fv != null ? fv.getMapObjectArray() : null);
                    fv = values.get(Fields.ALERTS_HOLDER.ordinal());
                    MapObject[] mapAlertsArray = (fv != null ? fv.getMapObjectArray() : null);
                    fv = values.get(Fields.TRADES_HOLDER.ordinal());
                    MapObject[] mapTradesArray = (fv != null ? fv.getMapObjectArray() : null);

                    if (mapNewsArray != null && mapNewsArray.length > 0) {
                        // Every news item is added to the notification list and its id collected.
                        // The id array is sized to the item count and a missing id (-1) leaves
                        // that slot at 0, so ids 5, missing, 9 are sent as [5, 0, 9].
                        int[] news = new int[mapNewsArray.length];
                        int i = 0;
                        for (MapObject mo : mapNewsArray) {
                            AppContext.getInstance().getAlerts().add(new com.veldefen.datastorage.notifications.Alert(mo));
                            int newsId = mo.getInt(Fields.NEWS_ID.ordinal(), -1);
                            if (newsId != -1)
                                news[i] = newsId;
                            ++i;
                        }
                        PushSync.sendNewsIds(news);
                    }
                    if (mapAlertsArray != null && mapAlertsArray.length > 0) {
                        int[] alerts = new int[mapAlertsArray.length];
                        int i = 0;
                        for (MapObject mo : mapAlertsArray){
                            AppContext.getInstance().getAlerts().add(new com.veldefen.datastorage.notifications.Alert(mo));
                            int alertId = mo.getInt(Fields.ALERT_ID.ordinal(), -1);
                            if (alertId != -1)
                                alerts[i] = alertId;
                            ++i;

                        }
                        // Alert ids are sent together with the device id stored for this email.
                        PushSync.sendAlertIds(alerts, deviceId);
                    }
                    // Trade entries are added to the list like alerts, but their ids go to
                    // deleteAlertIds instead of being sent.
                    if (mapTradesArray != null && mapTradesArray.length > 0){
                        int[] trades = new int[mapTradesArray.length];
                        int j = 0;
                        for (MapObject mo : mapTradesArray){
                            AppContext.getInstance().getAlerts().add(new com.veldefen.datastorage.notifications.Alert(mo));
                            int alertId = mo.getInt(Fields.ALERT_ID.ordinal(), -1);
                            if(alertId != -1)
                                trades[j] = alertId;
                            ++j;
                        }
                        PushSync.deleteAlertIds(trades, deviceId);
                    }
                    BaseApplication.lock.notifyAll();
                }

                // After the lock is released the list is sorted, trimmed by keepRecent,
                // deduplicated and marked read for the current email, each step replacing the
                // stored list. The result is encoded as base64 and stored, the copy read back at
                // the start of this branch.
                Collections.sort(AppContext.getInstance().getAlerts());
                AppContext.getInstance().setAlerts(com.veldefen.datastorage.notifications.Alert.keepRecent(AppContext.getInstance().getAlerts()));
                AppContext.getInstance().setAlerts(com.veldefen.datastorage.notifications.Alert.removeDuplicates(AppContext.getInstance().getAlerts()));
                AppContext.getInstance().setAlerts(com.veldefen.datastorage.notifications.Alert.markReadAlerts(AppContext.getInstance().getAlerts(), AppContext.getInstance().getDataSource().getEmailValue()));
                PushPreferences.storeLastSeenDate(AppNavigator.appContext, AppContext.getInstance().getDataSource().getEmailValue(), StringUtils.serializeToBase64(AppContext.getInstance().getAlerts()));
                // An open notification list refreshes its adapter, and the news list updates its
                // unread count from the data source state; each post checks the top activity
                // again.
                if (AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertsListActivity){
                    BaseApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (AppNavigator.getTopActivity() instanceof AlertsListActivity)
                                ((AlertsListActivity)AppNavigator.getTopActivity()).alertsListView.adapter.refresh();
                        }
                    });
                }
                if (AppNavigator.getTopActivity() instanceof NewsListActivity) {
                    BaseApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (AppNavigator.getTopActivity() instanceof NewsListActivity)
                                ((NewsListActivity)AppNavigator.getTopActivity()).setUnreadCount(AppContext.getInstance().getDataSource().getState());
                        }
                    });
                }
                break;
            }
            case 22: {
                // Story text: the request id is used as the news id and passed with the content,
                // instrument, provider and name.
                final int newsIdF = mapObjectResponse.getRequestId();
                final String emailContent = data.getString(Fields.EMAIL_CONTENT.ordinal());
                final String instrument = data.getString(Fields.INSTRUMENT.ordinal());
                final String provider = data.getString(Fields.PROVIDER.ordinal());
                final String name = data.getString(Fields.INSTRUMENT_NAME.ordinal());

                // The post is made only with a story screen on top; the news-list branch inside
                // runs only if the top activity became a news list before the runnable ran.
                if (AppNavigator.getTopActivity() != null && (AppNavigator.getTopActivity() instanceof NewsStoryActivity)) {
                    BaseApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(AppNavigator.getTopActivity() != null) {
                                if(AppNavigator.getTopActivity() instanceof NewsStoryActivity)
                                    ((NewsStoryActivity) AppNavigator.getTopActivity()).forwardStoryData(null, emailContent, instrument, provider, name, newsIdF);
                                if(AppNavigator.getTopActivity() instanceof NewsListActivity)
                                    ((NewsListActivity) AppNavigator.getTopActivity()).forwardStoryToFragment(null, emailContent, instrument, provider, name, newsIdF);
                            }
                        }
                    });
                }
            }
            break;
            // Handled the same way as object id 22.
            case 42: {
                final String emailContent = data.getString(Fields.EMAIL_CONTENT.ordinal());
                final String instrument = data.getString(Fields.INSTRUMENT.ordinal());
                final String provider = data.getString(Fields.PROVIDER.ordinal());
                final String name = data.getString(Fields.INSTRUMENT_NAME.ordinal());
                final int newsIdF = mapObjectResponse.getRequestId();
                if (AppNavigator.getTopActivity() != null && (AppNavigator.getTopActivity() instanceof NewsStoryActivity)) {
                    BaseApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(AppNavigator.getTopActivity() != null) {
                                if(AppNavigator.getTopActivity() instanceof NewsStoryActivity)
                                    ((NewsStoryActivity) AppNavigator.getTopActivity()).forwardStoryData(null, emailContent, instrument, provider, name, newsIdF);
                                if(AppNavigator.getTopActivity() instanceof NewsListActivity)
                                    ((NewsListActivity) AppNavigator.getTopActivity()).forwardStoryToFragment(null, emailContent, instrument, provider, name, newsIdF);
                            }
                        }
                    });
                }
            }
            break;
            case 25: {
                // Live notification, ignored unless its USER_ID matches the signed-in email,
                // ignoring case. The type selects the work: 1 fetches a new alert, 5 handles a
                // trigger, 2 a deletion, 3 an update and 10 a device list change.
                MapObject notification = mapObjectResponse.getData();
                if (!notification.getString(Fields.USER_ID.ordinal()).equalsIgnoreCase(AppContext.getInstance().getDataSource().getEmailValue()))
                    break;
                int notificationType = notification.getInt(Fields.NOTIFICATION_TYPE.ordinal(), -1);
                if(notificationType == 1) {
                    // An alert already in the active list needs no fetch; return ends the method.
                    for(UserAlert a : AppContext.getInstance().getDataSource().getPrimaryAlerts()) {
                        if(a.getAlertId() == notification.getInt(Fields.ALERT_ID.ordinal(), -1))
                            return;
                    }
                    String alertGUID = notification.getString(Fields.COOKIE.ordinal());
                    // A notification whose cookie equals AlertConfig.randomSalt is skipped.
                    if(alertGUID.equals(AlertConfig.randomSalt)) return;
                    // The alert is fetched by id and the request id recorded as a pending entry
                    // with frequency 1, so object id 11 adds it as new.
                    AlertSettings settings = new AlertSettings();
                    settings.type = Alert.requestAlertById(notification.getString(Fields.USER_ID.ordinal()), notification.getInt(Fields.ALERT_ID.ordinal(), -1));
                    settings.frequency = 1;
                    AppContext.getInstance().getDataSource().getItems().add(settings);
                }
                if(notificationType == 5) {
                    final int alertId = notification.getInt(Fields.ALERT_ID.ordinal(), -1);
                    // l becomes the secondary alert with the latest trigger time: the first loop
                    // seeds it with any alert that has one, and the second keeps the later one.
                    // With times 10:00 and 10:05, l is the 10:05 alert.
                    UserAlert l = null;
                    for(UserAlert a: AppContext.getInstance().getDataSource().getSecondaryAlerts()) {
                        if(a.getTriggeredAt() != null) {
                            l = a;
                            break;
                        }
                    }
                    for(UserAlert a: AppContext.getInstance().getDataSource().getSecondaryAlerts()) {
                        if(a.getTriggeredAt() != null && a.getTriggeredAt().getTimeInMillis() > l.getTriggeredAt().getTimeInMillis())
                            l = a;
                    }
                    // When a latest trigger exists, history from that time is fetched and the
                    // request id put into getSelectedIds(), so object id 12 appends. Otherwise the
                    // lookback window is fetched without recording the id, so object id 12 reloads
                    // the whole list.
                    if(l != null) {
                        AppContext.getInstance().getDataSource().getSelectedIds().add(Alert.requestAlertHistory(AppContext.getInstance().getDataSource().getEmailValue(), l.getTriggeredAt().getTimeInMillis(), System.currentTimeMillis() + 1000 * 60 * 60));
                    }
                    else {
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_WEEK, -AppContext.getInstance().getProfile().getBounds().getSelectedOption());
                        Alert.requestAlertHistory(AppContext.getInstance().getDataSource().getEmailValue(), calendar.getTimeInMillis(), System.currentTimeMillis() + 1000 * 60 * 60);
                    }
                    // The active alert with this id is searched from the end of the list; only the
                    // first match is handled, and the method then returns.
                    for(int i = AppContext.getInstance().getDataSource().getPrimaryAlerts().size() - 1; i >=0; i--) {
                        final UserAlert a = AppContext.getInstance().getDataSource().getPrimaryAlerts().get(i);
                        if(a.getAlertId() == alertId) {
                            final String message = describeAlert(a);
                            if(AppNavigator.alertManagerActivity != null && AppNavigator.alertManagerActivity.pager != null && AppNavigator.alertManagerActivity.pager.getCurrentItem() == Alert.AlertType.ACTIVE.ordinal()) {
                                final AlertListView alertListView = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE);
                                boolean isEmpty = true;
                                // The group to collapse is found when the runnable runs: the
                                // alert's index in filteredAlerts, or in the full active list when
                                // there are no filter results. These runnables are posted before
                                // the removal runnable, and mainHandler runs posts in order, so
                                // the alert is still in the list at that point.
                                for (int groupIndex = 0; groupIndex < alertListView.adapter.groupHolders.size(); groupIndex++) {
                                    if (alertListView.adapter.groupHolders.get(groupIndex).expanded) {
                                        isEmpty = false;
                                        BaseApplication.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (alertListView != null) {
                                                    int g = 0;
                                                    if(alertListView.adapter.filteredAlerts.isEmpty()) {
                                                        g = AppContext.getInstance().getDataSource().getPrimaryAlerts().indexOf(a);
                                                    }
                                                    else {
                                                        g = alertListView.adapter.filteredAlerts.indexOf(a);
                                                    }
                                                    alertListView.groupList.collapseGroup(g);
                                                }

                                                if (AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity && AppNavigator.alertManagerActivity != null) {
                                                    if (AppNavigator.alertManagerActivity.pager.getCurrentItem() == Alert.AlertType.ACTIVE.ordinal() && Alert.matchesFilter(AppNavigator.pendingAlert, a)) {
                                                        AppNavigator.alertManagerActivity.showAlert(BaseApplication.resources.getString(R.string.alertTriggered, message));
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                                if(isEmpty) {
                                    BaseApplication.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity) {
                                                if (Alert.matchesFilter(AppNavigator.pendingAlert, a)) {
                                                    Toast.makeText(AppNavigator.appContext, BaseApplication.resources.getString(R.string.alertTriggered, message), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                            // Removal is posted, so the active list and counts change on
                            // mainHandler; the chart, workspace list and manager panel are
                            // refreshed after it.
                            BaseApplication.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppContext.getInstance().getDataSource().decrementCountFor(a);
                                    AppContext.getInstance().getDataSource().getPrimaryAlerts().remove(a);
                                    if (AppNavigator.getFullQuoteActivity() != null) {
                                        flushPending();
                                        if (AppNavigator.getFullQuoteActivity().getQuoteInfo().getSymbolKey().equals(Alert.instrumentKey(a))) {
                                            Toast.makeText(AppNavigator.appContext, BaseApplication.resources.getString(R.string.alertTriggered, describeAlert(a)), Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    if (AppNavigator.getWorkspace() != null) {
                                        ((QuoteListController) AppNavigator.getWorkspace().getListView()
                                                .getAdapter()).notifyDataSetChanged();
                                    }

                                    if (AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity && AppNavigator.alertManagerActivity != null) {
                                        AlertListView alertActiveList = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE);
                                        alertActiveList.adapter.refresh();
                                        if(AppNavigator.pendingAlert != null)
                                            alertActiveList.adapter.startSearch(AppNavigator.pendingAlert);
                                    }
                                }
                            });
                            break;
                        }
                    }
                    return;
                }
                if(notificationType == 2) {
                    Calendar.getInstance().add(Calendar.DAY_OF_WEEK, -AppContext.getInstance().getProfile().getBounds().getSelectedOption());
                    // Arrays.binarySearch needs alertIds sorted in ascending order.
                    int[] alertIds = notification.getIntArray(Fields.ALERT_ID.ordinal(), null);
                    // If every id is already in the deleted list the method returns. With ids [3,
                    // 8] and both already listed, found is 2, equal to the length.
                    int found = 0;
                    for(UserAlert a : AppContext.getInstance().getDataSource().getTertiaryAlerts()) {
                        if(Arrays.binarySearch(alertIds, a.getAlertId()) >= 0) {
                            found += 1;
                        }
                    }
                    if(found == alertIds.length) return;
                    // Every active alert whose id is listed is announced and removed; unlike type
                    // 5 there is no break, so several alerts can go at once.
                    for(int i = AppContext.getInstance().getDataSource().getPrimaryAlerts().size() - 1; i >=0; i--) {
                        final UserAlert a = AppContext.getInstance().getDataSource().getPrimaryAlerts().get(i);
                        if(Arrays.binarySearch(alertIds, a.getAlertId()) >= 0) {
                            if(AppNavigator.alertManagerActivity != null && AppNavigator.alertManagerActivity.pager != null) {
                                final AlertListView alertListView = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE);
                                boolean isEmpty = true;
                                for (int groupIndex = 0; groupIndex < alertListView.adapter.groupHolders.size(); groupIndex++){
                                    if (alertListView.adapter.groupHolders.get(groupIndex).expanded){
                                        isEmpty = false;
                                        BaseApplication.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(alertListView != null) {
                                                    int g = 0;
                                                    if(alertListView.adapter.filteredAlerts.isEmpty()) {
                                                        g = AppContext.getInstance().getDataSource().getPrimaryAlerts().indexOf(a);
                                                    }
                                                    else {
                                                        g = alertListView.adapter.filteredAlerts.indexOf(a);
                                                    }
                                                    alertListView.groupList.collapseGroup(g);
                                                }
                                                if(AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity && AppNavigator.alertManagerActivity != null) {
                                                    if (AppNavigator.alertManagerActivity.pager.getCurrentItem() == Alert.AlertType.ACTIVE.ordinal() && Alert.matchesFilter(AppNavigator.pendingAlert, a)) {
                                                        AppNavigator.alertManagerActivity.showAlert(BaseApplication.resources.getString(R.string.alertDeleted, describeAlert(a)));
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                                if(isEmpty){
                                    BaseApplication.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity) {
                                                if (Alert.matchesFilter(AppNavigator.pendingAlert, a)) {
                                                    Toast.makeText(AppNavigator.appContext, BaseApplication.resources.getString(R.string.alertDeleted, describeAlert(a)), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                            // As for type 5, the removal and screen refreshes are posted after the
                            // announcement runnables for the same alert.
                            BaseApplication.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppContext.getInstance().getDataSource().decrementCountFor(a);
                                    AppContext.getInstance().getDataSource().getPrimaryAlerts().remove(a);

                                    if (AppNavigator.getFullQuoteActivity() != null) {
                                        flushPending();
                                        if (AppNavigator.getFullQuoteActivity().getQuoteInfo().getSymbolKey().equals(Alert.instrumentKey(a))) {
                                            Toast.makeText(AppNavigator.appContext, BaseApplication.resources.getString(R.string.alertDeleted, describeAlert(a)), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    if (AppNavigator.getWorkspace() != null) {
                                        ((QuoteListController) AppNavigator.getWorkspace().getListView()
                                                .getAdapter()).notifyDataSetChanged();
                                    }
                                    if (AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertManagerActivity && AppNavigator.alertManagerActivity != null) {
                                        AlertListView alertListView = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE);
                                        alertListView.adapter.refresh();
                                        if(AppNavigator.pendingAlert != null)
                                            alertListView.adapter.startSearch(AppNavigator.pendingAlert);
                                    }
                                }
                            });
                        }
                    }
                    // l becomes the deleted alert with the latest scheduled time, found the same
                    // way as for triggered alerts; each deleted-list entry is cast to
                    // LocalizedAlert.
                    LocalizedAlert l = null;
                    for(UserAlert a : AppContext.getInstance().getDataSource().getTertiaryAlerts()) {
                        if(((LocalizedAlert)a).getScheduledAt() != null) {
                            l = (LocalizedAlert) a;
                            break;
                        }
                    }
                    for(UserAlert a : AppContext.getInstance().getDataSource().getTertiaryAlerts()) {
                        if(((LocalizedAlert)a).getScheduledAt() != null && ((LocalizedAlert)a).getScheduledAt().getTimeInMillis() > l.getScheduledAt().getTimeInMillis())
                            l = (LocalizedAlert) a;
                    }
                    // With both dates of a date filter set, deletions are fetched for the filter's range.
                    // That request id is not recorded, so case 13 reloads the whole list.
                    if(AppNavigator.pendingAlert != null && (AppNavigator.pendingAlert.endDate != null && AppNavigator.pendingAlert.startDate != null)){
                        Alert.requestDeletedAlerts(AppContext.getInstance().getDataSource().getEmailValue(), AppNavigator.pendingAlert.startDate.getTime(), AppNavigator.pendingAlert.endDate.getTime());
                    }
                    else if(l != null) {
                        // Deletions since the latest scheduled one are fetched and the request id
                        // put into getPendingIds(), so object id 13 appends; with no dated entry,
                        // the lookback window is fetched without recording the id.
                        AppContext.getInstance().getDataSource().getPendingIds().add(Alert.requestDeletedAlerts(AppContext.getInstance().getDataSource().getEmailValue(), l.getScheduledAt().getTimeInMillis(), System.currentTimeMillis() + 1000 * 60 * 60));
                    }
                    else {
                        Calendar calendar1 = Calendar.getInstance();
                        calendar1.add(Calendar.DAY_OF_WEEK, -AppContext.getInstance().getProfile().getBounds().getSelectedOption());
                        Alert.requestDeletedAlerts(AppContext.getInstance().getDataSource().getEmailValue(), calendar1.getTimeInMillis(), System.currentTimeMillis() + 1000 * 60 * 60);
                    }
                }
                if(notificationType == 3) {
                    String alertGUID = notification.getString(Fields.COOKIE.ordinal());
                    if(alertGUID.equals(AlertConfig.randomSalt)) return;
                    // An update gets frequency 3 and the alert id in repeatCount, which object id
                    // 11 uses to replace the active alert in place.
                    AlertSettings settings = new AlertSettings();
                    settings.frequency = 3;
                    settings.repeatCount = notification.getInt(Fields.ALERT_ID.ordinal(), -1);
                    settings.type = Alert.requestAlertById(AppContext.getInstance().getDataSource().getEmailValue(), settings.repeatCount);
                    AppContext.getInstance().getDataSource().getItems().add(settings);
                }
                if(notificationType == 10) {
                    // A device-list change requests the devices again for the email and group.
                    DevicePushManager.getInstance().requestDevices(AppContext.getInstance().getDataSource().getEmailValue(), AppContext.getInstance().getDataSource().getGroupName());
                }
            }
            break;
        }
    }

    /**
     * Called from posted runnables after the active list changes; it checks the full-quote screen
     * again, since that screen may have closed after the post.
     */
    private void flushPending() {
        if(AppNavigator.getFullQuoteActivity() != null) {
            AppNavigator.getFullQuoteActivity().syncChartData();
        }
    }

    /**
     * Reloads the contact choices on whichever alert editing screen is open: the single alert
     * editor, each non-null editor row of the active panel, or the preferences screen. The work is
     * posted once more to mainHandler.
     */
    private void refreshContacts(final MapObject[] devices) {
        BaseApplication.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(AppNavigator.getTopActivity() != null && AppNavigator.getTopActivity() instanceof AlertActivity && AppNavigator.alertActivity != null) {
                    AppNavigator.alertActivity.alertPanel.loadAvailableContacts();
                    for(ContactView view : AppNavigator.alertActivity.alertPanel.contactViews) {
                        view.reloadContacts();
                    }
                    AppNavigator.alertActivity.alertPanel.updateContactNames();
                }

                if(AppNavigator.getTopActivity() != null && (AppNavigator.getTopActivity() instanceof AlertManagerActivity) && AppNavigator.alertManagerActivity != null) {
                    AlertListView alertListView = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE);
                    for (AlertEditor mEditor : alertListView.adapter.childHolders) {
                        if(mEditor != null) {
                            mEditor.loadAvailableContacts();
                            for (ContactView view : mEditor.contactViews) {
                                view.reloadContacts();
                            }
                            mEditor.updateContactNames();
                        }
                    }
                }

                if(AppNavigator.getTopActivity() instanceof AppPreferences) {
                    AppPreferences preferences = (AppPreferences) AppNavigator.getTopActivity();
                    for(ContactView view : preferences.contactViews) {
                        if(view == null) continue;
                        view.reloadContacts();
                    }
                    preferences.collectAlertContacts();
                    preferences.refreshContactLabels();
                }
            }
        });
    }

    /**
     * Builds the text used in toasts and banners. A trailing condition gives the instrument name,
     * the separator and the trailing-stop label; any other condition must be a ThresholdCondition
     * or the cast fails, and gives name, separator, type word, condition label and threshold.
     */
    private String describeAlert(UserAlert a) {
        String label = null;
        if(a.getCondition().getCondition() instanceof  TrailingCondition) {
            label = ((TrailingCondition)a.getCondition().getCondition()).getInstrument().getDisplayName() + " " + BaseApplication.resources.getString(R.string.conditionSeparator) + " " + BaseApplication.resources.getString(R.string.trailingStop);
        }
        else {
            ThresholdCondition thresholdCondition = (ThresholdCondition)a.getCondition().getCondition();
            String type = "";
            CodeMap map = AppContext.getInstance().getSettings().getFieldCodes();
            // The type word comes from the news item whose code equals the instrument id; the loop
            // does not stop at a match, so the last match wins, and with none the type stays
            // empty.
            for(LabeledCode newsField : AppContext.getInstance().getNewsItems()) {
                if(newsField.getCode() == thresholdCondition.getInstrument().getId()) {
                    // The code is cut to a signed 16-bit value before lookup, so 70000 becomes
                    // 4464 and 40000 becomes -25536; an empty label falls back to the news item's
                    // own label.
                    String group = AlertConverter.getAlertTypeLabel(map.toCode((int) (short) newsField.getCode()));
                    if(group.length() == 0) group = newsField.getLabel();
                    type = group + " ";
                }
            }
            label = thresholdCondition.getInstrument().getDisplayName() + " " + BaseApplication.resources.getString(R.string.conditionSeparator) + " " + type + thresholdCondition.getLabel() + thresholdCondition.getThreshold();
        }

        return label;
    }

    /**
     * The base class delivers incoming messages to the sink returned here, so each publish
     * overload in this class receives them.
     */
    @Override
    protected MessageSink createStateFactory() {
        return this;
    }

    /**
     * These message kinds are accepted and ignored, like the overloads that follow.
     */
    @Override
    public void publish(RangeRequest request) {

    }

    @Override
    public void publish(AffectedAlertsResponse response) {

    }

    @Override
    public void publish(CancelRequest request) {

    }

    @Override
    public void publish(IntPairRequest request) {

    }

    @Override
    public void publish(GroupListResponse response) {

    }

    @Override
    public void publish(DepthListResponse response) {

    }

    @Override
    public void publish(MultiListResponse response) {

    }

    @Override
    public void publish(HistoryListResponse response) {

    }

    @Override
    public void publish(TickListResponse response) {

    }

    @Override
    public void publish(SummaryListResponse response) {

    }

    @Override
    public void publish(SymbolTable table) {

    }

    @Override
    public void publish(ServerTriggeredNewsAlertResponse response) {

    }

    @Override
    public void publish(ServerTriggeredPriceAlertResponse response) {

    }

    @Override
    public void publish(ServerUserActivityResponse response) {

    }
}
