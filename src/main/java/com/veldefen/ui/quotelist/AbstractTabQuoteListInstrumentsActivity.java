/*
 * A base activity that shows quote-list fragments as pages of a view pager under a title
 * indicator, with a loading view and an action-bar menu for list, currency, filter, account and
 * search actions. onCreate builds the views and the menu first and then calls the subclass's
 * initTabs, which is expected to hand its fragments to setTabs. A FlagSet registered with the
 * application's flag dispatcher collects flags while the screen is away. onResume reads those
 * flags to reload, refresh or clear every tab, clears the flags, and then refreshes the visible
 * tab. The filter on/off state lives only in the filter menu item's label text.
 */
package com.veldefen.ui.quotelist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.ChartAwareViewPager;
import com.veldefen.ui.views.pagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColorStyle;
import unnamed.FlagSet;
import unnamed.ListSpinnerDialog;
import unnamed.LoadingView;
import unnamed.PopupMenuItem;
import unnamed.WorkspaceBase;
import unnamed.QuotesFragment;
import unnamed.ActivityLauncher;
import unnamed.R;
import unnamed.StringUtils;
import unnamed.WorkspaceHost;

public abstract class AbstractTabQuoteListInstrumentsActivity<FragmentType extends QuotesFragment> extends BaseActivity implements QuotesFragment.Callbacks, WorkspaceHost {
  private ChartAwareViewPager pager;
  private TabPagerAdapter<FragmentType> tabAdapter;
  private PopupMenuItem filterItem;
  private PopupMenuItem currencyItem;
  /**
   * Created and registered in onCreate and dropped in onDestroy. While it is null, onResume does
   * no flag handling.
   */
  private FlagSet resumeState;
  private TitlePageIndicator titleIndicator;
  /**
   * Index of the page last shown. It stays -1 until setTabs receives at least one tab, and
   * onPageChanged reads it to find the tab being left.
   */
  private int selectedPage = -1;
  private LoadingView loadingView;

  protected AbstractTabQuoteListInstrumentsActivity() {
    super();
  }

  @Override
  public final void onDestroy() {
    // The set is unregistered before the field is cleared, so the dispatcher stops holding it.
    getAppInstance().getFlagDispatcher().removeListener(resumeState);
    resumeState = null;
    super.onDestroy();
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Null here when onCreate returned early before creating the set.
    if (resumeState == null)
      return;

    boolean resume;
    // Reading and clearing the flags happen under the set's lock, so a writer that takes the same
    // lock cannot slip a flag in between the reads and clearFlags.
    synchronized (resumeState) {
      try {
        // Flag 64 wins over the others: only the subclass hook runs and the current tab is not
        // refreshed.
        if (resumeState.isFlag64()) {
          onResumeReady();
          resume = false;
        } else {
          boolean requestData = resumeState.isFlag2();
          boolean settingsData = resumeState.isFlag4();
          // With flags 2 and 4 both set, every tab reloads. With only 2, every tab refreshes its
          // selection. With only 4, every tab clears its quotes. With neither, no per-tab call
          // runs, but the current tab is still refreshed below.
          if (requestData && settingsData) {
            getSettings();
          } else if (requestData) {
            getRequest();
          } else if (settingsData) {
            notifySecondReady();
          }
          resume = true;
        }
      } finally {
        // Clearing in finally means the same flags are not acted on again at the next resume, even
        // if a tab call throws.
        resumeState.clearFlags();
      }
    }
    // The current-tab refresh runs after the lock is released.
    if (resume) {
      resumeCurrentTab();
    }
  }

  protected void onResumeReady() {
  }

  private void resumeCurrentTab() {
    final FragmentType tab = getCurrentTab();
    if (tab != null) {
      tab.refreshQuotes();
    }
  }

  private void getSettings() {
    for (int i = 0; i < tabAdapter.getCount(); i++) {
      tabAdapter.getTab(i).reloadQuotes();
    }
  }

  private void getRequest() {
    for (int i = 0; i < tabAdapter.getCount(); i++) {
      tabAdapter.getTab(i).refreshSelection();
    }
  }

  private void notifySecondReady() {
    for (int i = 0; i < tabAdapter.getCount(); i++) {
      tabAdapter.getTab(i).clearQuotes();
    }
  }

  @Override
  public final boolean shouldRefresh(QuotesFragment tab) {
    // Only the fragment on the visible page gets true, so hidden tabs skip their refresh.
    if (tabAdapter.getCount() > 0) {
      int page = pager.getCurrentItem();
      FragmentType currentTab = tabAdapter.getTab(page);
      return (currentTab == tab);
    }
    return false;
  }

  @Override
  public final void onPause() {
    super.onPause();
    // The adapter is null when onCreate returned early or setTabs was never called.
    if (tabAdapter != null) {
      for (int i = 0; i < tabAdapter.getCount(); i++) {
        FragmentType tab = tabAdapter.getTab(i);
        tab.updateQuotes();
      }
    }
  }

  @Override
  public boolean isTabChild() {
    return true;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // If the activity is not visible, no views, menu or tabs are built, and the other fields stay
    // null.
    if (!isActivityVisible())
      return;

    BaseApplication app = getAppInstance();
    ColorStyle s = app.getColorStyle();

    // Only one FlagSet is ever registered per instance.
    if (resumeState == null) {
      resumeState = new FlagSet();
      resumeState.clearFlags();
      app.getFlagDispatcher().addListener(resumeState);
    }

    Intent intent = getIntent();
    // applyIntent runs before any view or menu is built, and initTabs runs last.
    applyIntent(intent);

    Integer actionBarOptions = null;

    // When the extra is absent the options stay null, and setupActionBar then uses a plain header
    // instead of up-navigation.
    if (intent.hasExtra("ACTION_BAR_DISPLAY_OPTIONS")) {
      actionBarOptions = intent.getIntExtra("ACTION_BAR_DISPLAY_OPTIONS", 0);
    }

    this.pager = new ChartAwareViewPager(this);
    this.pager.setId(R.id.quotePager);
    this.pager.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    titleIndicator = new TitlePageIndicator(this);
    titleIndicator.setId(R.id.quoteTitleIndicator);
    titleIndicator.setTitleMargin(s.margin());
    titleIndicator.setTitlePadding(s.padding());
    titleIndicator.setHighlightSelected(true);
    titleIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

      @Override
      public void onPageSelected(int position) {
        onPageChanged();
      }
    });

    AbsListView.LayoutParams titleIndicatorLayout = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    titleIndicator.setLayoutParams(titleIndicatorLayout);

    RelativeLayout relativeLayout = new RelativeLayout(this);
    relativeLayout.setBackgroundColor(s.grid());

    RelativeLayout.LayoutParams pagerLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    pagerLayoutParams.addRule(RelativeLayout.BELOW, this.titleIndicator.getId());
    this.pager.setLayoutParams(pagerLayoutParams);

    relativeLayout.addView(this.titleIndicator);
    relativeLayout.addView(this.pager);

    loadingView = new LoadingView(this, getString(R.string.loadingMessage));
    RelativeLayout.LayoutParams loadingViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    loadingViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    // The loading view is added last, so it sits centred on top of the pager.
    relativeLayout.addView(loadingView, loadingViewLayoutParams);

    setContentView(relativeLayout);

    // The menu must exist before initTabs, because setTabs may call updateCurrencyItem, which
    // renames currencyItem.
    setupActionBar(actionBarOptions);

    initTabs();
  }

  protected final void setTabs(final FragmentType[] tabs) {
    // Hides the loading view.
    onSuspend();
    tabAdapter = new TabPagerAdapter<FragmentType>(getSupportFragmentManager(), tabs);
    pager.setAdapter(tabAdapter);
    // An empty tab array leaves selectedPage at -1 and the indicator unbound.
    if (tabAdapter.getCount() > 0) {
      selectedPage = 0;
      pager.setCurrentItem(selectedPage);
      titleIndicator.setViewPager(pager, pager.getCurrentItem());
      int page = pager.getCurrentItem();
      WorkspaceBase model = tabAdapter.getTab(page).getQuoteListModel();
      if (model != null) {
        if (model.getChanges() != null) {
          updateCurrencyItem();
        }
      }
    }
    // With 0 or 1 tabs the indicator is hidden; with 2 or more it is shown.
    titleIndicator.setVisibility((tabAdapter.getCount() <= 1) ? View.GONE : View.VISIBLE);
  }

  protected abstract void applyIntent(Intent intent);

  protected abstract String getListTitle();

  protected abstract boolean hasSearchAction();

  protected abstract void prepareExit();

  protected abstract void initTabs();

  private void setupActionBar(Integer ab) {
    String title = getListTitle();
    List<PopupMenuItem> actionItems = createActionItems();
    if (ab == null) {
      setHeaderWithItems(title, actionItems);
    } else {
      setUpNavigationWithItems(ab, title, actionItems);
    }
  }

  private List<PopupMenuItem> createActionItems() {
    List<PopupMenuItem> menuItems = new ArrayList<PopupMenuItem>();
    if (hasSearchAction()) {
      OnClickListener searchListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
          if (tabAdapter.getCount() > 0) {
            openListIntent();
          }
        }
      };
      PopupMenuItem searchItem = new PopupMenuItem(getString(R.string.openListLabel), searchListener);
      menuItems.add(searchItem);
    }

    OnClickListener currencyListener = new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (tabAdapter.getCount() > 0) {
          showCurrencyDialog();
        }
      }
    };
    currencyItem = new PopupMenuItem("Change currency", currencyListener);
    menuItems.add(currencyItem);

    OnClickListener busyListener = new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (tabAdapter.getCount() > 0) {
          // isBusy is read before the rename, so the label flips. If the label is the off label,
          // isBusy is false and the item becomes the on label, and the reverse.
          int resId = !isBusy() ? R.string.filterOnLabel : R.string.filterOffLabel;
          filterItem.setName(getString(resId));
          refreshAllTabs();
        }
      }
    };
    filterItem = new PopupMenuItem(getString(R.string.filterOffLabel), busyListener);
    menuItems.add(filterItem);

    menuItems.add(createAccountMenuItem());

    menuItems.add(createSearchItem());

    return menuItems;
  }

  /**
   * Worked example: with currency "USD" the label is "Change currency (USD)"; with a blank code it
   * is "Change currency (Default)".
   */
  private String currencyLabel() {
    String label = "Change currency";
    int page = pager.getCurrentItem();
    if (page >= 0) {
      FragmentType tab = tabAdapter.getTab(page);
      String currency = getCurrencyCode(tab);
      if (StringUtils.isBlank(currency)) {
        currency = "Default";
      }
      label += " (" + currency + ")";
    }
    return label;
  }

  private void showCurrencyDialog() {
    int page = pager.getCurrentItem();
    FragmentType tab = tabAdapter.getTab(page);
    String currency = getCurrencyCode(tab);
    // The dialog starts from the current tab's currency, and a selection is passed to
    // applyCurrency.
    ListSpinnerDialog dialog = new ListSpinnerDialog(this, currency) {
      @Override
      public void onItemSelected(String current) {
        applyCurrency(current);
      }
    };
    dialog.show();
  }

  /**
   * Sets the currency on the visible tab's model changes, renames the menu item to show it, and
   * empties that tab's list view. The tab is returned so an override can act on it further.
   */
  protected FragmentType applyCurrency(String currencyCode) {
    int page = pager.getCurrentItem();
    FragmentType tab = tabAdapter.getTab(page);
    WorkspaceBase quoteList = tab.getQuoteListModel();
    quoteList.getChanges().setCurrency(currencyCode);
    currencyItem.setName(currencyLabel());
    tab.clearListView();
    return tab;
  }

  private void updateCurrencyItem() {
    currencyItem.setName(currencyLabel());
  }

  @Override
  public final boolean isBusy() {
    // Any filter label other than the off label counts as busy.
    return !filterItem.getName().equals(getString(R.string.filterOffLabel));
  }

  @Override
  public final void goUp(View view) {
    prepareExit();
    super.goUp(view);
  }

  @Override
  public final void onBackPressed() {
    prepareExit();
    super.onBackPressed();
  }

  private void onPageChanged() {
    // selectedPage still names the old page here, so the tab being left saves its quotes before
    // the index moves to the new page.
    FragmentType previousTab = tabAdapter.getTab(selectedPage);
    previousTab.updateQuotes();
    WorkspaceBase model = tabAdapter.getTab(pager.getCurrentItem()).getQuoteListModel();
    if (model != null && model.getChanges() != null) {
      updateCurrencyItem();
    }
    // Only now does selectedPage move to the new page, which is then cleared and refreshed.
    selectedPage = pager.getCurrentItem();
    FragmentType tab = tabAdapter.getTab(selectedPage);
    tab.clearListView();
    tab.refreshQuotes();
  }

  private void refreshAllTabs() {
    int count = tabAdapter.getCount();
    for (int i = 0; i < count; i++) {
      FragmentType tab = tabAdapter.getTab(i);
      tab.updateTitle();
    }
  }

  @Override
  public final void onSuspend() {
    loadingView.setVisibility(View.GONE);
  }

  @Override
  public final void onResumeSession() {
    loadingView.setVisibility(View.VISIBLE);
  }

  private String getCurrencyCode(FragmentType fragment) {
    WorkspaceBase model = fragment.getQuoteListModel();
    return model.getChanges().getCurrency();
  }

  private void openListIntent() {
    int page = pager.getCurrentItem();
    FragmentType hostFrag = tabAdapter.getTab(page);
    Intent hostIntent = createDetailIntent(hostFrag, page);
    // The activity is not started here; the launcher is stored on the application as a pending
    // action.
    ActivityLauncher code = new ActivityLauncher(this, hostIntent, R.anim.launchIn, 0, false);
    getAppInstance().setPendingAction(code);
  }

  private PopupMenuItem createSearchItem() {
    PopupMenuItem item = new PopupMenuItem("Search", new OnClickListener() {

      @Override
      public void onClick(View v) {
        openSearch();
      }
    });

    item.setIndent(R.drawable.searchIcon);
    return item;
  }

  private void openSearch() {
    int page = pager.getCurrentItem();
    FragmentType hostFrag = tabAdapter.getTab(page);
    Intent hostIntent = createTabIntent(hostFrag, page);
    hostIntent.putExtra("can.search.in.workspace", true);
    // Clears any flags that createTabIntent set on the intent.
    hostIntent.setFlags(0);
    ActivityLauncher code = new ActivityLauncher(this, hostIntent, R.anim.launchIn, 0, false);
    getAppInstance().setPendingAction(code);
  }

  private FragmentType getCurrentTab() {
    if (tabAdapter != null && tabAdapter.getCount() > 0) {
      int page = pager.getCurrentItem();
      return tabAdapter.getTab(page);
    }
    return null;
  }

  protected abstract Intent createDetailIntent(FragmentType tab, int index);

  protected abstract Intent createTabIntent(FragmentType tab, int index);

  static class TabPagerAdapter<FragmetType extends QuotesFragment> extends FragmentPagerAdapter {
    private final FragmetType[] tabs;

    /**
     * Only the enclosing activity builds the adapter, through setTabs.
     */
    private TabPagerAdapter(FragmentManager host, FragmetType[] tabs) {
      super(host);
      this.tabs = tabs;
    }

    public FragmetType getTab(int i) {
      return tabs[i];
    }

    @Override
    public int getCount() {
      return tabs.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Titles come from the 1-based position: page 0 reads "Symbol 1".
      return "Symbol " + Integer.toString(position + 1);
    }

    @Override
    public Fragment getItem(int position) {
      return getTab(position);
    }

    @Override
    public final Parcelable saveState() {
      // Returning null means the adapter adds nothing to the pager's saved state.
      return null;
    }

  }

}
