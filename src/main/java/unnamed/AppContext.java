package unnamed;

import android.content.Context;

import com.veldefen.datastorage.notifications.Alert;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;
import com.veldefen.ui.views.editableTabs.TabItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton class used to hold application state.
 */
public class AppContext
{

    //
    // Static fields.
    //
    /**
     * Singleton instance
     */
    private static final AppContext INSTANCE = new AppContext();

    //
    // Instance fields
    //
    private final ExecutorService executor; // Executor that executes tasks in multiple threads
    private UserAccount dataSource; // Holds user info
    private AppEnvironment settings; //Holds all application settings
    private AppConfig config; // Holds application configuration

    private FeedManager session; // Holds user work space
    private ScaleHolder store;

    private boolean enabled;
    private boolean configLoaded;
    private List<Alert> alerts;

    /**
     * @return the singleton instance
     */
    public static AppContext getInstance()
    {
        // Created once when the class loads, so this never returns null and needs no locking.
        return INSTANCE;
    }

    /**
     * Class constructor.
     */
    private AppContext()
    {
        // The session starts empty, with a blank Report and no repository, country code or levels,
        // so session getters work before reloadSession runs. Settings, config and dataSource stay
        // null until their setters are called.
        this.session = new FeedManager(new Report(), null, null, null, false, null);
        this.store = new ScaleHolder();
        this.enabled = false;
        // The cached pool makes threads as needed and reuses idle ones, with no limit on how many
        // run at once. Nothing here shuts it down.
        this.executor = Executors.newCachedThreadPool();
    }

    /**
     * @return the dataSource
     */
    @Deprecated
    public UserAccount getDataSource()
    {
        return this.dataSource;
    }

    /**
     * Configure the DataSource for this instance of the application.
     *
     * @param dataSource the {@link UserAccount} to be set
     */
    public void setDataSource(UserAccount dataSource)
    {
        this.dataSource = dataSource;
    }

    /**
     * Used for running tasks on multiple threads
     */
    public Executor getExecutor()
    {
        return this.executor;
    }

    /**
     * Defines the application settings.
     *
     * @param settings the settings to set
     */
    public void setSettings(AppEnvironment settings)
    {
        this.settings = settings;
    }

    /**
     * Retrieve the settings of the application.
     *
     * @return the application settings
     */
    public AppEnvironment getSettings()
    {
        return this.settings;
    }

    /**
     * Retrieve the configuration details of the application.
     *
     * @return the application configuration details
     */
    public AppConfig getConfig()
    {
        return this.config;
    }

    /**
     * Defines the current application configuration. This cannot be null.
     *
     * @param config the application configuration details to set
     */
    public void setConfig(AppConfig config)
    {
        // Null is rejected here, but the version getters still check for null because config is
        // unset until the first call.
        if (config == null)
        {
            throw new NullPointerException("The application configuration file cannot be null.");
        }
        this.config = config;
    }

    /**
     * Retrieve the currently set session.
     *
     * @return an instance of {@link FeedManager} holding the set session
     */
    public FeedManager getSession()
    {
        return this.session;
    }

    /**
     * Defines the application session.
     *
     * @param session the session to set
     */
    public void setSession(FeedManager session)
    {
        this.session = session;
    }

    /**
     * Reconfigures the session with the specified {@link Report}, {@link Boolean}
     * cps timestamp setting (null for default), the preference for showing
     * full exchange description, the currency preferences for display, and levels
     * to filter from the data stream.
     *
     * @param config       {@link Report} to reconfigure the session with
     * @param cps          setting for display of cps timestamps
     * @param exchangeDesc how to show exchange-descriptions
     * @param levels       list of levels to filter from the data
     */
    public void reloadSession(Report config, Boolean cps, boolean exchangeDesc, ArrayList<QuoteAlert> levels)
    {
        // Settings and dataSource must both be set before this call, or it throws
        // NullPointerException.
        ItemRegistry repo = this.getSettings().getRepository();
        // Replaces the session object, so a FeedManager taken earlier from getSession() still
        // refers to the old session.
        this.session = new FeedManager(config, repo, cps, this.dataSource.getIsoCountryCode(), exchangeDesc, levels);
    }

    /**
     * Retrieve the report of the current session.
     *
     * @return the report of the session
     */
    public Report getProfile()
    {
        return this.session.getSettings();
    }

    /**
     * Retrieve a list of filters from the "Filters" data section.
     *
     * @return a List of {@link FilterItem} from the report
     */
    public List<FilterItem> getEntries()
    {
        return this.getProfile().getTheme().getFilters();
    }

    /**
     * Retrieve the entry at the specified index of the session.
     *
     * @param index index of the entry to retrieve
     * @return a {@link QuoteSymbol} at the specified index
     */
    public QuoteSymbol getEntryAt(int index)
    {
        return this.session.findArticleById(index);
    }

    /**
     * Retrieves the configuration details of the current application
     * locale.
     *
     * @return the {@link QuoteSource} configuration details
     */
    public QuoteSource getLocale()
    {
        return ServerFactory.getInstance();
    }

    /**
     * Replaces the session with an empty one and clears the stored alerts.
     *
     * @param code unused
     */
    public void resetSession(int code)
    {
        // This is the same empty session the constructor builds.
        this.session = new FeedManager(new Report(), null, null, null, false, null);
        // Runs after the swap, so it clears the labels of the new empty report.
        this.setSortOrder((PageGroup) null);
        if (this.alerts != null)
        {
            // Clearing in place also empties the list for any caller still holding it from
            // getAlerts or setAlerts.
            this.alerts.clear();
        }
        this.alerts = null;
    }

    /**
     * Retrieve the version name of the application.
     *
     * @return a string holding the version name
     */
    public String getVersionName()
    {
        return this.settings.getServerUrl();
    }

    /**
     * @return the value from the configuration, or -1 if no configuration is set
     */
    public float getMinimumVersion()
    {
        // -1 lets callers compare versions before any configuration has arrived.
        return this.config == null ? -1.0F : this.config.getVersion();
    }

    /**
     * @return the value from the configuration, or -1 if no configuration is set
     */
    public float getLatestVersion()
    {
        return this.config == null ? -1.0F : this.config.getVersionUser();
    }

    /**
     * Retrieve details of the network connection status of the application.
     *
     * @return a boolean representing the network status
     */
    public boolean isNetworkAvailable()
    {
        return getMinimumVersion() == -1.0F;
    }

    /**
     * Retrieve the price scale of the current application session.
     *
     * @return a float representing the price scale.
     */
    public float getPriceScale()
    {
        return this.session.getSettings().getScale();
    }

    /**
     * Retrieve the row count for the session.
     *
     * @return the number of rows set for the active section
     */
    public int getRowCount()
    {
        return this.session.getCount();
    }

    public QuoteGroup getInstrument(String lookup)
    {
        WorkspaceBase data = this.session.findSection(lookup);
        // Null when no section matches the lookup.
        if (data != null)
        {
            return data.getBasicWorkspace();
        }
        return null;
    }

    public WorkspaceBase getInstrumentEntry(String lookup)
    {
        return this.session.findSection(lookup);
    }

    /**
     * Retrieves information on the existence of instrument data on the specified
     * instrument.
     *
     * @param lookup the name or lookup to be checked
     * @return a boolean indicating if an instrument with the specified
     * name or lookup exists or not
     */
    public boolean hasInstrument(String lookup)
    {
        // True only when a section matches and its basic workspace is non-null.
        return this.getInstrument(lookup) != null;
    }

    /**
     * Retrieve the collection of categories stored within the session.
     *
     * @return the list of categories
     */
    public List<QuoteAlert> getCategories()
    {
        return this.session.getSettings().getOptions().getItems();
    }

    /**
     * Retrieves the region associated with the specified session settings.
     *
     * @return a String representation of the region associated with the session.
     */
    public String getRegion()
    {
        QuoteConfigSet set = this.session.getSettings().getLayout();
        if (set != null)
        {
            return set.getId();
        }
        return null;
    }

    /**
     * Retrieves the {@link GroupSettings} configured for the provided
     * {@link AppContext}.
     *
     * @return server configuration for the session
     */
    public GroupSettings getServerConfig()
    {
        return this.config.getGroupSettings();
    }

    /**
     * Retrieve the network configuration details as defined by the
     * provided {@link StyleSet} from the session.
     *
     * @return the network configuration details for the session
     */
    public StyleSet getNetworkConfig()
    {
        return this.config.getSkins();
    }

    /**
     * Retrieve the active language code string attached to the
     * {@link AppContext}.
     *
     * @return the language code string as specified in the {@link AppContext}.
     */
    public String getLanguageCode()
    {
        return this.session.getSettings().getDateFormat();
    }

    /**
     * Matching ignores case and the first match wins. Session categories are searched first, then
     * editable groups in index order. A null name returns null.
     */
    public QuoteAlert findCategory(String name)
    {
        QuoteAlert result = null;
        if (name == null)
        {
            return null;
        }

        // match on the session categories first
        for (QuoteAlert workspace : this.getCategories())
        {
            // Category keys must be non-null, or equalsIgnoreCase throws.
            if (workspace.getKey().equalsIgnoreCase(name))
            {
                result = workspace;
                break;
            }
        }

        // search through all category entry item names
        if (result == null)
        {
            // Groups whose basic workspace is not editable are skipped.
            for (int index = 0; index < this.session.getCount(); index++)
            {
                // retrieve the quote group at the specified index
                QuoteGroup data = this.session.getFeedRefAt(index).getBasicWorkspace();

                // only search the category list if configured to be editable
                if (data.isEditable())
                {
                    // search the categories of the group
                    for (QuoteAlert category : data.getFilter().getItems())
                    {
                        if (category.getKey().equalsIgnoreCase(name))
                        {
                            // update result and return immediately
                            result = category;
                            // Returning here gives the same result as breaking out of both loops.
                            return result;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Retrieve the collection of alerts stored within the application.
     *
     * @return the list of alerts
     */
    public List<Alert> getAlerts()
    {
        return this.alerts;
    }

    /**
     * Defines the collection of alerts stored within the application.
     *
     * @param alerts List of alerts to set
     */
    public void setAlerts(List<Alert> alerts)
    {
        this.alerts = alerts;
    }

    /**
     * Retrieve the current active display configuration ordering the
     * quote section data in the active session.
     *
     * @return the active configuration for the session
     */
    public PageGroup getSortOrder()
    {
        return this.session.getSettings().getLabels();
    }

    /**
     * Defines the active display configuration for the current
     * session.
     *
     * @param group display configuration to set
     */
    public void setSortOrder(PageGroup group)
    {
        this.session.getSettings().setLabels(group);
    }

    public List<QuotePageGroup> getLayouts()
    {
        return this.session.getSettings().getSections();
    }

    /**
     * Retrieves the list of symbol names mapped by their descriptors in the session.
     *
     * @return A Map of descriptors and symbol names.
     */
    public Map<Integer, String> getSymbolNames()
    {
        Map<Integer, String> result = null;
        ViewSettings format = this.session.getSettings().getFormatSettings();
        // Never returns null: when format settings or names are missing, the result is an empty
        // map.
        if (format != null && format.getNames() != null)
        {
            result = format.getNames().getEntries();
        }
        return result != null ? result : Collections.<Integer, String>emptyMap();
    }

    /**
     * Retrieves the symbol display name for the session.
     *
     * @return A String contained in the report.
     */
    public String getDisplayName()
    {
        String result = null;
        ViewSettings format = this.getProfile().getFormatSettings();
        // Unlike getSymbolNames, this assumes the format settings are non-null.
        if (format.getNames() != null)
        {
            result = format.getNames().getName();
        }
        return result;
    }

    /**
     * Retrieve a list of items for the fields.
     *
     * @return a List of {@link ItemDescriptor} with a collection.
     */
    public ItemList<ItemDescriptor> getRecordSource()
    {
        return this.getProfile().getFormatSettings().getItems();
    }

    /**
     * Retrieve an item from within a session based on the
     * corresponding descriptor.
     *
     * @param descriptor descriptor identifying the item to retrieve
     * @return {@link ItemDescriptor} if existing, or else null
     */
    public ItemDescriptor getRecord(short descriptor)
    {
        return this.session.getItem(descriptor);
    }

    /**
     * Retrieve an entry from a session based on the lookup name.
     *
     * @param lookup lookup name of the entry
     * @return {@link QuoteSymbol} if it exists, null if it does not exist
     */
    public QuoteSymbol getEntryByName(String lookup)
    {
        return this.session.findArticleByName(lookup);
    }

    /**
     * Retrieves a list of services associated with the current state of the class
     *
     * @return A list of services
     */
    public List<MarketItem> getSnapshots()
    {
        // An empty list when the report has no styles. getSnapshot returns null in that case.
        return this.getProfile().getStyles() != null ? this.getProfile().getStyles().getEntries() : Collections.<MarketItem>emptyList();
    }

    public MarketItem getSnapshot(int index)
    {
        return this.getProfile().getStyles() != null ? this.getProfile().getStyles().findEntry(index) : null;
    }

    public String[] getSearchTokens(String input)
    {
        return this.getProfile().getLookups().findValues(input);
    }

    /**
     * Gets collection of quotes from report
     *
     * @return Quote collection
     */
    public Collection<Annotation> getQuotes()
    {
        return this.getProfile().getBounds().getConditions();
    }

    /**
     * Gets collection of news items from report
     *
     * @return News item collection
     */
    public Collection<LabeledCode> getNewsItems()
    {
        return this.getProfile().getBounds().getOptions();
    }

    /**
     * Gets collection of event items from report
     *
     * @return Event item collection
     */
    public Collection<ValueList> getEventItems()
    {
        return this.getProfile().getBounds().getGroups();
    }

    /**
     * Retrieves the help URL associated with the loaded session.
     *
     * @return String representation of the help URL
     */
    public String getHelpUrl()
    {
        return this.getProfile().getLegend().getSource();
    }

    /**
     * Retrieves the feedback URL associated with the loaded session.
     *
     * @return String representation of the feedback URL
     */
    public String getFeedbackUrl()
    {
        return this.getProfile().getLegend().getName();
    }

    /**
     * @param context Context
     * @param tabName Name of tab that is to be deleted
     * @return true if the tab was found, else false.
     * @throws IOException
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     */
    public boolean removeTab(Context context, String tabName) throws IllegalArgumentException, IllegalStateException, IOException
    {
        // The session is changed first. The tab list, the view and the store are updated only when
        // the session actually held the tab.
        boolean removed = this.session.removeByName(tabName);
        if (removed)
        {
            List<TabItem> tabRoots = AppNavigator.getTabItems();
            for (int x = 0; x < tabRoots.size(); x++)
            {
                if (tabRoots.get(x).getId().equals(tabName))
                {
                    tabRoots.remove(x);
                    // Only the first tab with a matching id is removed. Stopping here also avoids
                    // skipping the element that shifts into index x.
                    break;
                }
            }
            // refresh the view and store the changes
            EditableTabActivity.startTabLoadTask();
            FlagDispatcher.getInstance().notifyFlags(8);
            // Needs dataSource set. The store is opened for the user's email value, and the
            // workspaces are saved before the tab's workspace file is removed.
            QuoteListSaver store = new QuoteListSaver(context, this.getDataSource().getEmailValue());
            store.saveWorkspacesWithRefs(this.session, false, this.getSettings().getFieldCodes());
            store.removeWorkspace(tabName, this.isEnabled());
        }
        return removed;
    }

    /**
     * Marks whether a loader has finished applying the configuration; a new loader clears it.
     *
     * @param configLoaded New value
     */
    public void setConfigLoaded(boolean configLoaded)
    {
        this.configLoaded = configLoaded;
    }

    /**
     * @return Current value of the enabled flag
     */
    @Deprecated
    public boolean isEnabled()
    {
        return this.enabled;
    }

    /**
     * Sets the value of the enabled flag
     *
     * @param enabled New value
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public final void openTab(Context context, WorkspaceGroup data, boolean nameSet) throws IllegalArgumentException, IllegalStateException, IOException
    {
        // adds the group to the session and opens a tab for it
        FeedManager base = this.getSession();
        // The group's name is used as both the tab id and its title, and the tab is added at the
        // end of the tab list.
        base.addEntry(data);
        TabItem newTab = new TabItem(data.getName(),
                null,
                data.getName(),
                R.drawable.defaultTab,
                null,
                false);
        AppNavigator.getTabItems().add(newTab);

        // save the new tab group
        EditableTabActivity.startTabLoadTask();
        // Needs dataSource and settings set, the same as removeTab.
        QuoteListSaver store = new QuoteListSaver(context, this.getDataSource().getEmailValue());
        store.saveWorkspacesWithRefs(base, false, this.getSettings().getFieldCodes());

        // only store the group itself when requested
        if (nameSet)
        {
            store.saveGroup(data, this.isEnabled());
        }
    }
}
