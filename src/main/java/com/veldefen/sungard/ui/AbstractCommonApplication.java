/*
 * Acts as the application-wide hub that hands out activity classes, intents, fragments, search and
 * news requests, quote-list controllers and formatted quote cells, all backed by two stores. One
 * store is the session returned by the base class's connection checker. The other is a
 * configuration loader that loadConfig reads from assets once and keeps in configHolder.
 * fetchConfiguration must run first, because it calls loadConfig and logs in; most other members
 * dereference the configuration or the session without checking for null. A tri-state flag,
 * together with the base class's acquireActivity and releaseActivity, makes sure at most one
 * session-terminated dialog is queued or shown at a time.
 */
package com.veldefen.sungard.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;

import com.veldefen.common.ui.calendar.CommonCalendarSearchActivity;
import com.veldefen.common.ui.constituents.InstrumentConstituentsActivity;
import com.veldefen.sungard.fields.FieldTreeTypeDTO;
import com.veldefen.sungard.tabs.GeneralTabItem;
import com.veldefen.sungard.tabs.OnlineWorkspaceQuoteListTabItem;
import com.veldefen.sungard.ui.login.LoginActivity;
import com.veldefen.sungard.ui.login.SungardRegistrationActivity;
import com.veldefen.sungard.ui.news.SungardNewsSearchActivity;
import com.veldefen.sungard.ui.quotelist.SungardEditQuotesActivity;
import com.veldefen.sungard.ui.search.SungardEditNewsSourcesActivity;
import com.veldefen.sungard.ui.search.SungardGlobalSearchActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.LoginStatus;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;
import com.veldefen.ui.views.editableTabs.TabItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.AppNavigator;
import unnamed.ConstituentListCollection;
import unnamed.CodedStringMessage;
import unnamed.LoginCredentials;
import unnamed.AppConfig;
import unnamed.ItemRegistry;
import unnamed.ItemDescriptor;
import unnamed.FeedManager;
import unnamed.FieldTableResponse;
import unnamed.QuoteAlert;
import unnamed.QuotePageGroup;
import unnamed.QuoteView;
import unnamed.ValueConverter;
import unnamed.WorkspaceBase;
import unnamed.ProviderHolder;
import unnamed.QuoteContext;
import unnamed.NameSource;
import unnamed.ApplicationConfig;
import unnamed.UserConfigStore;
import unnamed.MarketCollection;
import unnamed.NewsFeedRequest;
import unnamed.StoryClient;
import unnamed.NewsProviderList;
import unnamed.NewsProvider;
import unnamed.QuoteListsController;
import unnamed.OnlineQuoteListManager;
import unnamed.OnlineWorkspaceManager;
import unnamed.QuoteListRegistry;
import unnamed.QuoteListTemplate;
import unnamed.WorkspaceDataLoader;
import unnamed.AppFieldHost;
import unnamed.QuoteTreeNode;
import unnamed.LoginProcessor;
import unnamed.SessionTerminatedDialog;
import unnamed.NewsSearchFragment;
import unnamed.QuoteListTabFragment;
import unnamed.QuoteListAdapter;
import unnamed.InstrumentSearchLoader;
import unnamed.SymbolListProvider;
import unnamed.NewsQueryRequest;
import unnamed.StreamQueryRequest;
import unnamed.QueryParams;
import unnamed.SymbolFilter;
import unnamed.DrawableState;
import unnamed.SessionInfo;
import unnamed.FlagDispatcher;
import unnamed.NamedTimestamp;
import unnamed.BaseNewsFragment;
import unnamed.BaseQuotePageFragment;
import unnamed.CellRenderer;
import unnamed.QuoteRowView;
import unnamed.QuoteListController;
import unnamed.QuoteListHost;
import unnamed.SearchManager;
import unnamed.StringHolder;
import unnamed.NamedTarget;
import unnamed.CustomDialog;
import unnamed.CurrencyConverter;
import unnamed.QuoteMonitor;
import unnamed.NumberUtils;
import unnamed.StringUtils;
import unnamed.SyncHolder;
import unnamed.Pair;
import unnamed.R;
import unnamed.RunState;

/**
 * Subclasses supply the login processor, the drawable state and the quote lists file name;
 * everything else is shared here, and many members are final so subclasses cannot change type
 * resolution or cell formatting.
 */
public abstract class AbstractCommonApplication extends BaseApplication implements AppFieldHost {
    private static final Logger LOG = Logger.getLogger(AbstractCommonApplication.class.getName());

    // Instrument code prefixes mapped to quote type codes.
    private static final Map<String, Byte> TYPE_CODES = new HashMap<String, Byte>();
    static {
        // Each key can match a code in only one way, because no key is a prefix of another (for
        // example "S" versus "XS"), so the unordered HashMap iteration in getCode still gives a
        // fixed answer for any code.
        TYPE_CODES.put("XS", (byte) 0);
        TYPE_CODES.put("I", (byte) 1);
        TYPE_CODES.put("S", (byte) 2);
        TYPE_CODES.put("B", (byte) 4);
        TYPE_CODES.put("M", (byte) 6);
        TYPE_CODES.put("F", (byte) 7);
        TYPE_CODES.put("XF", (byte) 10);
        TYPE_CODES.put("O", (byte) 8);
        TYPE_CODES.put("W", (byte) 9);
    }

    /**
     * Starts empty and is filled exactly once by loadConfig; the holder also serves as the lock
     * that keeps two concurrent loads from both running.
     */
    private final SyncHolder<WorkspaceDataLoader> configHolder = new SyncHolder<WorkspaceDataLoader>(null);
    /**
     * Keeps a reference to the search manager most recently returned by createSearchManager; each
     * call replaces it.
     */
    private InstrumentSearchLoader dataHolder;
    /**
     * Three states: null means idle, true means a session-terminated dialog is waiting for an
     * activity, and false means a dialog is currently being shown.
     */
    private Boolean shortcutCheckPending;

    protected AbstractCommonApplication() {

    }

    @Override
    public final Class<?> getCalendarSearchActivityClass() {
        return CommonCalendarSearchActivity.class;
    }

    @Override
    public final Intent buildIntent(final Activity activity, final QuoteView quote) {
        // If the session is null this throws at once; callers rely on fetchConfiguration having
        // produced a session.
        final NewsFeedRequest mainSession = this.getSessionState();
        final ConstituentListCollection settings = mainSession.getSettings();
        final String quoteCode = quote.getQuote().getSymbolKey();
        // The constituent list is created lazily and only once per symbol: later calls find it and
        // skip straight to building the intent.
        if (settings.findList(quoteCode) == null) {
            final Collection<Short> fieldIds = WorkspaceBase.defaultCodes();
            final FeedManager newAccount = mainSession.getAccountSettings();
            // The symbol serves as both the list code and its name, and the list starts with the
            // default field codes plus the account's date format and the connection's email value.
            settings.addList(quoteCode, quoteCode,
                    fieldIds,
                    newAccount.getSettings().getDateFormat(),
                    mainSession.getConnectionSettings().getEmailValue(),
                    newAccount, this.getFieldCodes());
        }
        // The receiving activity finds the list through the quoteListCode extra, which is why the
        // list has to exist before the intent is returned.
        Intent details = new Intent(activity, InstrumentConstituentsActivity.class);
        details.putExtra("ACTION_BAR_DISPLAY_OPTIONS", 14);
        details.putExtra("quoteListCode", quoteCode);
        return details;
    }

    @Override
    public Set<String> getIgnoredPackages() {
        // Returns the currency set of the session's login record, or a new empty set when there is
        // no record; the getter is called twice, so the session is looked up twice.
        if (this.getQuoteListStore() != null) {
            return this.getQuoteListStore().getCurrencies();
        } else {
            return new HashSet<>();
        }
    }

    private CurrencyConverter getQuoteListStore() {
        NewsFeedRequest holder = getSessionState();
        return holder.getLoginRecord();
    }

    @Override
    public Intent createEditNewsIntent(Activity activity) {
        // The tree is built and sorted first, because the preselected keys are then matched
        // against that same tree's category and source nodes.
        Intent intent = new Intent(activity, SungardEditNewsSourcesActivity.class);
        FieldTreeTypeDTO sourceTree = this.buildNewsSourceTree();
        this.sortTreeByName(sourceTree);

        // Multiple selection is enabled, and the keys extra lists the sources that are already
        // chosen.
        intent.putExtra("multipleSearch", true);
        intent.putExtra("treeStructure", sourceTree);
        intent.putExtra("actionBarTitle", "News Sources");
        intent.putStringArrayListExtra("keys", this.collectSourceKeys(sourceTree));
        return intent;
    }

    /**
     * Builds one key per recurring account option that matches a source in the tree, in the form
     * base|name||category; for example, base "ABC", source name "Wire" and category "Markets" give
     * "ABC|Wire||Markets".
     */
    private ArrayList<String> collectSourceKeys(FieldTreeTypeDTO root) {
        NewsProviderList newsSource = this.getSessionState().getNewsSource();
        ArrayList<String> watchList = new ArrayList<String>();
        List<QuoteAlert> quoteAlerts = this.getSessionState().getAccountSettings().getSettings().getOptions().getItems();
        for (int i = 0; i < quoteAlerts.size(); ++i) {
            QuoteAlert alert = quoteAlerts.get(i);
            // Options that are not recurring are skipped completely and never produce a key.
            if (alert.isRecurring()) {
                String baseKey = "";
                String translaton = "";
                String subtitle = "";
                String category;
                boolean hasSub = false;

                // The translation stays the empty string when the note is blank, so in that case
                // the category below becomes "" and not the message.
                if (!StringUtils.isBlank(alert.getNote())) {
                    baseKey = alert.getNote();
                    translaton = newsSource.getTranslation(baseKey);
                }

                // Uses the note when it is non-null, otherwise the message; a non-null translation
                // then overrides either one, so the category matches the translated names that
                // buildNewsSourceTree puts on its category nodes.
                category = alert.getNote() != null ? alert.getNote() : alert.getMessage();
                category = translaton != null ? translaton : category;

                // Categories are looked up with an empty code, the same one buildNewsSourceTree
                // gives its category nodes.
                FieldTreeTypeDTO catList = root.findChild("", category);
                if (catList != null) {
                    for (int j = 0; j < catList.getChildren().size(); ++j) {
                        FieldTreeTypeDTO watch = catList.getChildren().get(j);
                        // A source counts as chosen only when both the option's base key equals
                        // the node code and its value equals the node name; the loop stops at the
                        // first such node.
                        if (alert.getBaseKey().equals(watch.getCode()) && alert.getValue().equals(watch.getName())) {
                            hasSub = true;
                            subtitle = watch.getName();
                            break;
                        }
                    }
                }

                if (hasSub) {
                    watchList.add(alert.getBaseKey() + "|" + subtitle + "||" + category);
                }
            }
        }

        return watchList;
    }

    /**
     * Sorts only the top-level category nodes, by name and ignoring case; the sources under each
     * category keep the order in which they were added.
     */
    private void sortTreeByName(FieldTreeTypeDTO root) {
        Collections.sort(root.getChildren(), new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return this.compareByName((FieldTreeTypeDTO)o1, (FieldTreeTypeDTO)o2);
            }

            public int compareByName(FieldTreeTypeDTO o1, FieldTreeTypeDTO o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    /**
     * Builds a two-level tree: the root has null code and name, its children are category nodes
     * with an empty code, and their children are provider nodes keyed by provider key and name.
     */
    private FieldTreeTypeDTO buildNewsSourceTree() {
        NewsFeedRequest mainSession = this.getSessionState();
        NewsProviderList newsSource = mainSession.getNewsSource();
        SymbolFilter adder = mainSession.getStore().getStoryLists();
        FieldTreeTypeDTO newsSourceRoot = new FieldTreeTypeDTO((String)null, (String)null);

        for (int i = 0; i < newsSource.getItemCount(); ++i) {
            NewsProvider provider = newsSource.getItem(i);
            // Only providers that the session's story-list filter reports as active are added.
            if (adder.isActive(provider.getKey())) {
                String providerCode = provider.getKey();
                String providerName = provider.getName();
                String translation = "";

                // As in collectSourceKeys, a blank category leaves the translation at "", so the
                // node name becomes ""; a null translation falls back to the raw category.
                if (!StringUtils.isBlank(provider.getCategory())) {
                    translation = newsSource.getTranslation(provider.getCategory());
                }

                String itemSource = provider.getCategory();
                if (translation != null) {
                    itemSource = translation;
                }
                // A category node is added for every provider, and the lookup on the next line
                // then attaches the provider to whichever node findChild returns for that name.
                newsSourceRoot.addChild(new FieldTreeTypeDTO("", itemSource));
                newsSourceRoot.findChild("", itemSource).addChild(new FieldTreeTypeDTO(providerCode, providerName));
            }
        }

        return newsSourceRoot;
    }

    @Override
    public ItemDescriptor getItem(final short i) {
        // The loaded configuration's registry is asked first; the profile's format settings are
        // consulted only when the registry has no item for this id.
        final ItemDescriptor result = getConfigState().getFieldRegistry().getItem(i);
        return (result == null)?appManager.getProfile().getFormatSettings().getItem(i): result;
    }

    @Override
    public NewsFeedRequest getConnectionChecker() {
        return this.getSessionState();
    }

    /**
     * Checks every shortcut tab against the freshly loaded lists, removes the shortcuts whose list
     * no longer exists, and tells the user. Nothing is removed while no activity is available.
     */
    private void removeStaleShortcuts(final QuoteListRegistry registry1, final QuoteListRegistry registry2, final QuoteListTemplate templ1, final QuoteListTemplate templ2) {
            if (this.hasActivity()) {
                List<TabItem> tabItems = AppNavigator.getTabItems();
                List<GeneralTabItem> invalidTabItemsForRemote = new ArrayList <GeneralTabItem>();
                List<OnlineWorkspaceQuoteListTabItem> invalidTabItemsForWorkspaces = new ArrayList <OnlineWorkspaceQuoteListTabItem>();
                if (tabItems != null) {
                    for (int i = 0 ; i< tabItems.size() ; i++) {
                        TabItem ti = tabItems.get(i);
                        if (ti instanceof GeneralTabItem) {
                            GeneralTabItem gti = (GeneralTabItem) ti;
                            // Type 1 tabs are checked against the first registry and type 2 tabs
                            // against the second; tabs of any other type are never treated as
                            // stale.
                            if (gti.getType() == 1) {
                                if (registry1.findList(gti.getId()) == null) {
                                    invalidTabItemsForRemote.add(gti);
                                }
                            } else if (gti.getType() == 2) {
                                if (registry2.findList(gti.getId()) == null) {
                                    invalidTabItemsForRemote.add(gti);
                                }
                            }
                        } else if (ti instanceof OnlineWorkspaceQuoteListTabItem) {
                            OnlineWorkspaceQuoteListTabItem otti = (OnlineWorkspaceQuoteListTabItem)ti;
                            QuoteListTemplate template;
                            // Super-user workspace tabs are checked against the second template
                            // and all others against the first; a tab is stale when no section
                            // matches both its parent workspace id and its quote list code.
                            template = otti.isSuperUserQuoteList() ? templ2 : templ1;
                            if (template.findSection(otti.getParentWorkspaceId(), otti.getQuoteListCode()) == null) {
                                invalidTabItemsForWorkspaces.add(otti);
                            }
                        }
                    }
                }
                if (invalidTabItemsForRemote.size() > 0 || invalidTabItemsForWorkspaces.size() > 0) {
                    // The activity acquired here is released only in the dialog's dismiss
                    // listener, so the acquire and release stay paired for as long as the warning
                    // is on screen.
                    final Activity activity = this.acquireActivity();
                    if (activity != null) {
                        StringBuilder message = new StringBuilder();
                        message.append("Some shortcuts were removed as they were referring no longer available quotelists:");
                        if (invalidTabItemsForRemote.size() > 0) {
                            message.append("\n");
                            message.append("- ");
                            // Names are joined with ", " and no comma follows the last one, while
                            // each stale item is removed from the shared tab list in the same
                            // pass.
                            for (int i=0 ; i<invalidTabItemsForRemote.size() ; i++) {
                                GeneralTabItem invalidTabItem = invalidTabItemsForRemote.get(i);
                                message.append(invalidTabItem.getName());
                                if (i < invalidTabItemsForRemote.size() -1) {
                                    message.append(", ");
                                }
                                tabItems.remove(invalidTabItem);
                            }
                            message.append(" (from online quote lists)");
                        }
                        if (invalidTabItemsForWorkspaces.size() > 0) {
                            message.append("\n");
                            message.append("- ");
                            for (int i=0 ; i<invalidTabItemsForWorkspaces.size() ; i++) {
                                OnlineWorkspaceQuoteListTabItem invalidTabItem = invalidTabItemsForWorkspaces.get(i);
                                message.append(invalidTabItem.getName());
                                if (i < invalidTabItemsForWorkspaces.size() -1) {
                                    message.append(", ");
                                }
                                tabItems.remove(invalidTabItem);
                            }
                            message.append(" (from online workspace quote lists)");
                        }
                        // The tab list has just been changed in place, so tab loading is restarted
                        // and the flag is broadcast before the current activity is asked to
                        // redraw.
                        EditableTabActivity.startTabLoadTask();
                        FlagDispatcher.getInstance().notifyFlags(8);
                        if (activity instanceof EditableTabActivity) {
                            ((EditableTabActivity)activity).refreshIfChanged();
                        }

                        // The dialog has only a neutral dismiss button with no click handler; the
                        // release happens in the dismiss listener set below.
                        final CustomDialog dialog = new CustomDialog(activity);
                        dialog.setTitle(getString(R.string.warningTitle));
                        dialog.setMessage(message.toString());
                        dialog.setButtonFromResource(DialogInterface.BUTTON_NEUTRAL, R.string.dismissButton, null);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                releaseActivity();
                            }
                        });
                        dialog.show();
                    }
                }
            }
    }

    /**
     * Refreshes the tab container, whether it is the current activity or that activity's parent,
     * and then releases the activity it acquired at once.
     */
    public void runPendingAction() {
        final Activity activity = this.acquireActivity();
        if (activity != null) {
            if (activity instanceof EditableTabActivity)
                ((EditableTabActivity)activity).refreshIfChanged();
            else if (activity.getParent() instanceof EditableTabActivity)
                ((EditableTabActivity)activity.getParent()).refreshIfChanged();

            this.releaseActivity();
        }
    }

    /**
     * Held in a field so that getChangeListener always returns the same instance; it passes remote
     * and local registries and templates to removeStaleShortcuts in that order.
     */
    private final QuoteListsController.Listener changeListener = new QuoteListsController.Listener() {
        @Override
        public void onLoaded(final QuoteListRegistry remoteRegistry,
                             final QuoteListRegistry localRegistry,
                             final QuoteListTemplate remoteTemplates,
                             final QuoteListTemplate localTemplates) {
            removeStaleShortcuts(remoteRegistry, localRegistry, remoteTemplates, localTemplates);
        }
    };

    public MarketCollection getMarketCollection() {
        return getSessionState().getMarketCollection();
    }

    @Override
    public final QuoteListsController.Listener getChangeListener() {
        return this.changeListener;
    }

    @Override
    public final SessionInfo fetchConfiguration(RunState args, AppConfig appConfig, ApplicationConfig credentials,
                                           boolean missingInternetConnection, boolean isFirstInitialization) throws Exception {
        // Must run before anything that reads the configuration; loadConfig does nothing if the
        // configuration is already loaded.
        loadConfig(args);
        String userName = credentials.getUsername();
        String password = credentials.getPasswordHash();
        String server = credentials.getGroup();
        String appKey = credentials.getCountry();
        String appId = credentials.getCountryCode();
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.log(Level.FINEST,
                    "missingInternetConnection=" + missingInternetConnection + " isFirstInitialization=" + isFirstInitialization + " applicationConfigFile=" + appConfig);
        }
        LoginStatus status = LoginStatus.MISSING_CREDENTIALS;
        NewsFeedRequest session;
        // All five credential values must be non-null before a login is attempted; if any is
        // missing the result carries MISSING_CREDENTIALS and a null session.
        if (userName != null && password != null && server != null && appKey != null && appId != null) {
            // The subclass provides the login processor; the current session state is passed in so
            // that the login can reuse it, and the result pair gives the status and the new
            // session.
            Pair<LoginStatus, NewsFeedRequest> result = createLoginProcessor(new UserConfigStore(credentials.getContext(), server), appConfig, this,
                    userName, password, server, new LoginCredentials(appId, appKey)).login(args, isFirstInitialization, getSessionState());
            status = result.getKey();
            session = result.getValue();
        } else {
            session = null;
        }
        return new SessionInfo(appConfig, session, status, userName, server, appId);
    }

    public final NewsFeedRequest getSessionState() {
        // Casts whatever the base class holds as its connection checker; the cast fails if that
        // object is not a NewsFeedRequest.
        return (NewsFeedRequest) super.getConnectionChecker();
    }

    public NewsProviderList getNewsSource() {
        return getSessionState().getNewsSource();
    }

    public OnlineQuoteListManager getOnlineQuoteListManager() {
        // The session's sorter exposes two sources: the first is used as the online quote list
        // manager and the second as the online workspace manager.
        return getSessionState().getSorter().getFirstSource();
    }

    public OnlineWorkspaceManager getOnlineWorkspaceManager() {
        return getSessionState().getSorter().getSecondSource();
    }

    /**
     * Maps an instrument code prefix to a category number, unlike getCode, which uses the
     * configured type tree and TYPE_CODES; a null code or an unknown prefix gives 0, and both "B"
     * and "XF" give 2, so "XF12" returns 2.
     */
    @Override
    public byte getInstrumentCategory(String code) {
        if (code != null) {
            if (code.startsWith("S")) {
                return 1;
            }
            if (code.startsWith("B")) {
                return 2;
            }
            if (code.startsWith("I")) {
                return 4;
            }
            if (code.startsWith("F")) {
                return 3;
            }
            if (code.startsWith("O")) {
                return 5;
            }
            if (code.startsWith("XS")) {
                return 0;
            }
            if (code.startsWith("W")) {
                return 6;
            }
            if (code.startsWith("XF")) {
                return 2;
            }
            if (code.startsWith("M")) {
                return 7;
            }
        }
        return 0;
    }

    @Override
    public ItemRegistry getRepository() {
        return getConfigState().getFieldRegistry();
    }

    @Override
    public Class<?> getLoginActivityClass() {
        return LoginActivity.class;
    }

    @Override
    public Class<?> getRegistrationActivityClass() {
        return SungardRegistrationActivity.class;
    }

    @Override
    public SearchManager createSearchManager() {
        // A new search manager is built on every call, titled with the application title, and
        // stored in dataHolder before it is returned.
        dataHolder = new InstrumentSearchLoader(getTitle());
        return dataHolder;
    }

    /**
     * Finds the first top-level type whose code is a prefix of the given code and searches only
     * that branch depth-first for a node coded exactly as the code or the code plus "."; the code
     * must be non-null, and it is returned unchanged when nothing matches.
     */
    @Override
    public final String resolveString(String code) {
        List<FieldTreeTypeDTO> types = getConfigState().getTypeTree().getChildren();
        int i = 0;
        while (i < types.size()) {
            FieldTreeTypeDTO type = types.get(i);
            if (!code.startsWith(type.getCode())) {
                i++;
                continue;
            }
            // Children are pushed in order, so the last child is examined first; the first exact
            // match found is the one returned.
            Stack stack = new Stack<>();
            stack.push(type);
            while (!stack.isEmpty()) {
                FieldTreeTypeDTO node = (FieldTreeTypeDTO) stack.pop();
                String nodeCode = node.getCode();
                if (nodeCode.equals(code) || nodeCode.equals(code + ".")) {
                    return node.getName();
                }
                List children = node.getChildren();
                for (int j = 0; j < children.size(); j++) {
                    stack.push(children.get(j));
                }
            }
            // After one matching top-level branch has been searched, the other top-level types are
            // never tried.
            break;
        }
        return code;
    }

    @Override
    public final QuotePageGroup createNavigationTarget(QuoteView quote) {
        // The type comes from getCode, which yields 100 when it cannot resolve the quote; a group
        // whose page id is 100 therefore matches such quotes directly.
        byte type = getCode(quote);
        QuotePageGroup fallback = null;
        // An exact page-id match is returned at once; otherwise the last group with page id 100 is
        // kept as the fallback, and null is returned when there is neither.
        for (QuotePageGroup group : appManager.getLayouts()) {
            if (group.getPageId() == type) {
                return group;
            }
            if (group.getPageId() == 100) {
                fallback = group;
            }
        }
        return fallback;
    }

    @Override
    public final Class<?> getEditQuotesActivityClass() {
        return SungardEditQuotesActivity.class;
    }

    @Override
    public List<String> getSymbols() {
        // Returns a newly built list of two package names on every call, so callers may change it.
        List<String> packages = new ArrayList<>();
        packages.add("com.twitter.android");
        packages.add("mail");
        return packages;
    }

    @Override
    public BaseNewsFragment getPreferences() {
        return new NewsSearchFragment();
    }

    @Override
    public NamedTarget openEventStream(String query, NamedTimestamp timestamp) {
        // News, stream and symbol-list requests all share the session's story-list filter and the
        // application title.
        SymbolFilter filter = getSessionState().getStore().getStoryLists();
        return new NewsQueryRequest(query, timestamp, getTitle(), filter);
    }

    @Override
    public NamedTarget createEventStream(String query, NamedTimestamp timestamp) {
        SymbolFilter filter = getSessionState().getStore().getStoryLists();
        return new StreamQueryRequest(query, timestamp, getTitle(), filter);
    }

    @Override
    public NamedTimestamp createSession(String name, long time, String value1, String value2, String value3, String value4, Boolean flag) {
        // Simply wraps the arguments in a QueryParams, which callers then pass to openEventStream
        // or createEventStream as the timestamp argument.
        return new QueryParams(name, time, value1, value2, value3, value4, flag);
    }

    @Override
    public StringHolder createRequest(String[] symbols, String query, int count) {
        SymbolFilter filter = getSessionState().getStore().getStoryLists();
        return new SymbolListProvider(symbols, query, count, getTitle(), filter);
    }

    @Override
    public BaseQuotePageFragment createQuoteFragment() {
        return new QuoteListTabFragment();
    }

    @Override
    public QuoteListController createQuoteListController(Handler handler, int mode, boolean editable, QuoteListHost host) {
        // The adapter receives the session's service wrapper and story filter, the profile
        // properties and this application, which it uses as its field host for formatting.
        QuoteMonitor monitor = getSessionState().getServiceWrapper();
        SymbolFilter filter = getSessionState().getStore().getStoryLists();
        HashMap<String, String> parameters = appManager.getProfile().getProperties();
        QuoteListAdapter adapter = new QuoteListAdapter(handler, mode, editable, host, getQuoteListStore(), this, monitor, filter, parameters);
        return adapter;
    }

    @Override
    public void onAppStart() {
        List<TabItem> tabItems = AppNavigator.getTabItems();
        TabItem quoteListsTab = null;
        TabItem marketsTab = null;
        TabItem alertCentralTab = null;
        TabItem settingsTab = null;
        // The scan stops early once all four fixed tabs have been found, so a long tab list is not
        // walked to the end.
        for (int i = 0; i < tabItems.size() && (quoteListsTab == null || marketsTab == null || alertCentralTab == null || settingsTab == null); i++) {
            TabItem tab = tabItems.get(i);
            if ("QuoteLists".equals(tab.getId())) {
                quoteListsTab = tab;
            } else if ("Markets".equals(tab.getId())) {
                marketsTab = tab;
            } else if ("AlertCentral".equals(tab.getId())) {
                alertCentralTab = tab;
            } else if ("Settings".equals(tab.getId())) {
                settingsTab = tab;
            }
        }
        if (quoteListsTab == null) {
            // Missing fixed tabs are added at the end of the list in the order quote lists,
            // markets, alert central, settings.
            tabItems.add(new GeneralTabItem((byte) 3, getString(R.string.quoteListsTab), "QuoteLists", true));
        }
        if (marketsTab == null) {
            tabItems.add(new GeneralTabItem((byte) 4, getString(R.string.marketsTab), "Markets", true));
        }
        if (alertCentralTab == null) {
            tabItems.add(new GeneralTabItem((byte) 6, getString(R.string.alertCentralTab), "AlertCentral", true));
        }
        if (settingsTab == null) {
            tabItems.add(new GeneralTabItem((byte) 7, getString(R.string.settingsTab), "Settings", true));
        } else {
            // An existing settings tab gets its name reset from the string resource; the other
            // existing tabs keep the names they already have.
            settingsTab.setName(getString(R.string.settingsTab));
        }
    }

    public QuoteTreeNode getQuoteTree() {
        return getSessionState().getPageInfo();
    }

    public StoryClient getStoryClient() {
        return getSessionState().getStore();
    }

    public final void loadConfig(RunState args) throws IOException {
        // Synchronizing on the holder lets only one thread load; a second caller waits and then
        // sees the value that is already set.
        synchronized (configHolder) {
            if (configHolder.getValue() == null) {
                AssetManager assets = getAssets();
                WorkspaceDataLoader loader = new WorkspaceDataLoader();
                // If loadAll throws, the holder stays null and the exception propagates, so a
                // later call tries the load again.
                loader.loadAll(assets, args);
                configHolder.setValue(loader);
                // The field index is published globally only after the loader is stored, so code
                // that reads the provider sees a configuration that is fully loaded.
                ProviderHolder.getInstance().setProvider(loader.getFieldIndex());
            }
        }
    }

    /**
     * Null until loadConfig has completed; fetchConfiguration calls loadConfig before anything else.
     */
    private WorkspaceDataLoader getConfigState() {
        return configHolder.getValue();
    }

    @Override
    public final QuoteContext getFieldCodes() {
        return getConfigState().getFieldIndex();
    }

    /**
     * A FieldTableResponse holds no entries (no stream message carries one), so there is nothing
     * to register: the field codes stay as loadFieldsMapping read them from fieldsMapping.txt.
     */
    @Override
    public void update(FieldTableResponse fieldTable) {
    }

    @Override
    public boolean matches(QuoteView quote) {
        byte type = getCode(quote);
        // Only the quote types 0 and 10 count as a match; these are the values TYPE_CODES assigns
        // to the "XS" and "XF" prefixes.
        return type == 0 || type == 10;
    }

    // Resolves the quote type from the instrument code field; 100 when no type matches.
    @Override
    public final byte getCode(QuoteView quote) {
        // A quote with no name source, or with no value in the code field, resolves to 100.
        NameSource fields = quote.getNameSource();
        if (fields != null) {
            String code = fields.getName((short) 16463);
            if (code == null) {
                return 100;
            }
            // Only the first top-level type whose code is a prefix of the quote's code is
            // searched; after that branch, 100 is returned whether or not anything matched.
            List<FieldTreeTypeDTO> types = getConfigState().getTypeTree().getChildren();
            for (int i = 0; i < types.size(); i++) {
                FieldTreeTypeDTO type = types.get(i);
                if (code.startsWith(type.getCode())) {
                    Stack stack = new Stack<>();
                    stack.push(type);
                    while (!stack.isEmpty()) {
                        FieldTreeTypeDTO node = (FieldTreeTypeDTO) stack.pop();
                        // On the first node whose code is a prefix, the parent walk looks up
                        // TYPE_CODES against the quote's code itself, not against the node. For
                        // example, a code "B123" under a matching node returns 4, and a code with
                        // no listed prefix returns 100.
                        if (code.startsWith(node.getCode())) {
                            for (; node != null; node = node.getParent()) {
                                Byte typeCode = null;
                                for (Map.Entry<String, Byte> entry : TYPE_CODES.entrySet()) {
                                    if (code.startsWith(entry.getKey())) {
                                        typeCode = entry.getValue();
                                        break;
                                    }
                                }
                                if (typeCode != null) {
                                    return typeCode;
                                }
                            }
                            return 100;
                        }
                        List children = node.getChildren();
                        for (int j = 0; j < children.size(); j++) {
                            stack.push(children.get(j));
                        }
                    }
                    return 100;
                }
            }
            return 100;
        }
        return 100;
    }

    @Override
    public final Class<?> getGlobalSearchActivityClass() {
        return SungardGlobalSearchActivity.class;
    }

    @Override
    public Class<?> getSearchActivityClass() {
        return SungardNewsSearchActivity.class;
    }

    @Override
    public void onResumeCallback() {
        // Shows a dialog only when a previous termination found no activity; when there is still
        // no activity, the flag stays true and the next resume tries again.
        if (shortcutCheckPending != null && shortcutCheckPending) {
            Activity activity = acquireActivity();
            if (activity != null) {
                showSessionTerminatedDialog(activity);
            }
        }
    }

    @Override
    public final void refreshData() {
        // The notice may arrive on any thread, so the handling is posted to the main handler,
        // where the dialog is created and the flag changed.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AbstractCommonApplication.this.handleSessionTerminated();
            }
        });
    }

    private void handleSessionTerminated() {
        // A pending or visible dialog makes the flag non-null, so repeated notices are ignored
        // until that dialog is dismissed.
        if (shortcutCheckPending == null) {
            Activity activity = acquireActivity();
            if (activity == null) {
                // No visible activity yet; the dialog is shown once one becomes available.
                shortcutCheckPending = true;
            } else {
                showSessionTerminatedDialog(activity);
            }
        }
    }

    private void showSessionTerminatedDialog(Activity activity) {
        // Set before showing so that onResumeCallback does not open a second dialog.
        shortcutCheckPending = false;
        NewsFeedRequest session = getSessionState();
        // Without a session no dialog is shown, but the activity is still released and the flag is
        // reset so that a later notice is handled again.
        if (session != null) {
            new SessionTerminatedDialog(activity, appManager, session.getConnectionSettings()) {
                @Override
                public void onDismissed() {
                    // Dismissal releases the activity acquired by the caller and clears the flag
                    // to idle, which allows a new termination notice to show a dialog.
                    AbstractCommonApplication.this.releaseActivity();
                    AbstractCommonApplication.this.shortcutCheckPending = null;
                    super.onDismissed();
                }
            }.execute(getExecutor());
        } else {
            releaseActivity();
            shortcutCheckPending = null;
        }
    }

    public FieldTreeTypeDTO getInstrumentTypeTree() {
        return getConfigState().getTypeTree();
    }

    public FieldTreeTypeDTO getFieldTree() {
        // Builds a new tree on every call from the session's market lines and market country
        // lines, filtered by the story filter.
        SymbolFilter filter = getSessionState().getStore().getStoryLists();
        List<String> keys = getSessionState().getMarketCountryLines();
        return WorkspaceDataLoader.buildFieldTree(getSessionState().getMarketLines(), keys, filter);
    }

    public FieldTreeTypeDTO getMarketTree() {
        return getConfigState().getCurrencyCodes();
    }

    public FieldTreeTypeDTO getRegionTree() {
        return getConfigState().getCountryCodes();
    }

    public FieldTreeTypeDTO getSectorTree() {
        return getConfigState().getSubjectCodes();
    }

    @Override
    public void registerListener(CodedStringMessage message) {
        NewsFeedRequest session = getSessionState();
        if (session != null) {
            // Ignored when there is no session; otherwise the message goes to the session's
            // service wrapper as a connection event.
            session.getServiceWrapper().onConnectionEvent(message);
        }
    }

    @Override
    public final CellRenderer createRow(ItemDescriptor item, QuoteView quote) {
        NameSource fields = quote.getNameSource();
        short fieldId = item.getId();
        // The starting text comes through the field fallbacks in getFieldValue, and it is returned
        // unchanged unless the item's format code is 11 and the value can be parsed.
        String text = getFieldValue(fieldId, fields);
        Byte formatType = item.getCode();
        String suffix = null;
        Double value = null;
        int decimals = 0;
        if (formatType != null && 11 == item.getCode().byteValue()) {
            QuoteContext context = getFieldCodes();
            short bidAskField = context.getBidAskFieldId();
            // For the bid/ask field: ask was bracketed; otherwise: append a percent sign.
            boolean wrapOrPercent = true;
            // For the bid/ask field, the text is rebuilt from the separate bid and ask fields; it
            // is left as is when either is blank or "N/A" in any letter case.
            if (fieldId == bidAskField) {
                String bid = fields.getName(context.getBidFieldId());
                if (!StringUtils.isBlank(bid) && !"N/A".equalsIgnoreCase(bid)) {
                    String ask = fields.getName(context.getAskFieldId());
                    if (!StringUtils.isBlank(ask) && !"N/A".equalsIgnoreCase(ask)) {
                        boolean bidBracketed;
                        // Surrounding brackets are removed before the numeric check; a bracketed
                        // bid or a bracketed ask makes the result bracketed.
                        if (bid.length() > 0 && bid.charAt(0) == '[' && bid.charAt(bid.length() - 1) == ']') {
                            bid = bid.substring(1, bid.length() - 1);
                            bidBracketed = true;
                        } else {
                            bidBracketed = false;
                        }
                        if (ask.length() > 0 && ask.charAt(0) == '[' && ask.charAt(ask.length() - 1) == ']') {
                            ask = ask.substring(1, ask.length() - 1);
                        } else {
                            wrapOrPercent = false;
                        }
                        if (NumberUtils.isNumeric(bid) && NumberUtils.isNumeric(ask)) {
                            value = Double.parseDouble(bid);
                            // Append the part of the ask that differs from the bid.
                            for (; decimals < bid.length() && decimals < ask.length() && suffix == null; decimals++) {
                                if (bid.charAt(decimals) != ask.charAt(decimals)) {
                                    suffix = "/" + ask.substring(decimals);
                                }
                            }
                            // The loop index is replaced by the real number of decimal places, so
                            // the renderer gets the precision of the bid and not the length of the
                            // common prefix.
                            decimals = QuoteRowView.decimalPlaces(quote.getQuote(), value.doubleValue());
                            String formatted = QuoteRowView.formatPrice(decimals, value.doubleValue());
                            if (suffix != null) {
                                formatted = formatted + suffix;
                            }
                            // Continuing the example with both sides bracketed, the text becomes
                            // "[" plus the formatted bid plus "/50" plus "]"; when bid equals ask,
                            // there is no suffix.
                            text = bidBracketed || wrapOrPercent ? "[" + formatted + "]" : formatted;
                        }
                    }
                }
            } else if (NumberUtils.isNumeric(text)) {
                value = Double.parseDouble(text);
                // Fields in the extra index set use the item's order as their decimal count, or 2
                // when that is not positive, and get " %" appended; so 3.5 with order 0 is
                // formatted with 2 decimals and a percent sign.
                if (getFieldCodes().getExtraIndexes().contains((int) fieldId)) {
                    decimals = item.getOrder() > 0 ? item.getOrder() : 2;
                } else {
                    // Other numeric fields take their decimals from the quote and get no percent
                    // sign; text that is not numeric keeps a null value and 0 decimals.
                    decimals = QuoteRowView.decimalPlaces(quote.getQuote(), value.doubleValue());
                    wrapOrPercent = false;
                }
                text = QuoteRowView.formatPrice(decimals, value.doubleValue());
                if (wrapOrPercent) {
                    text = text + " %";
                }
            }
        }
        return new CellRenderer(value, text, decimals);
    }

    /**
     * Like createRow, but it converts between currencies and keeps any surrounding
     * brackets. The returned value is the unconverted parsed number. Only the text shows the
     * converted amount.
     */
    @Override
    public final CellRenderer createRowWithOptions(ItemDescriptor item, QuoteView quote, ValueConverter options, String currency) {
        NameSource fields = quote.getNameSource();
        short fieldId = item.getId();
        String text = getFieldValue(fieldId, fields);
        // When the field and its fallbacks have no text, the renderer has a null value, null text
        // and 0 decimals.
        if (text == null) {
            return new CellRenderer(null, null, 0);
        }
        int length = text.length();
        int decimals = 0;
        boolean percent = true;
        boolean bracketed;
        if (length > 0 && text.charAt(0) == '[' && text.charAt(text.length() - 1) == ']') {
            text = text.substring(1, text.length() - 1);
            bracketed = true;
        } else {
            bracketed = false;
        }
        Double value = null;
        if (NumberUtils.isNumeric(text)) {
            value = Double.parseDouble(text);
            double doubleValue = value;
            // Conversion needs a converter, a non-blank target currency and a field the converter
            // supports. The field read here as the quote's currency must also be non-blank, not
            // "N/A" and different from the target, in any letter case.
            if (options != null && !StringUtils.isBlank(currency) && options.isSupported(fieldId)) {
                String quoteCurrency = fields.getName((short) 16007);
                if (!StringUtils.isBlank(quoteCurrency) && !quoteCurrency.equalsIgnoreCase("N/A") && !quoteCurrency.equalsIgnoreCase(currency)) {
                    doubleValue = options.convert(quoteCurrency, currency, doubleValue);
                }
            }
            // The decimal count follows the converted number, not the parsed one, so converting
            // can change the precision shown.
            boolean contains = getFieldCodes().getExtraIndexes().contains((int) fieldId);
            int defaultDecimals = 2;
            if (contains) {
                decimals = item.getOrder() > 0 ? item.getOrder() : defaultDecimals;
            } else {
                // Quotes that getCode resolves to type 1 always show 2 decimals; other non-extra
                // fields take their decimals from the quote.
                if (getCode(quote) != 1) {
                    decimals = QuoteRowView.decimalPlaces(quote.getQuote(), doubleValue);
                } else {
                    decimals = 2;
                }
                percent = false;
            }
            String formatted = QuoteRowView.formatPrice(decimals, doubleValue);
            // A percent-field text such as "[5]" with order 0 comes out as the formatted 5 with 2
            // decimals, followed by " %" and wrapped back in brackets.
            text = percent ? formatted + " %" : formatted;
            if (bracketed) {
                text = "[" + text + "]";
            }
        }
        return new CellRenderer(value, text, decimals);
    }

    // Falls back to related fields when the requested one has no value.
    public static String getFieldValue(short fieldId, NameSource fields) {
        // Only blank text or the exact string "N/A" triggers a fallback; this check is
        // case-sensitive, unlike the "N/A" checks in createRow.
        String value = fields.getName(fieldId);
        if (StringUtils.isBlank(value) || "N/A".equals(value)) {
            // Each of the four listed fields has one fallback field, and the fallback's value is
            // returned as it is, even if it is blank too.
            if (fieldId == 16002) {
                value = fields.getName((short) 16012);
            } else if (fieldId == 16011) {
                value = fields.getName((short) 16201);
            } else if (fieldId == 16004) {
                value = fields.getName((short) 16199);
            } else if (fieldId == 16005) {
                value = fields.getName((short) 16200);
            }
        }
        return value;
    }

    public String getExtraText() {
        // Returns null here; subclasses may override it to supply extra text.
        return null;
    }

    /**
     * Called by fetchConfiguration with a fresh user config store and the credential values; the
     * processor it returns performs the actual login.
     */
    public abstract LoginProcessor createLoginProcessor(UserConfigStore configStore, AppConfig appConfig, AppFieldHost host,
                                                        String userName, String password, String server, LoginCredentials callback);

    @Override
    public abstract DrawableState getDrawableState();

    /**
     * Each subclass names the file that holds its quote lists.
     */
    public abstract String getQuoteListsFileName();
}
