package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.alert.AlertActivity;
import com.veldefen.ui.alert.AlertManagerActivity;
import com.veldefen.ui.fullquote.FullQuoteActivity;
import com.veldefen.ui.news.NewsListActivity;
import com.veldefen.ui.news.NewsStoryActivity;
import com.veldefen.ui.views.editableTabs.TabItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Navigation controller for the application
 */
public class AppNavigator {

	// Current top activity
	private static volatile Activity topActivity;
	
	public static volatile Activity currentActivity;
	
	public static Bundle savedState;
	
	// Quotes workspace
	private static QuotesFragment workspace;
	
	// Full quote activity
	private static volatile FullQuoteActivity fullQuoteActivity;
	
	public static boolean secondaryEnabled;
	public static volatile AlertActivity alertActivity;
	public static volatile AlertManagerActivity alertManagerActivity;
	
	public static Context appContext;
	
	public static int selectedIndex = -1;
	public static String currentId = null;
	public static InstrumentInfo pendingQuote;
	public static DateRangeInfo pendingAlert;
	
	public static int pageIndex;
	public static int lastIndex;
	
	/** The list of tab items.**/
	private static List<TabItem> tabItems = new ArrayList<TabItem>();
	
	public static boolean isRunning;
	
	public static volatile int viewMode = 1;
	
	public static boolean autoRefresh = true;
	
	public static volatile NewsStoryActivity newsStoryActivity;
	public static volatile String currentKey;
	
	public static AsyncTask<Void, Void, Void> loadTask = null;
	public static Locale defaultLocale = Locale.US;
	
	/**
	 * Returns current top activity
	 * @return Top activity instance
	 */
	public static Activity getTopActivity() {
		return topActivity;
	}
	
	/**
	 * Sets current top activity
	 * @param val The new top activity instance
	 */
	public static void setTopActivity(Activity val) {
		topActivity = val;
	}
	
	/**
	 * Returns quote workspace instance
	 * @return The workspace
	 */
	public static QuotesFragment getWorkspace() {
		return workspace;
	}
	
	/**
	 * Sets quotes workspace instance
	 * @param val The new workspace
	 */
	public static void setWorkspace(QuotesFragment val) {
		workspace = val;
	}
	
	/**
	 * Returns Full quote activity
	 * @return FullQuoteActivity
	 */
	public static FullQuoteActivity getFullQuoteActivity() {
		return fullQuoteActivity;
	}
	
	/**
	 * Sets full quote activity
	 */
	public static void setFullQuoteActivity(FullQuoteActivity val) {
		fullQuoteActivity = val;
	}
	
	/**
	 * Gets the list of tab items.
	 * @return the list of tab items
	 */
	public static List<TabItem> getTabItems() {
		return tabItems;
	}
	
	/**
	 * Sets the list of tab items.
	 * @param items the list of tab items
	 */
	public static void setTabItems(List<TabItem> items) {
		// The list is kept as given, not copied, so later changes by the caller show up here.
		tabItems = items;
	}
	
	/**
	 * Finds tab item by it's id.
	 * @param id the specified tab id 
	 * @return TabItem object if tab found, otherwise return null;
	 */
	public static TabItem findTabItem(String id) {
		// Only top-level tabs, those with no parent, can match, so a child tab with the same id is
		// passed over. The first matching main tab in list order wins. Every tab's id must be
		// non-null or equals is called on null.
		TabItem item = null;
		List<TabItem> list = getTabItems();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getId().equals(id)) {
				if (list.get(i).getParent() == null) {// main tab
					item = list.get(i);
					break;
				}
			}
		}
		return item;
	}
	
	/**
	 * Finds any tab item by its id.
	 * @param id the specified tab id
	 * @return TabItem object if tab found, otherwise return null;
	 */
	public static TabItem findAnyTabItem(String id) {
		// Unlike findTabItem, this returns the first tab with the id whether it is a main tab or a
		// child.
		for (TabItem item : tabItems) {
			if (item.getId().equals(id)) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Cleans up all tabs
	 */
	public static void clearTabItems() {
		// Empties the list in place, so any caller still holding the list from getTabItems or
		// passed to setTabItems sees it emptied too.
		tabItems.clear();
	}
	
	/**
	 * Gets the quote cache.
	 * @return the quote cache
	 */
	@Deprecated
	public static ColorStyle getQuoteCache() {
		return quoteCache;
	}
	
	/**
	 * Sets the quote cache.
	 * @param cache the quote cache
	 */
	@Deprecated
	public static void setQuoteCache(ColorStyle cache) {
		quoteCache = cache;
	}
	
	/**
	 * Gets the state of current application.
	 * @return true if application is active
	 */
	public static boolean isActive() {
		return active;
	}
	
	/**
	 * Sets the state of current application 
	 * @param val true if application is active
	 */
	public static void setActive(boolean val) {
		active = val;
	}

	// ------------------------------------------------

	/** Whether the application is active. **/
	private static volatile boolean active = true;
	
	/** The quote cache **/
	private static volatile ColorStyle quoteCache;

	/**
	 * Created eagerly when the class loads; the private constructor makes getInstance the only way
	 * to reach the workspace history.
	 */
	private static final AppNavigator sharedInstance = new AppNavigator();

	/**
	 * Last active workspace
	 */
	private final SyncHolder<WorkspaceBase> workspaceHistory = new SyncHolder<WorkspaceBase>(null);

	/**
	 * Hidden constructor
	 */
	private AppNavigator() {
	}

	/**
	 * Gets shared instance of navigation controller
	 * @return Navigation controller
	 */
	public static AppNavigator getInstance() {
		return sharedInstance;
	}

	/**
	 * Pushes a workspace
	 * @param workspace The current workspace
	 */
	public void pushWorkspace(WorkspaceBase workspace) {
		// The value set here is what getCurrentItem and getCurrentWorkspace read back.
		workspaceHistory.setValue(workspace);
	}

	/**
	 * Gets the current workspace's item
	 * @return Current item, null if no workspace
	 */
	public QuoteGroup getCurrentItem() {
		WorkspaceBase workspace = workspaceHistory.getValue();
		// With no workspace pushed this gives null instead of throwing.
		return workspace == null ? null : workspace.getBasicWorkspace();
	}

	/**
	 * Gets the current workspace
	 * @return Current workspace, null if not available
	 */
    public WorkspaceBase getCurrentWorkspace() {
    	return workspaceHistory.getValue();
    }
    
    /**
     * Opens the alert manager for the given quote view.
     */
    public static void openAlertManager(Activity activity, QuoteView cv, String action) {
    	Intent intent = new Intent().setClass(activity, AlertManagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("itemId", cv.getQuoteId());
        intent.setAction(action);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
    
    /**
     * Launches the full quote view for the given instrument.
     * @param qu the instrument
     * @param context the current activity
     */
    public static void openFullQuote(InstrumentInfo qu, Activity context) {
    	if (qu == null) {
			return;
		}
    	// A null quote returns before pendingQuote is touched, so the previous pending quote
    	// stays. The quote reaches the new screen only through this static field; the bundle put
    	// on the intent carries nothing.
    	pendingQuote = qu;
    	Intent intent = new Intent().setClass(context, FullQuoteActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
		context.startActivity(intent);
    }
    
    /**
     * Starts the given activity class for the quote at the given position in the workspace.
     */
    public static void openQuoteActivity(QuoteView cv, int pos, Activity activity, WorkspaceBase workspace, boolean iq, Class<?> cls) {
    	Activity context;
    	QuoteSymbol qu = cv.getQuote();
    	// Derived price fields are filled in before the launch, and only when quote data exists.
    	// The workspace must be non-null either way, since its name is read below.
    	if (cv.getNameSource() != null) {
			ViewSettings viewSetting = AppContext.getInstance().getProfile().getFormatSettings();
			QuoteGroup whl = workspace.getBasicWorkspace();
    		PriceFormat.fillDerivedFields(cv.getNameSource(), true, qu.getSortIndex(), whl, viewSetting);
    	}
        context = activity;
        Intent intent = new Intent(context, cls);
        Bundle bundle = new Bundle();
        bundle.putInt("itemPos", pos);
        bundle.putString("WORKSPACE_NAME", workspace.getWorkspaceName());
        bundle.putBoolean("com.veldefen.trade.IS_QUOTE_HIDDEN", qu.isActive());
        bundle.putBoolean("com.veldefen.force_chart_expanded", iq);
        // News extras are added only when launching from a news screen. started_by names
        // NewsStoryActivity even when the caller is NewsListActivity.
        if (activity instanceof NewsStoryActivity || activity instanceof NewsListActivity) {
	        bundle.putBoolean("com.veldefen.extra_force_portrait", true);
	        bundle.putString("com.veldefen.extra_started_by", NewsStoryActivity.class.getName());
	        bundle.putString("com.veldefen.extra_quote_symbol", qu.getSymbolKey());
	        bundle.putString("com.veldefen.extra_quote_name", qu.getName());
        }
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
    
    /**
     * Default behavior, not to start fullquote in expanded mode
     */
    public static void openQuoteActivityNotExpanded(QuoteView cv, int pos, Activity activityContext, WorkspaceBase whl, Class<?> cls) {
    	// Passes false for iq, so the chart is not forced open.
    	openQuoteActivity(cv, pos, activityContext, whl, false, cls);
    }

    public static void openAlertEditor(QuoteView cv, Context context, Bundle condition, Fragment fragment) {
    	QuoteSymbol qu = cv.getQuote();
		// When the quote fails the check, a toast is shown and nothing is started. appContext must
		// already be set or the toast has no context.
		if (!AppUtils.matchesCondition(qu, AppContext.getInstance().getQuotes())) {
			Toast.makeText(appContext, 
					BaseApplication.resources.getString(R.string.quoteUnavailable, qu.getName()), 
					Toast.LENGTH_LONG).show();
			return;
		}
		if (cv.getNameSource() != null) {
			ViewSettings viewSetting = AppContext.getInstance().getProfile().getFormatSettings();
	    	// The currency info comes from the shared navigator's last pushed workspace and is
	    	// null if none was pushed. openQuoteActivity instead takes the workspace from its
	    	// caller.
	    	QuoteGroup whl = AppNavigator.getInstance().getCurrentItem();
			PriceFormat.fillDerivedFields(cv.getNameSource(), true, qu.getSortIndex(), whl, viewSetting);
		}
		Bundle bundle = new Bundle();
		// The caller's condition is copied first, so the itemId put below overrides any itemId it
		// held.
		if (condition != null) {
			bundle.putAll(condition);
		}
		bundle.putInt("itemId", cv.getQuoteId());
		if (context instanceof NewsStoryActivity) {
			bundle.putString("com.veldefen.extra_started_by", NewsStoryActivity.class.getName());
			bundle.putString("com.veldefen.extra_quote_symbol", qu.getSymbolKey());
			bundle.putString("com.veldefen.extra_quote_name", qu.getName());
		}
		Intent intent = new Intent().setClass(context, AlertActivity.class);
		intent.putExtras(bundle);
		// With no fragment, context must be an Activity or the cast throws. Both paths use request
		// code 1002, and the result goes back to whichever of the two started it.
		if (fragment == null) {
			((Activity)context).startActivityForResult(intent, 1002);
		} else {
			fragment.startActivityForResult(intent, 1002);
		}
    }
    
    public static void openNewsStory(NewsItem nh) {
    	// topActivity must be set; check hasTopActivity first or this throws.
    	Intent intent = new Intent().setClass(topActivity, NewsStoryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("source", nh.getKey());
        // The time is sent as its decimal text, e.g. 1500 becomes "1500".
        bundle.putString("timestamp", String.valueOf(nh.getTime()));
        bundle.putString("sourceDescr", nh.getRawKey());
        bundle.putString("story", nh.getTitle());
        bundle.putBoolean("com.veldefen.extra_has_story", nh.isRead());
        intent.putExtras(bundle);
        String val = AppContext.getInstance().getSession().getSummaries().get(nh.getRawKey());
        nh.formatDate("dd.MMM yyyy kk:mm:ss");
        topActivity.startActivity(intent);
    }
    
	/**
	 * Checks if instance of active activity exists i.e. exists instance of an activity that is not finished yet
	 * @return True if exist active activity
	 */
	public static boolean hasTopActivity() {
		// Only checks that a reference is held. It turns false only after setTopActivity(null).
		return topActivity != null;
	}
    
}
