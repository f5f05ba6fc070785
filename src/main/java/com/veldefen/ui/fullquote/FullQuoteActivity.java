/*
 * Shows the full quote page for one instrument. onCreate resolves the quote from the intent extras
 * or from the navigator's pending instrument, derives a display symbol code, and starts a realtime
 * TaskScheduler that is given a main-looper handler. It then hosts a quote page fragment in a
 * FrameLayout built in code. Quote messages reach the handler and are passed to the registered
 * ChartChangeListeners. Registering a listener starts loading, removing the last one cancels it,
 * and expanding or collapsing a fragment stops or restarts updates. A configuration change
 * rebuilds the layout at once, or on the next resume if the activity is paused.
 */
package com.veldefen.ui.fullquote;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.news.NewsStoryActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChartFragment;
import unnamed.ChartFragmentBase;
import unnamed.ChartProvider;
import unnamed.ChartChangeListener;
import unnamed.ChartView;
import unnamed.AlertLaunchClick;
import unnamed.AlertManagerClick;
import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.BaseNewListClickListener;
import unnamed.BaseQuotePageFragment;
import unnamed.FilterAlertClick;
import unnamed.ItemPredicate;
import unnamed.LocalQuoteListLoadTask;
import unnamed.MainChart;
import unnamed.PopupMenuItem;
import unnamed.NameSource;
import unnamed.NewsItem;
import unnamed.OnNewsItemClickListener;
import unnamed.PreferencesClick;
import unnamed.ProgressThreadClick;
import unnamed.QuoteGroup;
import unnamed.QuoteSymbol;
import unnamed.QuoteView;
import unnamed.R;
import unnamed.ServerFactory;
import unnamed.ServiceManager;
import unnamed.InstrumentInfo;
import unnamed.TaskScheduler;
import unnamed.WatchlistPickerClick;
import unnamed.Workspace;
import unnamed.WorkspaceBase;

public class FullQuoteActivity extends BaseActivity implements ChartFragmentBase.ChartHost, ChartProvider, ItemPredicate, OnNewsItemClickListener {
    /**
     * Public and static; onCreate resets it to false, and nothing else in this class sets it.
     */
    public static boolean needsReload = false;
    protected WorkspaceBase workspace;
    protected QuoteView quote;
    private BaseQuotePageFragment fragment;
    private ChartFragment chartFragment;
    private String symbolCode;
    /**
     * paused and pendingRefresh work together: a configuration change while paused only sets
     * pendingRefresh, and onResume then posts resumeRunnable to rebuild the layout and clear the
     * flag.
     */
    private boolean paused = false;
    private boolean pendingRefresh = false;
    /**
     * Listeners added by matchesPrimary and removed by matchesSecondary; onQuoteUpdated notifies
     * each of them.
     */
    private List<ChartChangeListener> listeners;
    private Handler handler;
    private Runnable resumeRunnable;
    private TaskScheduler quoteUpdater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isActivityVisible()) {
            finish();
            return;
        }

        needsReload = false;

        Bundle bundle = getIntent().getExtras();
        // Without extras no quote can be resolved, so the activity closes before the handler or
        // listeners are created.
        if (bundle == null) {
            finish();
            return;
        }
        // The handler must exist before the TaskScheduler is built below, because the scheduler is
        // constructed with it.
        initHandler();
        initRunnable();
        listeners = new ArrayList<>();
        readIntentExtras(bundle);
        if (quote == null) {
            // no quote could be resolved, the activity is already finishing
            return;
        }
        // Only reached with a resolved quote, so a workspace is pushed to the navigator only for a
        // page that will actually show.
        AppNavigator.getInstance().pushWorkspace(workspace);

        QuoteSymbol quoteSymbol = quote.getQuote();

        // name field 39 holds the symbol code shown on the quote page
        if (quote.getNameSource() != null && !quote.getNameSource().getName((short) 39).equals("N/A")) {
            symbolCode = quote.getNameSource().getName((short) 39);
        }

        if (symbolCode != null) {
            // Trimming applies only to sort group 0. For example, "FF12345678" becomes "F1234567"
            // (characters 1 to 8), and "FXEURUSD99" becomes "FXEURUSD" (first 8 characters).
            // Shorter codes are kept as they are.
            if (quoteSymbol.getSortGroup() == 0) {
                if (symbolCode.startsWith("FF")) {
                    if (symbolCode.length() >= 9) {
                        symbolCode = symbolCode.substring(1, 9);
                    }
                } else {
                    if (symbolCode.startsWith("FX")) {
                        if (symbolCode.length() >= 8) {
                            symbolCode = symbolCode.substring(0, 8);
                        }
                    }
                }
            }
        }

        // Realtime mode is set before setUpLayout. Loading does not start here; it starts in
        // refreshUpdates from onResume or from matchesPrimary.
        quoteUpdater = new TaskScheduler(handler, getAppInstance().getConnectionChecker().getServiceWrapper());
        quoteUpdater.setRealtime(true);
        setUpLayout();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the current page fragment, which setUpLayout assigns.
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final WorkspaceBase getSettings() {
        return workspace;
    }

    @Override
    public final QuoteView getRequest() {
        return quote;
    }

    protected void readIntentExtras(Bundle b) {
        // Bundle.getInt returns 0 when "itemPos" is absent, so a missing position selects the
        // first entry.
        int position = b.getInt("itemPos");
        String wsName = b.getString("WORKSPACE_NAME");
        String startedBy = b.getString("com.veldefen.extra_started_by");
        boolean fromNews = startedBy != null && startedBy.equals(NewsStoryActivity.class.getName());
        QuoteSymbol quoteInfo;
        workspace = quoteManager.getInstrumentEntry(wsName);

        // The navigator's pending instrument wins when the named workspace is unknown or when
        // NewsStoryActivity started this page. In that case a one-entry workspace is built around
        // it.
        if (AppNavigator.pendingQuote != null && (workspace == null || fromNews)) {
            InstrumentInfo symbol = AppNavigator.pendingQuote;
            // A non-empty ISIN becomes the provisional symbol code. onCreate overwrites it if name
            // field 39 holds a value other than "N/A".
            if (symbol.isin != null && !symbol.isin.equals("")) {
                symbolCode = symbol.isin;
            }
            quoteInfo = LocalQuoteListLoadTask.createQuoteInfo(symbol);
            // The FX flag needs sort group 0 and a symbol code starting with "FX", so an
            // instrument without an ISIN is never flagged here.
            boolean fx = quoteInfo.getSortGroup() == 0 && symbolCode != null && symbolCode.startsWith("FX");
            QuoteGroup group = new QuoteGroup(symbol.primarySymbol, false, fx);
            workspace = new Workspace(group);
            workspace.addChange(quoteInfo);
            group.setAlias(quoteManager.getLanguageCode());
        } else {
            if (workspace == null) {
                // Falls back to the quote list model of the navigator's current workspace.
                workspace = AppNavigator.getInstance().getWorkspace().getQuoteListModel();
            }
            // The position indexes hidden entries or visible entries depending on the
            // IS_QUOTE_HIDDEN extra, which defaults to false.
            if (b.getBoolean("com.veldefen.trade.IS_QUOTE_HIDDEN", false)) {
                quoteInfo = workspace.getChanges().getHiddenAt(position);
            } else {
                quoteInfo = workspace.getChanges().getVisibleAt(position);
            }

            // If the position yields nothing, the entry is looked up by the symbol name passed in
            // the extras.
            if (quoteInfo == null) {
                String name = b.getString("com.veldefen.extra_quote_symbol");
                if (name != null) {
                    quoteInfo = quoteManager.getEntryByName(name);
                }
            }
            if (quoteInfo == null) {
                // Finishing here leaves quote null, and onCreate checks for that and returns.
                finish();
                return;
            }
        }
        // The view comes from the connection's service wrapper, keyed by the resolved quote info.
        quote = getAppInstance().getConnectionChecker().getServiceWrapper().getOrCreateView(quoteInfo);
    }

    @Override
    public void onResume() {
        paused = false;
        // Marks this quote as selected while the page is in front.
        quote.setSelected(true);

        if (pendingRefresh) {
            // Posted rather than run directly, so the layout is rebuilt after the rest of the
            // resume work.
            handler.post(resumeRunnable);
        }
        AppNavigator.setFullQuoteActivity(this);
        // Restarts loading for the current quote and workspace each time the page resumes.
        refreshUpdates();

        super.onResume();
    }

    @Override
    public void onPause() {
        paused = true;
        // Clears the navigator's reference so it only points to a visible full quote page.
        AppNavigator.setFullQuoteActivity(null);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quoteUpdater is null when onCreate returned before creating it.
        if (quoteUpdater != null) {
            quoteUpdater.shutdown();
        }

    }

    public QuoteSymbol getQuoteInfo() {
        return quote.getQuote();
    }

    private void initHandler() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 0: new quote values, 3: layout refresh request
                if (msg.what == 0) {
                    QuoteView view = (QuoteView) msg.obj;
                    // The message carries the QuoteView; only its QuoteSymbol is passed on.
                    onQuoteUpdated(view.getQuote());
                } else if (msg.what == 3) {
                    // A refresh request can arrive before setUpLayout has created a fragment.
                    if (fragment != null) {
                        fragment.refreshLayout();
                    }
                } else {
                    super.handleMessage(msg);
                }
            }
        };
    }

    private void initRunnable() {
        resumeRunnable = new Runnable() {
            @Override
            public void run() {
                // The flag is cleared only after the layout has been rebuilt.
                setUpLayout();
                pendingRefresh = false;
            }
        };
    }

    private void setUpLayout() {
        // Removes any previous fragments before a fresh container replaces the content view. The
        // container id is what onChartReady looks up.
        clearFragments();
        FrameLayout fl = new FrameLayout(this);
        fl.setId(R.id.fullQuoteContainer);
        setContentView(fl);
        fragment = getAppInstance().createQuoteFragment();
        fragment.setShadowBackground(BaseApplication.largeScreen);
        // The fragment receives the symbol code as it stands now; a code found later in
        // onQuoteUpdated is not pushed to this fragment.
        fragment.setQuoteName(symbolCode);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(fl.getId(), fragment);
        ft.commit();
        // The menu depends on fragment and chartFragment, so it is rebuilt after them.
        updateActionBar();
    }

    private void onQuoteUpdated(QuoteSymbol quote) {
        // Updates for a different type id than the displayed quote are ignored.
        if (quote.getTypeId() != this.quote.getQuote().getTypeId()) {
            return;
        }
        NameSource nameSource = this.quote.getNameSource();

        // A late symbol code is taken only if none was found yet and AppContext is not enabled.
        // Only the "FF" trimming is applied here, not the "FX" one.
        if (symbolCode == null && !AppContext.getInstance().isEnabled()) {
            if (this.quote.getNameSource() != null && !nameSource.getName((short) 39).equals("N/A")) {
                symbolCode = nameSource.getName((short) 39);
                if (symbolCode != null && symbolCode.startsWith("FF") && symbolCode.length() >= 9 && getQuoteInfo().getSortGroup() == 0) {
                    symbolCode = symbolCode.substring(1, 9);
                }
            }
        }

        if (nameSource != null) {
            // Iterating from the end keeps the loop valid if a listener removes itself through
            // matchesSecondary during its callback.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                ChartChangeListener l = listeners.get(i);
                if (l != null) {
                    l.onChartChanged(this.quote);
                }
            }
        }
    }

    private void stopUpdates() {
        if (quoteUpdater != null) {
            quoteUpdater.cancel();
        }
    }

    private void refreshUpdates() {
        if (quoteUpdater != null) {
            // Loads the displayed quote against the workspace's basic workspace.
            quoteUpdater.load(quote, workspace.getBasicWorkspace());
        }
    }

    @Override
    public final void goUp(View view) {
        finish();
    }

    private void updateActionBar() {
        // The title reads "symbol: name" of the displayed quote, with the parent workspace item
        // included.
        this.setupActionBar(buildMenuItems(true), 14, getQuoteInfo().getSymbol() + ": " + getQuoteInfo().getName());
    }

    /**
     * The parent item reopens the default activity for this workspace. The rest of the menu
     * depends on whether a chart is shown full screen.
     */
    public final List<PopupMenuItem> buildMenuItems(boolean addParent) {
        List<PopupMenuItem> list = new ArrayList<PopupMenuItem>();
        if (addParent) {
            PopupMenuItem item = new PopupMenuItem(getString(R.string.parentWorkspace), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mIntent = new Intent();
                    mIntent.putExtra("WORKSPACE_NAME", workspace.getWorkspaceName());
                    mIntent.setClass(getApplicationContext(), getAppInstance().getDefaultActivityClass());
                    startActivity(mIntent);
                    overridePendingTransition(R.anim.enterTransition, 0);
                }
            });
            item.setIndent(R.drawable.workspaceIcon);
            list.add(item);
        }

        QuoteSymbol symbol = quote.getQuote();

        if (chartFragment != null && chartFragment.isFullscreen()) {
            // toolbar actions whose buttons are hidden move into the menu
            if (chartFragment.getToolBar().crosshairButton.getVisibility() == View.GONE && chartFragment.getToolBar().toolbarPanel.getVisibility() == View.VISIBLE) {
                list.add(new PopupMenuItem(getString(R.string.toolbarPrimaryAction), chartFragment.getToolBar().crosshairListener));
            }
            if (chartFragment.getToolBar().clearAlertsButton.getVisibility() == View.GONE && chartFragment.getToolBar().toolbarPanel.getVisibility() == View.VISIBLE) {
                list.add(new PopupMenuItem(getString(R.string.toolbarSecondaryAction), chartFragment.getToolBar().clearAlertsListener));
            }
            list.add(new PopupMenuItem(getString(R.string.chartOptions), new ProgressThreadClick(this, quote, chartFragment)));
            list.add(new PopupMenuItem(getString(R.string.preferences), new PreferencesClick(this, symbol)));
        } else {
            list.add(new PopupMenuItem(getString(R.string.createAlert), new AlertLaunchClick(this, quote)));
            list.add(new PopupMenuItem(getQuoteInfo().getName() + " " + getResources().getString(R.string.filterAlerts), new FilterAlertClick(this, quote)));
            list.add(new PopupMenuItem(getString(R.string.manageAlerts), new AlertManagerClick(this)));
            list.add(new PopupMenuItem(getString(R.string.preferences), new PreferencesClick(this, symbol)));
            list.add(new PopupMenuItem(getString(R.string.chartOptions), new ProgressThreadClick(this, quote, chartFragment)));
            list.add(new PopupMenuItem(getString(R.string.addToWatchlist), new WatchlistPickerClick(this, symbol, workspace.getWorkspaceName())));
            list.add(new PopupMenuItem(getString(R.string.news), new BaseNewListClickListener(this, symbol)));
            // The page fragment may add one quote-specific action, or none.
            PopupMenuItem item = fragment.createQuoteAction(this, quote);
            if (item != null) {
                list.add(item);
            }
        }

        return list;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // While paused, the rebuild waits for onResume, where it runs through resumeRunnable.
        if (!paused) {
            setUpLayout();
        } else {
            pendingRefresh = true;
        }
    }

    @Override
    public boolean matchesPrimary(ChartChangeListener listener) {
        // ArrayList.add always returns true and accepts duplicates. The new listener is given the
        // current quote at once, and loading is refreshed.
        boolean p = listeners.add(listener);
        listener.onChartChanged(quote);
        refreshUpdates();
        return p;
    }

    @Override
    public boolean matchesSecondary(ChartChangeListener listener) {
        // Removes only the first occurrence. Loading is cancelled once no listener remains.
        boolean result = listeners.remove(listener);
        if (listeners.isEmpty()) {
            stopUpdates();
        }
        return result;
    }

    @Override
    public void onNewsItemClick(NewsItem item, Fragment fragment) {
        // When the server factory reports it has finished, a toast on the top activity replaces
        // opening the story.
        if (ServerFactory.getInstance().isFinished()) {
            Toast.makeText(AppNavigator.getTopActivity(), R.string.serviceUnavailable, Toast.LENGTH_LONG).show();
        } else {
            AppNavigator.openNewsStory(item);
        }
    }

    @Override
    public void onChartReady(ChartFragment cf, ChartView cv) {
        // Links the page fragment's pager to the chart view, found via the container id set in
        // setUpLayout.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fullQuoteContainer);
        if (f instanceof BaseQuotePageFragment) {
            ((BaseQuotePageFragment) f).setPagerListener(cv);
        }
        this.chartFragment = cf;
        // Rebuilt so the menu reflects the now known chart fragment.
        updateActionBar();
    }

    @Override
    public boolean canExpand(Fragment f) {
        // Expanding stops quote loading and is always allowed.
        stopUpdates();
        return true;
    }

    @Override
    public boolean canCollapse(Fragment f) {
        // Collapsing a chart in landscape on a non-large screen closes the page. Loading is
        // restarted either way, and collapsing is always allowed.
        if (f instanceof ChartFragment) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (!BaseApplication.largeScreen) {
                    finish();
                }
            }
        }
        refreshUpdates();
        return true;
    }

    /**
     * Copies the connection's primary alerts into a new list and passes it to the chart's scroll
     * state. Nothing happens unless a MainChart is shown.
     */
    public void syncChartData() {
        if (chartFragment != null) {
            if (chartFragment.getChartView() != null) {
                if (chartFragment.getChartView().getChart() instanceof MainChart) {
                    ServiceManager manager = getAppInstance().getConnectionChecker();
                    ((MainChart) chartFragment.getChartView().getChart()).getScrollState().updateAlerts(new ArrayList(manager.getConnectionSettings().getPrimaryAlerts()));
                }
            }
        }
    }
}
