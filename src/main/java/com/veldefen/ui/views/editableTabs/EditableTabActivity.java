/*
 * Hosts a row of child activities as tabs above an animated background frame and an optional
 * global news list, all inside an ActivityGroup. onCreate registers a FlagSet listener with the
 * application's flag dispatcher, loads saved tabs through PreferencesStore or builds them with
 * buildTabList, and hands the shared AppNavigator tab list to applyTabIcons, which resolves
 * drawable ids and adds one host tab per visible item. populateTabs reconciles that shared list in
 * place with the current workspaces, and startTabLoadTask writes it back to per-account
 * preferences. Flags raised elsewhere are drained by refreshIfChanged on resume, which may rebuild
 * the tabs or restart the activity. The selected tab is shared through AppNavigator.selectedIndex
 * and saved in onPause.
 */
package com.veldefen.ui.views.editableTabs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.calendar.CalendarActivity;
import com.veldefen.ui.news.NewsListActivity;
import com.veldefen.ui.news.NewsListView;
import com.veldefen.ui.news.SimpleNewsListActivity;
import com.veldefen.ui.quotelist.QuoteListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import unnamed.AdImageBundle;
import unnamed.AppContext;
import unnamed.AppEnvironment;
import unnamed.AppNavigator;
import unnamed.AppRateDialogs;
import unnamed.AppUtils;
import unnamed.BitmapEntry;
import unnamed.ColorStyle;
import unnamed.ColorUtils;
import unnamed.CustomDialog;
import unnamed.DrawableUtils;
import unnamed.FeedManager;
import unnamed.FlagSet;
import unnamed.GridPopup;
import unnamed.PopupMenuItem;
import unnamed.MessageProgressDialog;
import unnamed.NewsItem;
import unnamed.NewsListAdapter;
import unnamed.NewsMonitor;
import unnamed.PageGroup;
import unnamed.ParallelAsyncTask;
import unnamed.PreferencesStore;
import unnamed.QuoteGroup;
import unnamed.R;
import unnamed.ServerFactory;
import unnamed.TabContainer;
import unnamed.TextStyles;
import unnamed.UserAccount;
import unnamed.QuoteListSaver;
import unnamed.WorkspaceBase;

/**
 * The tab host is bound in onContentChanged, which setContentView triggers. Methods that read
 * tabHost directly, such as getTabWidget and onSaveInstanceState, therefore need a content view to
 * exist already, while getTabHost inflates a fallback layout first.
 */
public class EditableTabActivity extends ActivityGroup implements TabContainer
{
    /**
     * Static map from drawable id to true, filled by getFlagIconId and getIconId whenever a
     * resolved name contains ic_flag_. addTabView checks it to tint flag icons differently. Being
     * static, it is shared by every instance and is only ever added to.
     */
    public static HashMap<Integer, Boolean> flagIconIds = new HashMap<Integer, Boolean>();
	/**
	 * Listener registered with the flag dispatcher in onCreate and removed in onDestroy.
	 * refreshIfChanged locks on it, reads its flags and then clears them.
	 */
	private FlagSet statusMonitor;
	/**
	 * Popup built by verticalMenu. It is kept so that a second Menu press or a configuration
	 * change can dismiss it.
	 */
	GridPopup menuPopup;
    /**
     * Value of AppNavigator.currentKey captured in onCreate. onResume restarts the activity when
     * the current key no longer equals it.
     */
    private String savedSessionKey;
    private ColorStyle theme;

	/**
	 * Preferences store for the logged-in account's email. It supplies the saved tab list and the
	 * news-in-workspaces setting, and is only created once onCreate gets past the login check.
	 */
	private PreferencesStore tabLoader;

    private EditableTabHost tabHost;
    private FrameLayout backgroundLayout;

    private NewsListView newsList;

	int reservedValue = Integer.MIN_VALUE;
	/**
	 * Colour for the tab bar title, read from the quote cache palette by loadTabTextColor. It must
	 * be loaded before applyTabColors runs, which is why onCreate calls loadTabTextColor before
	 * initTabs.
	 */
	int tabTextColor = 0;

	/**
	 * News is visible only when the "show news in workspaces" setting is on.
	 */
	@Override
	public final void updateNewsVisibility()
	{
		// Starts as GONE, so the list is shown only when the per-account setting, checked together
		// with the application's tracking state, returns true.
		int visibility = View.GONE;
        BaseApplication base = getBaseApp();
		if (tabLoader.isNewsInWk(base.isTrackingEnabled()))
		{
			visibility = View.VISIBLE;
		}
		newsList.setVisibility(visibility);
	}

	@Override
	public final void hideNewsList()
	{
		newsList.setVisibility(View.GONE);
	}

	public final boolean isNewsListVisible()
	{
		return newsList.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The application locale is applied before super.onCreate and before any layout in this
		// activity is inflated.
		BaseApplication.applyLocale();
		super.onCreate(savedInstanceState);

		// A null bundle means a fresh launch rather than a recreation, so dialog 7, which
		// onCreateDialog delegates to AppRateDialogs.maybeCreateRateDialog, is only requested
		// then.
		if (savedInstanceState == null)
			showDialog(7, null);

		BaseApplication base = getBaseApp();
        // When the login check fails, creation stops here, before the content view, tab loader,
        // news list or flag listener are set up.
        if (!base.ensureLoggedIn(this))
        {
            return;
        }

		//Capture status updates for graceful UI updates
		if (statusMonitor == null)
		{
			// The anonymous FlagSet reacts to flags as they arrive. Flag 8 rebuilds the tab views,
			// while flag 6, 18 or 64 restarts this activity with its own intent. hasFlags is
			// checked after super.addFlags, so the value just added is included.
			statusMonitor = new FlagSet()
			{
				@Override
				public synchronized void addFlags(int value)
				{
					super.addFlags(value);
					// The refresh touches views, so it is posted with runOnUiThread instead of
					// running on whatever thread called addFlags.
					if (statusMonitor.hasFlags(8))
					{
						((Activity)getActivityContext())
								.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											refreshTabs(false);
										}
									});
					}
					if (statusMonitor.hasFlags(6) ||
							statusMonitor.hasFlags(18))
					{
						// setFlags replaces every flag on the intent with NO_ANIMATION. Together
						// with overridePendingTransition(0, 0), this lets the finish-and-restart
						// swap happen without a visible transition.
						Intent intent = getIntent();
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						finish();
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
					if (statusMonitor.hasFlags(64))
					{
						Intent intent = getIntent();
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						finish();
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
				}
			};
			// Clearing before registering means only flags added after this point are seen by this
			// instance.
			statusMonitor.clearFlags();
			base.getFlagDispatcher().addListener(statusMonitor);
		}

		// Save the session to compare on next resume
        savedSessionKey = AppNavigator.currentKey;

        // Configure the root content
		setContentView(R.layout.editableTabs);
		// The account email keys the tab preferences, so each account keeps its own tab list and
		// order.
		UserAccount account = base.getConnectionChecker().getConnectionSettings();
		tabLoader = new PreferencesStore(this, account.getEmailValue());

		theme = base.getColorStyle();
		RelativeLayout tabLayout = (RelativeLayout)findViewById(R.id.rootLayout);
		// The root layout takes the theme's start colour. The news list's cache colour hint is set
		// to the same colour below, so its scroll cache is drawn in that colour too.
		tabLayout.setBackgroundColor(theme.startColor());

		backgroundLayout = (FrameLayout)findViewById(R.id.adFrame);
		Display display = ((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display rotation decides whether the portrait or the landscape image set fills the
		// background.
		int rotation = display.getRotation();
		buildBackgroundAnimation(backgroundLayout, rotation);

		newsList = (NewsListView)findViewById(R.id.newsList);
		if (newsList != null)
		{
			int layout;
			if (BaseApplication.largeScreen)
				layout = R.layout.newsRowLarge;
			else
				layout = R.layout.newsRowSmall;
			newsList.setCacheColorHint(theme.startColor());
			newsList.setFastScrollEnabled(false);

			// News rows allow 5 text lines on large screens and 2 otherwise. The row layout is
			// chosen by the same largeScreen test.
			int maxLines = (BaseApplication.largeScreen ? 5 : 2);

			//Sets the adapter and configures the behavior
			NewsListAdapter adapter = new NewsListAdapter(getBaseContext(),
					layout, newsList, maxLines);
			newsList.setAdapter(adapter);
			// The list shows neither a load-more row nor striped rows.
			newsList.adapter.showLoadMore = false;
			newsList.adapter.stripeRows = false;

			newsList.setExhausted(false);
			// The list starts hidden. updateNewsVisibility decides later whether it shows.
			newsList.setVisibility(View.GONE);
			newsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Show an error if the connection is locked
					if (ServerFactory.getInstance().isIdle())
					{
						Toast.makeText(AppNavigator.getTopActivity(),
								R.string.connectionLocked, Toast.LENGTH_LONG).show();
						return;
					}
					NewsItem newsItem = newsList.adapter.getItemAt(position);
					if (!newsItem.placeholder)
					{
						AppNavigator.openNewsStory(newsItem);
					}
				}
			});
			// The list is seeded with the cached App_global_news entries. The monitor then
			// replaces them whenever a snapshot for that key loads, and its other callbacks leave
			// the list alone.
			newsList.adapter.setResults(NewsMonitor.getNews("App_global_news"));
			NewsMonitor.monitorGlobalNews(new NewsMonitor.NewsListener()
			{
				@Override
				public void onNewsLoaded(List<NewsItem> news, String listKey)
				{
					//no-op
				}

				@Override
				public void onNewsAdded(NewsItem news, String listKey, int count)
				{
					//no-op
				}

				@Override
				public void onNewsUpdated(List<NewsItem> news, String listKey)
				{
					//no-op
				}

				@Override
				public void onError(String errorMessage)
				{
					// no-op
				}

				@Override
				public void onSnapshotLoaded(List<NewsItem> news, String listKey)
				{
					// Snapshots can arrive for other list keys, and only those for App_global_news
					// replace the adapter contents.
					if (listKey.equals("App_global_news"))
					{
						newsList.adapter.setResults(news);
					}
				}
			}, null);
		}

		//Configure the root content tab widget host
		getTabHost().setSlidingDrawer
				((SlidingDrawer)findViewById(R.id.topSlidingDrawer));

		// Configure the tabs
		loadTabTextColor();
		// initTabs needs the sliding drawer attached and tabTextColor loaded, both done just
		// above.
		initTabs();
	}

	/**
	 * @see android.app.ActivityGroup#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		// The activity stops being the application's current one first. After super.onDestroy the
		// monitor is unregistered and dropped, so flags raised later are no longer delivered to
		// this finished instance.
		BaseApplication base = getBaseApp();
        base.clearCurrentActivity(this);
        
        super.onDestroy();
        base.getFlagDispatcher().removeListener(statusMonitor);
		statusMonitor = null;
    }
    
	/**
	 * @see android.app.ActivityGroup#onResume() 
	 */
    @Override
	protected void onResume()
    {
		boolean tabsChanged = refreshIfChanged();

		BaseApplication base = getBaseApp();
		ColorStyle tempTheme = base.getColorStyle();
        // refreshIfChanged has already applied pending flags. Because && binds tighter than ||, a
        // restart happens in three cases: the tabs changed; the colour style object differs from
        // the one captured in onCreate and this activity is not nested in another
        // EditableTabActivity; or the navigator key is set, differs from savedSessionKey, and
        // again the activity is not nested.
        if (tabsChanged || tempTheme != theme
				&& !(getParent() instanceof EditableTabActivity) || AppNavigator.currentKey != null
				&& !AppNavigator.currentKey.equals(savedSessionKey)
				&& !(getParent() instanceof EditableTabActivity))
        {
	        Intent intent = getIntent();
	        finish();
	        startActivity(intent);
        }

		// super.onResume is still called after a restart request, because the framework requires
		// it in every onResume.
		super.onResume();

        // Inform the application we're back on screen
		base.setCurrentActivity(this);

		// The message is removed from the intent before the dialog is shown, so a later resume
		// with the same intent does not show it again.
		String exceptionMessage = getIntent().getStringExtra("ExceptionMessage");
        // Check if the intent contains an error message
        if (exceptionMessage != null)
        {
            // Clear the message
	        getIntent().putExtra("ExceptionMessage", (String) null);
            // Show the error dialog
            showErrorDialog(exceptionMessage);
        }
    }

	/**
	 * Applies pending status changes to the tabs.
	 * @return True if the workspace was modified
	 */
	public final boolean refreshIfChanged()
	{
		boolean primaryChange = false;
		// Locking the monitor matches its synchronized addFlags, so no flag can be added between
		// reading the flags and clearing them.
		synchronized (statusMonitor)
		{
			try
			{
				primaryChange = statusMonitor.hasFlags(8);
				// Branches in priority order. isFlag64 repopulates fully. Flag 1 or 8 rebuilds
				// views only when the app manager is disabled, or repopulates when the host has no
				// tabs. Flag 6 or 18 restarts the activity. When the manager is enabled and tabs
				// exist, flag 1 or 8 changes nothing, but the flags are still cleared.
				if (statusMonitor.isFlag64())
				{
					refreshTabs(true);
				}
				else if (statusMonitor.isFlag1() || primaryChange)
				{
					BaseApplication base = getBaseApp();
					if (!base.getAppManager().isEnabled())
					{
						refreshTabs(false);
					}
					else if (getTabHost().getTabCount() == 0)
					{
						refreshTabs(true);
					}
				}
				else if (statusMonitor.hasFlags(6) ||
						statusMonitor.hasFlags(18))
				{
					Intent intent = getIntent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					startActivity(intent);
					overridePendingTransition(0, 0);
				}
			}
			finally
			{
				// Clearing in finally means a refresh that throws cannot leave the same flags to
				// be applied again on the next resume.
				statusMonitor.clearFlags();
			}
		}

		// The host is brought in line with the shared index. After a flag 8 change, selection by
		// the currentId tag then overrides that index.
		if (getTabHost().getCurrentTab() != AppNavigator.selectedIndex)
			getTabHost().setCurrentTab(AppNavigator.selectedIndex);

		if (primaryChange)
			getTabHost().setCurrentTabByTag(AppNavigator.currentId);

		// Only flag 8 counts as a change for the caller. A repopulation or restart from the other
		// branches returns false.
		return primaryChange;
	}

	private BaseApplication getBaseApp()
	{
		return (BaseApplication)getApplication();
	}

	private void showErrorDialog(String errorMessage)
    {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitle(getString(R.string.errorTitle));
        dialog.setMessage(errorMessage);
	    dialog.setButtonFromResource(DialogInterface.BUTTON_NEUTRAL,
			    R.string.ok, null);
        dialog.show();
    }

	/**
	 * Fills the ad frame with a looping animation of every page's images. Rotations 0 and 180 use
	 * the portrait set, while 90 and 270 use the landscape set. With no page group, the background
	 * is left untouched.
	 */
	private static void buildBackgroundAnimation
			(FrameLayout backgroundLayer, int rotation)
	{
		// The animation is attached before its frames are added and is not started here.
		// animationRunner sizes the frame and calls start.
		PageGroup pageGroup = AppContext
				.getInstance().getSortOrder();

		if (pageGroup != null)
		{
			AnimationDrawable background = new AnimationDrawable();
			background.setOneShot(false);
			backgroundLayer.setBackgroundDrawable(background);
			for (AdImageBundle bundle : pageGroup.getPages())
			{
				if (rotation == Surface.ROTATION_0 ||
						rotation == Surface.ROTATION_180)
				{
					for (BitmapEntry bitmap : bundle.getPortraitImages())
					{
						// Each image stays on screen for the bundle's duration times 1000 ms, so a
						// bundle with duration 3 shows each of its images for 3000 ms.
						background.addFrame(new BitmapDrawable
								(bitmap.getBitmap()), bundle.getDuration() * 1000);
					}
				}
				if (rotation == Surface.ROTATION_90 ||
						rotation == Surface.ROTATION_270)
				{
					for (BitmapEntry bitmap : bundle.getLandscapeImages())
					{
						background.addFrame(new BitmapDrawable
								(bitmap.getBitmap()), bundle.getDuration() * 1000);
					}
				}
			}
		}
	}

	private void loadTabTextColor()
	{
		tabTextColor =  AppNavigator.getQuoteCache().paletteD();
	}

	private void applyTabColors()
	{
		// The bar background comes from the tab widget list, and both separator lines use the same
		// palette colour.
		EditableTabWidgetList tabsList = getTabWidget();
		findViewById(R.id.tabBar).setBackgroundDrawable(tabsList.createTabBackground(false));
		findViewById(R.id.tabBarTopLine).setBackgroundColor
				(AppNavigator.getQuoteCache().paletteE());
		findViewById(R.id.tabBarBottomLine).setBackgroundColor
				(AppNavigator.getQuoteCache().paletteE());
		((TextView)findViewById(R.id.tabBarTitle)).setTextColor(tabTextColor);
	}

	private void reloadData()
	{
		getBaseApp().onAppStart();
	}

	/**
	 * Three paths. With no shared items and none saved, the list is built from scratch, shared,
	 * data reloaded, tab views added and the list persisted. With saved items, they are shared and
	 * then reconciled by populateTabs. With shared items already present, data is reloaded before
	 * reconciling.
	 */
	private void initTabs()
	{
		applyTabColors();

		if (AppNavigator.getTabItems() == null ||
				AppNavigator.getTabItems().size() == 0)
		{
			List<TabItem> items = tabLoader.getTabItems();
			AppNavigator.setTabItems(items);

			if (items == null)
			{
				//Build the tabs from scratch and store them
				items = buildTabList();
				AppNavigator.setTabItems(items);
				reloadData();
				applyTabIcons(items);
				startTabLoadTask();
			}
			else
			{
				populateTabs(AppNavigator.getTabItems(), false, this);
			}
		}
		else
		{
			reloadData();
			populateTabs(AppNavigator.getTabItems(), false, this);
		}

		// Whatever branch ran, the host is then cleared and refilled from the shared list, so it
		// ends with one tab per visible item.
		getTabHost().clearTabs();
		applyTabIcons(AppNavigator.getTabItems());
	}

	/**
	 * true re-runs populateTabs first, so workspace changes reach the list. false only rebuilds
	 * the tab views from the list as it stands.
	 */
	private void refreshTabs(boolean dropCacheAndTasks)
	{
		getTabHost().clearTabs();
		if (dropCacheAndTasks)
			populateTabs(AppNavigator.getTabItems(), false, this);
		applyTabIcons(AppNavigator.getTabItems());
	}

	/**
	 * Gets the resource identifier for a tab icon
	 * @param tab The id for the tab
	 * @return The id or 0 if not found
	 */
	private static int getTabIconId(String tab)
	{
		// Builds ic_tab_<tab>_light, lowercased with spaces turned into underscores, and looks it
		// up among the drawables. For example "Calendar" becomes ic_tab_calendar_light, and
		// getIdentifier returns 0 when no such drawable exists.
		int result;
		String path = new String("ic_tab_" + tab + "_light");
		//noinspection PointlessBooleanExpression
		if (true)
		{
			path = path.toLowerCase().replaceAll(" ", "_");
		}
		result = BaseApplication.resources.getIdentifier(path, "drawable",
				AppNavigator.appContext.getPackageName());
		return result;
	}

	private static int[] getTabIconIds(String tab)
	{
		// Both slots of the pair come from the same lookup. The pair is what TabItem stores as its
		// dimensions.
		int light = getTabIconId(tab);
		int dark = getTabIconId(tab);
		return new int[] {light, dark};
	}


	/**
	 * Gets the identifier for a drawable and remembers it when it is a flag icon.
	 * @param tab Tab or icon identifier
	 * @return 0 if not found or the id
 	 */
	private static int getFlagIconId(String tab)
	{
		// The name is used exactly as given, with no case change or suffix. Only names that
		// resolve and contain ic_flag_ are recorded in flagIconIds.
		int flagId = BaseApplication.resources.getIdentifier
				(tab, "drawable", AppNavigator.appContext.getPackageName());
		if ( flagId != 0 && tab.contains("ic_flag_"))
		{
			flagIconIds.put(flagId, true);
		}
		return flagId;
	}

	/**
	 * Gets the resource identifier for a tab icon.
	 * @param tab The identifier for the tab
	 * @return 0 if not found or the id
 	 */
	private static int getLightIconId(String tab)
	{
		// Appends _light and normalizes the name like getTabIconId, but the caller supplies the
		// prefix, so ic_tab_default_wk becomes ic_tab_default_wk_light.
		String path = tab + "_light";
		if (true)
		{
			path = path.toLowerCase().replaceAll(" ", "_");
		}
		int tabId = BaseApplication.resources.getIdentifier(path, "drawable",
				AppNavigator.appContext.getPackageName());
		return tabId;
	}

	/**
	 * Gets all the resource identifiers for a tab.
	 * @param tab The identifier for the tab
	 * @return The ids or each 0 if not used
 	 */
	private static int[] getLightIconIds(String tab)
	{
		// Unlike getLightIconId, these names go through getFlagIconId without lowercasing or
		// replacing spaces.
		return new int[]
		{
			getFlagIconId(tab + "_light"),
			getFlagIconId(tab + "_light")
		};
	}

	/**
	 * Gets the flag icon id for a quote group
	 * @param quoteGroup The group
	 * @return The id or 0 if not found
 	 */
	private static int getIconId(QuoteGroup quoteGroup)
	{
		// Tries ic_tab_<id>_light first. Only when that fails and a source URL exists does it try
		// ic_flag_ plus the URL lowercased in Locale.US. For instance, a group with id Q1 and
		// source URL AB tries ic_tab_q1_light, then ic_flag_ab.
		int iconId = getLightIconId("ic_tab_" + quoteGroup.getId());
		if (iconId == 0 && quoteGroup.getSourceUrl() != null)
		{
			iconId = getFlagIconId("ic_flag_" +
					quoteGroup.getSourceUrl().toLowerCase(Locale.US));
			if (iconId != 0)
			{
				flagIconIds.put(iconId, true);
			}
		}
		return iconId;
	}

	/**
	 * Reconciles the list in place in three passes. First, each session workspace is matched by id
	 * against existing items, and unmatched ones become new tabs. Second, a backward pass names
	 * and iconizes the built-in tabs and drops stale editable ones. Third, News and calendar tabs
	 * are appended when missing. Any change, or autoSync, triggers startTabLoadTask.
	 */
	public static void populateTabs(List<TabItem> result, boolean autoSync, Context context)
    {
      AppContext appManager = AppContext.getInstance();

	    // When the app manager is disabled, tokens are fetched for the data source's ISO country
	    // code; when it is enabled, null is passed. The binarySearch checks below need this array
	    // sorted in natural order.
	    String[] codes = appManager.getSearchTokens(appManager.isEnabled() ? null : appManager.getDataSource().getIsoCountryCode());
	    FeedManager allWorkspaces = appManager.getSession();
	    boolean promotedNews = false;
	    boolean promotedCalendar = false;
	    boolean updated = false;
	    // Add any application specific workspaces
	    for (int i = 0; i < allWorkspaces.getCount(); i++)
	    {
		    QuoteGroup sourceTab = allWorkspaces.getFeedRefAt(i).getBasicWorkspace();
		    // Validate tab
		    TabItem itemX = null;
		    boolean exists = false;
		    Iterator<TabItem> iterator = result.iterator();
		    // The scan stops at the first id match, leaving itemX on that item. A caption that
		    // differs from its name is copied over at once.
		    while (!exists && iterator.hasNext())
		    {
			    itemX = iterator.next();
			    if (sourceTab.getId().equals(itemX.getId()))
			    {
				    if (sourceTab.getCaption() != null &&
						    !sourceTab.getCaption().equals(itemX.getName()))
				    {
					    itemX.setName(sourceTab.getCaption());
				    }
				    exists = true;
			    }
		    }

		    // Get the Tabs label
		    String label = getTabLabel(sourceTab, context.getPackageName());
		    if (!exists)
		    {
			    // Search for icon
			    int iconId = getIconId(sourceTab);
			    // Icon search order: the group's own tab or flag drawable, then the flag of its
			    // parent group, then defaultTabIcon.
			    if (iconId == 0)
			    {
				    // No icon found, search parent
				    if (sourceTab.getGroup() != null)
				    {
					    QuoteGroup base = appManager.getInstrument(sourceTab.getGroup());
					    if (base != null && base.getSourceUrl() != null)
						    iconId = getFlagIconId("ic_flag_" + base.getSourceUrl());
				    }
				    if (iconId == 0)
					    // No icon found, show default
					    iconId = R.drawable.defaultTabIcon;
			    }

			    // Create tab in proper mode
			    TabItem newTab = null;
			    // A loaded workspace gets the three-argument TabItem, with no icon or launch
			    // class. An unloaded one is first checked again for a duplicate id in the list.
			    if (sourceTab.isLoaded())
				    newTab = new TabItem(label, sourceTab.getId(), sourceTab.isLoaded());
			    else
			    {
				    String targetId = sourceTab.getId();
				    exists = false;
				    for (int j = 0; j < result.size() && !exists; j++)
				    {
					    if (result.get(j).getId().equals(targetId))
						    exists = true;
				    }
				    if (!exists)
				    {
					    QuoteGroup sourceTabParent = appManager.getInstrument(sourceTab.getGroup());
					    String flagName = sourceTabParent != null ?
							    sourceTabParent.getSourceUrl() : null;

					    // Unsorted tabs without a parent group are visible
					    boolean visible = !sourceTab.isSortable() && sourceTab.getGroup() == null;
					    // Also visible when listed in the tokens or matching the account country
					    if (codes != null && (Arrays.binarySearch(codes, sourceTab.getId()) >= 0
							    || sourceTab.getFilter() != null && flagName != null
							    && flagName.equalsIgnoreCase(appManager.getDataSource().getIsoCountryCode())))
						    visible = true;

					    // Editable workspaces open in SimpleNewsListActivity and all others in
					    // QuoteListActivity.
					    Class<?> intendedTarget = sourceTab.isEditable() ?
							    SimpleNewsListActivity.class : QuoteListActivity.class;
					    newTab = new TabItem(label, null, targetId, iconId, intendedTarget, visible);
				    }
			    }
			    if (newTab != null)
			    {
				    result.add(newTab);
				    updated = true;
			    }
		    }
		    else
		    {
			    itemX.setName(label);
		    }
	    }

	    // Assign labels and icons to the built-in tabs
	    for (int i = result.size() - 1; i >= 0; i--)
	    {
		    TabItem item = result.get(i);

		    // The calendar tab is the item whose id equals the feedback URL. Its name resource is
		    // looked up by that id lowercased with non-word characters removed, so "My Events!"
		    // would look up myevents.
		    if (item.getId().equals(appManager.getFeedbackUrl()))
		    {
		    	// Used for tweaking the calendar tab text
			    int textId = BaseApplication.resources.getIdentifier(appManager.getFeedbackUrl()
					    .toLowerCase(Locale.US).replaceAll("\\W", ""), "string", context.getPackageName());
			    if (textId != 0)
				    item.setName(BaseApplication.resources.getString(textId));

			    item.setIconId(getTabIconId("Calendar"));
			    item.dimensions = getTabIconIds("Calendar");
			    promotedCalendar = true;
		    }
		    else
		    {
			    // News is only treated specially outside legacy mode. In legacy mode a News item
			    // falls through to the later checks like any other id.
			    boolean oldGenPartner = appManager.getSettings().isLegacyMode();
			    if (item.getId().equals("News") && !oldGenPartner)
			    {
				    // Used for tweaking the news tab text
				    int textId = BaseApplication.resources.getIdentifier("News".toLowerCase()
						    .replaceAll("\\W", ""), "string", context.getPackageName());
				    if (textId != 0)
					    item.setName(BaseApplication.resources.getString(textId));

				    item.setIconId(getTabIconId("News"));
				    item.dimensions = getTabIconIds("News");
				    promotedNews = true;
			    }
			    else if (item.getId().equals("Trade"))
			    {
				    item.setIconId(getTabIconId("Trade"));
				    item.dimensions = getTabIconIds("Trade");
			    }
			    else if (item.getId().equals("Positions"))
			    {
				    item.setIconId(getTabIconId("Positions"));
				    item.dimensions = getTabIconIds("Positions");
			    }
			    else if (item.getId().equals("Accounts"))
			    {
				    item.setIconId(getTabIconId("Accounts"));
				    item.dimensions = getTabIconIds("Accounts");
			    }
			    else if (!item.getId().equals("Brokers") &&
					    appManager.getInstrument(item.getId()) == null &&
					    item.isEditableFor(appManager.getFeedbackUrl()))
			    {
				    // Drop tabs whose workspace no longer exists
				    result.remove(i);
				    updated = true;
			    }
		    }
	    }

	    // Add any opportunistic news or calendar items
	    if (!promotedNews && appManager.getCategories().size() > 0)
	    {
		    // Used for tweaking the news tab text
		    int textId = BaseApplication.resources.getIdentifier("News".toLowerCase()
				    .replaceAll("\\W", ""), "string", context.getPackageName());
		    String text = "News";
		    if (textId != 0)
			    text = BaseApplication.resources.getString(textId);
		    TabItem item =  new TabItem(text, null,
				    "News", getTabIconId("News"), getTabIconIds("News"),
				    NewsListActivity.class, true);
		    result.add(item);
		    updated = true;
	    }
	    // The calendar tab is appended only with a feedback URL set and the app manager disabled.
	    if (!promotedCalendar && appManager.getFeedbackUrl() != null &&
			    !AppContext.getInstance().isEnabled())
	    {
		    // Check for possible name override
		    int textId = BaseApplication.resources.getIdentifier(appManager.getFeedbackUrl()
				    .toLowerCase().replaceAll("\\W", ""), "string", context.getPackageName());
		    String calendarName = appManager.getFeedbackUrl();
		    String text = (textId != 0) ? BaseApplication.resources.getString(textId) : calendarName;
		    TabItem item =  new TabItem(text, null, appManager.getFeedbackUrl(),
				    getTabIconId("Calendar"), getTabIconIds("Calendar"), CalendarActivity.class, true);
		    result.add(item);
		    updated = true;
	    }

	    // Persist the tabs when they changed or a save was requested
	    if (updated || autoSync)
		    startTabLoadTask();
    }

	/**
	 * Builds a fresh list in token order. A token naming a workspace adds a visible tab. A News
	 * token adds a News tab when categories exist, and the feedback URL token adds a calendar tab
	 * when a help URL is set. Remaining workspaces follow with computed visibility, then News or
	 * calendar tabs if no token produced them. Workspace positions run 0, 1, 2… in the order their
	 * tabs are added; News and calendar items take none.
	 */
	private List<TabItem> buildTabList()
	{
		BaseApplication base = getBaseApp();
		AppContext appManager = base.getAppManager();
		UserAccount account = base.getConnectionChecker().getConnectionSettings();

		int position = 0;
		List<TabItem> result = new ArrayList<TabItem>(appManager.getRowCount());

		String[] codes = appManager.getSearchTokens(account.getIsoCountryCode());
		HashMap<String,String> usageMap = new HashMap<String,String>();
		FeedManager allWorkspaces = appManager.getSession();

		// Build tab show/hide and auto subscribe entries for all user workspaces
		boolean promotedNews = false;
		boolean promotedCalendar = false;
		for (String code : codes)
		{
			WorkspaceBase workspace = appManager.getInstrumentEntry(code);
			if (workspace != null)
			{
				QuoteGroup sourceTab = workspace.getBasicWorkspace();
				// The map is only used as a set of ids already added, so the second loop skips
				// those workspaces.
				usageMap.put(sourceTab.getId(), sourceTab.getId());
				workspace.setPosition(position);
				result.add(createTabItem(sourceTab, true));
				position++;
			}
			else if (code.equals("News"))
			{
				if (appManager.getCategories().size() > 0)
				{
					// Used for tweaking the news tab text
					int textId = AppUtils.getStringResourceId
							("News", getPackageName());
					String text = "News";
					if (textId != 0)
						text = BaseApplication.resources.getString(textId);
					TabItem item =  new TabItem(text, null,
							"News", getTabIconId("News"), getTabIconIds("News"),
							NewsListActivity.class, true);
					result.add(item);
					promotedNews = true;
				}
			}
			else if (code.equals(appManager.getFeedbackUrl()))
			{
				if (appManager.getHelpUrl() != null)
				{
					int textId = AppUtils.getStringResourceId
							(appManager.getFeedbackUrl(), getPackageName());
					String text = appManager.getFeedbackUrl();
					if (textId != 0)
						text = BaseApplication.resources.getString(textId);
					TabItem item =  new TabItem(text, null, appManager.getFeedbackUrl(),
							getTabIconId("Calendar"), getTabIconIds("Calendar"), CalendarActivity.class, true);
					result.add(item);
					promotedCalendar = true;
				}
			}
		}
		// Add any other workspace not already processed
		for (int j = 0; j < allWorkspaces.getCount(); j++)
		{
			// Get the workspace
			WorkspaceBase workspace = allWorkspaces.getFeedRefAt(j);
			QuoteGroup sourceTab = workspace.getBasicWorkspace();
			if (!usageMap.containsKey(sourceTab.getId()))
			{
				QuoteGroup flagName = AppContext.getInstance().getInstrument(sourceTab.getGroup());
				String flag = flagName != null ? flagName.getSourceUrl() : null;
				// Unsorted tabs without a parent group are visible
				boolean visible = !sourceTab.isSortable() && sourceTab.getGroup() == null;
				// Also visible when listed in the tokens or matching the account country
				if (codes != null && (Arrays.binarySearch(codes, sourceTab.getId()) >= 0
						|| sourceTab.getFilter() != null && flag != null
						&& flag.equalsIgnoreCase(account.getIsoCountryCode())))
				{
					visible = true;
				}

				// Add calculated tab
				result.add(createTabItem(sourceTab, visible));
				workspace.setPosition(position);
				position++;
			}
		}

		// Add any opportunistic news or calendar items
		if (!promotedNews && AppContext.getInstance().getCategories().size() > 0)
		{
			// This fallback uses the literal label "News", without the string resource lookup used
			// for a News token.
			TabItem item =  new TabItem("News", null,
					"News", getTabIconId("News"), getTabIconIds("News"),
					NewsListActivity.class, true);
			result.add(item);
		}
		if (!promotedCalendar &&  appManager.getFeedbackUrl() != null && appManager.getHelpUrl() != null)
		{
			TabItem item =  new TabItem(appManager.getFeedbackUrl(),
					null, appManager.getFeedbackUrl(),
					getTabIconId("Calendar"), getTabIconIds("Calendar"),
					CalendarActivity.class, true);
			result.add(item);
		}

		return result;
	}

	/**
	 * Label priority is the caption's string resource, then a country-style label, then the
	 * caption, then the id. A country-style label needs an unpinned group whose id has a space and
	 * ends in a two-character word: id "Foo Bar XY" looks up foobar, and if found the label is
	 * that text with XY appended directly, with no space. The second parameter is used as the
	 * package name.
	 */
	public static String getTabLabel(QuoteGroup groupX, String context)
	{
		String label = groupX.getCaption() != null ?
				groupX.getCaption() : groupX.getId();
		int textId = 0;
		if (groupX.getCaption() != null)
		{
			textId = AppUtils.getStringResourceId
				(groupX.getCaption(), context);
		}
		if (textId != 0)
		{
			label = BaseApplication.resources.getString(textId);
		}
		else if (!groupX.isPinned() && groupX.getId().contains(" "))
		{
			// Assume the code is the last chars separated by space
			int sepIndex = groupX.getId().lastIndexOf(" ");
			String keyword = groupX.getId().substring(sepIndex + 1);
			String country = groupX.getId().substring(0, sepIndex);
			if (keyword.length() == 2)
			{
				int countryTextId = getStringIdentifier(country, context);
				if (countryTextId != 0)
					label = BaseApplication.resources.
						getString(countryTextId) + keyword;
			}
		}
		return label;
	}

    private TabItem createTabItem(QuoteGroup defaultQuote, boolean visible)
    {
	    // Loaded groups skip icon lookup and get the three-argument item, labelled with the
	    // caption or the id.
	    if (defaultQuote.isLoaded())
	    {
		    String label = defaultQuote.getCaption() != null ?
				    defaultQuote.getCaption() : defaultQuote.getId();
		    return new TabItem(label, defaultQuote.getId(), defaultQuote.isLoaded());
	    }

        // Search for icon
	    int iconId = getIconId(defaultQuote);
	    String iconLabel = defaultQuote.getCaption() != null ?
			    defaultQuote.getCaption() : defaultQuote.getId();
        // When the group has no icon of its own, the parent group's flag is tried, with its URL
        // lowercased in Locale.US.
        if (iconId == 0 && defaultQuote.getGroup() != null)
        {
	        QuoteGroup base = AppContext.getInstance()
			        .getInstrument(defaultQuote.getGroup());
	        if (base != null && base.getSourceUrl() != null)
            {
		        iconId = getFlagIconId("ic_flag_" + base.getSourceUrl().toLowerCase(Locale.US));
            }
        }

        // Fall back to the default icon
        int[] dimens = new int[]{0, 0};
	    // dimens stays {0, 0} unless the default workspace icon is used, in which case it takes
	    // that icon's id pair.
	    if (iconId == 0)
	    {
		    iconId = getLightIconId("ic_tab_default_wk");
		    dimens = getLightIconIds("ic_tab_default_wk");
	    }
	    String label = getTabLabel(defaultQuote, getPackageName());

	    // A news workspace opens as a simple news list, as in populateTabs.
	    if (defaultQuote.isEditable())
		    return new TabItem(label, defaultQuote.getGroup(), defaultQuote.getId(), iconId, dimens,
				    SimpleNewsListActivity.class, visible);

	    BaseApplication base = getBaseApp();
	    // A group with a format counts as editable when the application builds the item.
	    boolean editable = defaultQuote.getFormat() != null;
	    return base.createTabItem(label, defaultQuote.getId(), defaultQuote.getGroup(),
			    iconId, dimens, visible, editable);
    }

	private static int getStringIdentifier(String text, String context)
	{
		// Text that parseInt accepts, such as "42", returns 0 at once. Any exception from the
		// parse means the text is not numeric, and lookup goes on.
		try
		{
			// Numeric names are not valid resource names
			//noinspection ResultOfMethodCallIgnored
			Integer.parseInt(text);
			return 0;
		}
		catch (Exception ignored)
		{
		}

		// Strip out spaces
		StringBuilder camelCase = new StringBuilder();
		// Spaces are removed and the result lowercased in Locale.US, so "New Zealand" looks up
		// newzealand.
		for (int i = 0; i < text.length(); i++)
		{
			char base = text.charAt(i);
			if (base != ' ')
				camelCase.append(base);
		}

		return BaseApplication.resources.getIdentifier(camelCase.toString().toLowerCase(Locale.US),
				"string", context);
	}

	private void applyTabIcons(List<TabItem> allItems)
    {
	    BaseApplication base = getBaseApp();
	    AppContext appManager = base.getAppManager();

	    // Restore the last viewed tab
        AppNavigator.selectedIndex = QuoteListSaver.getPreferencesFor
		        (this, base.getConnectionChecker().getConnectionSettings().getEmailValue()).getInt("last_tab_index", -1);

        List<TabItem> result = new ArrayList<TabItem>();
		for (TabItem item : allItems)
		{
			// Icon search for an item without one: ic_tab_<id>_light. Then, for an unpinned
			// instrument, its source URL flag, or failing that its parent's flag, with URLs used
			// as stored. Then the News icon for a News id, then the default workspace icon.
			if (item.getIconId() == 0)
			{
				String path = "ic_tab_" + item.getId().toLowerCase(Locale.US).replaceAll(" ", "_");

				int iconId = getLightIconId(path);
				if (iconId != 0)
				{
					item.setIconId(iconId);
					item.setDimensions(getLightIconIds(path));
				}
				else
				{
					QuoteGroup defaultQuote = appManager.getInstrument(item.getId());
					if (defaultQuote != null)
					{
						if (!defaultQuote.isPinned())
						{
							// Try to find the country flag
							if (defaultQuote.getSourceUrl() != null)
							{
								item.setIconId(getFlagIconId("ic_flag_" + defaultQuote.getSourceUrl()));
							}
							else if (defaultQuote.getGroup() != null)
							{
								QuoteGroup base1 = appManager.getInstrument
										(defaultQuote.getGroup());
								if (base1 != null && base1.getSourceUrl() != null)
									item.setIconId(getFlagIconId("ic_flag_" + base1.getSourceUrl()));
							}
						}
					}
					else if (item.getId().equalsIgnoreCase("News"))
					{
						item.setIconId(getTabIconId("News"));
						item.setDimensions(getTabIconIds("News"));
					}
					else
					{
						item.setIconId(getLightIconId("ic_tab_default_wk"));
						item.setDimensions(getLightIconIds("ic_tab_default_wk"));
					}
				}
			}

			// Anything still unresolved, such as a pinned instrument or a flag name with no
			// drawable, gets the default workspace icon.
			if (item.getIconId() == 0)
			{
				item.setIconId(getLightIconId("ic_tab_default_wk"));
				item.setDimensions(getLightIconIds("ic_tab_default_wk"));
			}

			// Only visible items get views, and in list order. When the host has just been
			// cleared, as in refreshTabs and at the end of initTabs, index i in result is tab i in
			// the host.
			if (item.isVisible())
			{
				addTabView(item, true);
				result.add(item);
				// Select the region tab if no preference is set
				if (AppNavigator.selectedIndex == -1)
				{
					// With no saved index, the first visible tab whose id matches the region,
					// ignoring case, is selected. Once set, the index is no longer -1, so later
					// matches are ignored.
					if (appManager.getRegion() != null &&
							item.getId().equalsIgnoreCase(appManager.getRegion()))
						AppNavigator.selectedIndex = result.size() - 1;

				}
			}
		}

        // Force a default tab if the preferences has never been used
        if (AppNavigator.selectedIndex < 0)
	        AppNavigator.selectedIndex = 0;
        // Clamps to the last tab. A saved 7 with 4 tabs becomes 3, and with no tabs at all the
        // index becomes -1.
        if (AppNavigator.selectedIndex >= getTabHost().getTabCount())
	        AppNavigator.selectedIndex = getTabHost().getTabCount() - 1;

	    // Keep the preferred tab if available. With every tab hidden there is none to select.
	    if (!result.isEmpty() && !result.get(AppNavigator.selectedIndex).isAvailable(base))
	    {
		    // Search for first available tab if preferred is marked as unavailable
		    for (int i = 0; i < result.size(); i++)
		    {
			    if (i != AppNavigator.selectedIndex &&
					    result.get(i).isAvailable(base))
			    {
				    AppNavigator.selectedIndex = i;
				    break;
			    }
		    }
	    }
	    getTabHost().setCurrentTab(AppNavigator.selectedIndex);
    }

    /**
     * The most recent task created by startTabLoadTask, shared by every instance.
     */
    private static TabLoadTask refreshTask;
	static class TabLoadTask extends ParallelAsyncTask
	{
		/**
		 * Writes the shared tab list to the preferences store for the data source's email.
		 */
		protected Void loadTabs(Void... params)
		{
			new PreferencesStore(AppNavigator.appContext,
					AppContext.getInstance().getDataSource().getEmailValue())
					.setTabItems(AppNavigator.getTabItems());
			return null;
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return loadTabs((Void[])params);
		}
	}

	/**
	 * A previous task is cancelled only if its status is RUNNING. The new task's loadTabs is then
	 * called directly, so the save runs on the calling thread before this method returns.
	 */
	public static void startTabLoadTask()
	{
		if (refreshTask != null &&
				refreshTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			refreshTask.cancel(true);
		}
		refreshTask = new TabLoadTask();
		refreshTask.loadTabs(new Void[0]);
	}

    private void addTabView(TabItem tabItem, boolean tabHighlighter)
    {
        EditableTabHost tabHost = getTabHost();
        
        // Inflate the tab view
        LayoutInflater inflater = LayoutInflater.from(this);
        // The view is inflated against the tab widget for its layout params but not attached,
        // since the host adds it through the tab spec.
        View tabView = inflater.inflate(R.layout.tabIndicator, getTabWidget(), false);

        // Set the Tab Text
        TextView tabTextView = (TextView)tabView.findViewById(R.id.tabText);
        tabTextView.setText(tabItem.getName());
        tabTextView.setTextColor(TextStyles.createColorStateList(theme));
        if (BaseApplication.regularTypeface != null)
        	tabTextView.setTypeface(BaseApplication.regularTypeface);

        // Set the Tab Icon - flag icons use a translucent accent color
        ImageView tabImageView = (ImageView)tabView.findViewById(R.id.tabIcon);
	    // get returns null for icons that are not flags. Stored values are autoboxed true, which
	    // is Boolean.TRUE, so the identity test picks out exactly the recorded flags and tints
	    // them with the accent at alpha 99 of 255.
	    if (flagIconIds.get(tabItem.getIconId()) == Boolean.TRUE)
		    tabImageView.setImageDrawable(DrawableUtils.createStateListDrawable
				    (tabItem.getIconId(), theme.padding(), ColorUtils.withAlpha(theme.defaultAccent(), 99)));
	    else
	        tabImageView.setImageDrawable(DrawableUtils.createStateListDrawable
			    (tabItem.getIconId(), theme.padding(), theme.defaultAccent()));

        // Show the selector only when highlighted
        View tabHere = tabView.findViewById(R.id.tabSelector);
        if (!tabHighlighter)
        {
	        tabHere.setVisibility(View.GONE);
        }
	    else
        {
	        tabHere.setVisibility(View.VISIBLE);
        }

        // Add tab content
        Intent intent = tabItem.createLaunchIntent(this);
        // The tab's tag is the item id, which is what setCurrentTabByTag in refreshIfChanged and
        // onRestoreInstanceState relies on.
        tabHost.addTab(tabHost.newTabSpec(tabItem.getId()).setIndicator(tabView).setContent(intent));
    }

    /**
     * Each run toggles the ad frame between collapsed and sized, then reposts itself. A collapse
     * waits getIndex() × 1000 ms before the next run. A sizing scales the height to the first
     * frame's aspect ratio and waits getTotal() × 1000 ms: a 600×200 bitmap in a 300-wide frame
     * gets height 100. With no frames it returns without reposting, which ends the cycle.
     */
    private Runnable animationRunner = new Runnable()
	{
		@Override
        public void run()
        {
			FrameLayout image = (FrameLayout)findViewById(R.id.adFrame);

			int timeOut = getBaseApp().getAppManager().getSortOrder()
					.getTotal() * 1000;

			if (image != null)
			{
				// Resize the view to zero for a page swap
				ViewGroup.LayoutParams params = image.getLayoutParams();
				if (params.height != 0)
				{
					params.height = 0;
					timeOut = AppContext.getInstance().getSortOrder()
							.getIndex() * 1000;
				}
				else
				{
					// Resolve the drawable, will allow us to compute the height
					AnimationDrawable background = (AnimationDrawable)image.getBackground();
					if (background.getNumberOfFrames() == 0)
						return;

					// Resolve correct height for the drawable
					BitmapDrawable drawable0 = (BitmapDrawable)background.getFrame(0);
					Bitmap migrate = drawable0.getBitmap();
					int baseHeight = migrate.getHeight();
					int baseWidth = migrate.getWidth();
					int newHeight = baseHeight * image.getWidth() / baseWidth;
					params.height = newHeight;

					// Start the animation
					if (background != null)
					{
						background.start();
					}
				}

				image.requestLayout();
            }

			BaseApplication.mainHandler.postDelayed
					(animationRunner, timeOut);
        }
	};

    @Override
    protected void onPause()
    {
		//Inform the application of the onpause
		BaseApplication base = getBaseApp();
		base.clearCurrentActivity(this);

        // The current tab goes into the shared index. The background thread writes the index as it
        // stands when the thread runs, keeping the preference commit off the UI thread.
        AppNavigator.selectedIndex = getTabHost().getCurrentTab();
        new Thread(new Runnable() {
            @Override
            public void run() {
                QuoteListSaver.getPreferencesFor
                        (BaseApplication.appContext, AppContext.getInstance()
                                .getDataSource().getEmailValue())
                        .edit().putInt("last_tab_index", AppNavigator.selectedIndex).commit();
            }
        }).start();
        
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(final int id, Bundle args) {
        String message = null;
        String title = null;
        // Title and message come from the dialog's argument bundle when one is given. The rate
        // dialog replaces the message with its own text.
        if (args != null)
        {
            title = args.getString("com.veldefen.extra_dialog_title");
            message = args.getString("com.veldefen.extra_dialog_message");
        }
        CustomDialog dialog = new CustomDialog(this);

        if (title != null)
            dialog.setTitle(title);
        if (message != null)
            dialog.setMessage(message);
        
        switch(id)
        {
            case 5:
            	dialog.setMessage(BaseApplication.resources.getString(R.string.rateMessage));
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, BaseApplication.resources.
                		getString(R.string.rateNow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogunused, int which) {
                    	try {
                    		AppEnvironment settings =
                                    AppContext.getInstance().getSettings();
                    		Intent rate = new Intent(Intent.ACTION_VIEW);
                    		StringBuilder uriString = new StringBuilder();
                    		// The market link is built from the settings' country value. When no
                    		// activity can open it, a toast is shown instead.
                    		uriString.append("market://details?id=");
                    		uriString.append(settings.getCountry());
                    		rate.setData(Uri.parse(uriString.toString()));
                    		startActivity(rate);
                    	} catch (ActivityNotFoundException ex) {
                    		Toast.makeText(getApplicationContext(), 
                    				R.string.marketMissing,
                    				Toast.LENGTH_LONG).show();
                    	}
                        // Each button removes the dialog rather than dismissing it, so
                        // onCreateDialog builds it fresh the next time it is requested.
                        removeDialog(id);
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, BaseApplication.resources.
                            getString(R.string.notNow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogunused, int which) {
                            removeDialog(id);
                        }
                    });
                break;
            case 10:
                // Dialog 10 is a non-cancelable wait dialog with no title. For ids 10 and 7 the
                // CustomDialog built above is discarded.
                MessageProgressDialog progress = new MessageProgressDialog(this);
                progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progress.setMessage(BaseApplication.resources.
                		getString(R.string.pleaseWait));
                progress.setCancelable(false);
                return progress;
            case 7:
                return AppRateDialogs.maybeCreateRateDialog(this);
            default:
                return (super.onCreateDialog(id, args));
        }
        return dialog;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_MENU)
        {
            View anchor = findViewById(R.id.menuAnchor); 
            // Menu key releases flagged as canceled are ignored. Any other release toggles the
            // popup and consumes the event.
            if (anchor != null && ((event.getFlags() & KeyEvent.FLAG_CANCELED) != KeyEvent.FLAG_CANCELED))
            {
                verticalMenu(anchor);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
    
    public void verticalMenu(View anchor)
    {
        // A second call while the popup is showing only dismisses it.
        if (menuPopup != null && menuPopup.isShowing())
        {
            menuPopup.dismiss();
            return;
        }
        menuPopup = new GridPopup(this, anchor);

        // Add list items
        ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
	    
	    // The Filter entry is added only when the current child is a CalendarActivity. Otherwise
	    // the popup opens with no items.
	    if (getCurrentActivity() instanceof CalendarActivity)
        {
	        items.add(new PopupMenuItem(BaseApplication.resources
			        .getString(R.string.filter), new View.OnClickListener()
	        {
		        @Override
		        public void onClick(View v)
		        {
			        CalendarActivity quoteList = (CalendarActivity)getCurrentActivity();
			        quoteList.openFilter();
		        }
	        }));
        }

        menuPopup.putItems(items, 0);
        menuPopup.show();
    }
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		ensureTabHost();
		// The tag saved under currentTab by onSaveInstanceState is a TabItem id, as set in
		// addTabView.
		String currentTabTag = savedInstanceState.getString("currentTab");
		if (currentTabTag != null)
		{
			tabHost.setCurrentTabByTag(currentTabTag);
		}
		if (tabHost.getCurrentTab() < 0)
		{
			if (pendingTabId != null)
			{
				tabHost.setCurrentTabByTag(pendingTabId);
			}
			else if (pendingTabIndex >= 0)
			{
				tabHost.setCurrentTab(pendingTabIndex);
			}
		}
	}

	private String pendingTabId = null;
	private int pendingTabIndex = -1;

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		ensureTabHost();
		
		// Selects the first tab when creation finished without any tab selected.
		if (tabHost.getCurrentTab() == -1)
		{
			tabHost.setCurrentTab(0);
		}
	}

    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Dismiss menus
		if (menuPopup != null && menuPopup.isShowing())
		{
			menuPopup.dismiss();
		}
		// Child activities of the group are forwarded the new configuration, after any open popup
		// is dismissed.
		getLocalActivityManager().getCurrentActivity()
				.onConfigurationChanged(newConfig);
	}

    @Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		String currentTabTag = tabHost.getCurrentTabTag();
		if (currentTabTag != null)
		{
			outState.putString("currentTab", currentTabTag);
		}
	}

	/**
	 * Binds the tab host once the content view is set.
	 */
    @Override
	public void onContentChanged()
	{
		super.onContentChanged();

		// Runs after every setContentView. The host is set up with the local activity manager,
		// which TabHost requires before tabs with intent content can be added.
		tabHost = (EditableTabHost) findViewById(android.R.id.tabhost);
		if (tabHost == null)
		{
			throw new RuntimeException(
					"Your content must have a TabHost whose id attribute is "
							+ "'android.R.id.tabhost'");
		}
		tabHost.setup(getLocalActivityManager());
	}
    
	private void ensureTabHost()
	{
		// Inflates the tabHost layout only when no host is bound, which binds one through
		// onContentChanged.
		if (tabHost == null)
		{
			setContentView(R.layout.tabHost);
		}
	}

    @Override
	protected void onChildTitleChanged(Activity childActivity,
			CharSequence title)
	{
		// Dynamically update title label based on the foreground activity
		if (getLocalActivityManager().getCurrentActivity() == childActivity)
		{
			View tabView = tabHost.getCurrentView();
			// The title is only applied when the host's current view is itself a TextView.
			if (tabView != null && tabView instanceof TextView)
			{
				((TextView) tabView).setText(title);
			}
		}
	}

	/**
	 * Returns an instance that supports adding more tabs, will also create
	 * the content view if missing.
	 * @return A mutable host
	 */
	public EditableTabHost getTabHost()
	{
		ensureTabHost();
		return tabHost;
	}
	
	public EditableTabWidgetList getTabWidget()
	{
		// Reads the field directly without ensureTabHost, so a host must already be bound.
		return tabHost.getTabWidgetList();
	}

	private Context getActivityContext()
	{
	    // Gives the anonymous FlagSet a way to reach this activity for runOnUiThread.
	    return this;
	}
}
