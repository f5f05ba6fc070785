/*
 * Hosts the online quote lists screen: a pager with a quote list page and, when the application
 * reports the feature, a second workspaces page with a title indicator above it. A FlagSet
 * registered with the application's flag dispatcher collects update flags. On resume and on every
 * page change those flags are consumed to refresh the affected pages, and the workspaces page
 * refreshes only while it is the current one. Static helpers write and read the intent extras that
 * identify an online quote list, so other activities pass a list by code and super-user flag
 * rather than as an object.
 */
package com.veldefen.sungard.ui.online;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.ChartAwareViewPager;
import com.veldefen.ui.views.pagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseFragment;
import unnamed.ColorStyle;
import unnamed.FlagSet;
import unnamed.ItemStateProvider;
import unnamed.PopupMenuItem;
import unnamed.PreferencesStore;
import unnamed.QuoteListFragment;
import unnamed.OnlineQuoteList;
import unnamed.QuoteProvider;
import unnamed.OnlineWorkspacesFragment;
import unnamed.R;
import unnamed.UserAccount;

public class OnlineQuoteListsActivity extends BaseActivity implements ItemStateProvider {

    private ChartAwareViewPager pager;
    private TitlePageIndicator pageIndicator;

    /**
     * Collects dispatcher flags between refreshes; null until onCreate builds the screen and again
     * after onDestroy, and onResume skips all refresh work while it is null.
     */
    private FlagSet refreshListener;

    /**
     * Per-account preferences keyed by the connection's email value, read by isSelectable and
     * isDeletable.
     */
    private PreferencesStore rights;

    private QuoteListFragment listFragment;

    /**
     * Stays null when the feature is off, which is how the refresh code tells the one-page layout
     * from the two-page one.
     */
    private OnlineWorkspacesFragment secondaryFragment;

    @Override
    public void onResume() {
        super.onResume();
        if (refreshListener == null) {
            return;
        }
        // Flags gathered while paused are applied first, so a workspaces page marked by them is
        // refreshed by the next call.
        applyUpdates();
        refreshCurrentPage();
    }

    @Override
    public final void onDestroy() {
        getAppInstance().getFlagDispatcher().removeListener(refreshListener);
        refreshListener = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both the layout and the flag listener are built only when the activity is visible;
        // otherwise the fields stay null and onResume returns early.
        if (isActivityVisible()) {
            BaseApplication application = getAppInstance();
            if (refreshListener == null) {
                refreshListener = new FlagSet();
                // Cleared before registering, so only flags raised from now on trigger refreshes.
                refreshListener.clearFlags();
                application.getFlagDispatcher().addListener(refreshListener);
            }
            ColorStyle style = application.getColorStyle();
            UserAccount account = application.getConnectionChecker().getConnectionSettings();
            rights = new PreferencesStore(this, account.getEmailValue());
            pager = new ChartAwareViewPager(this);
            pager.setId(R.id.quoteListsPager);
            pager.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            listFragment = new QuoteListFragment();
            RelativeLayout content = new RelativeLayout(this);
            content.setBackgroundColor(style.grid());

            RelativeLayout.LayoutParams viewPagerLp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            PageAdapter adapter;
            // With the feature, the pager gets two pages (quote list at 0, workspaces at 1) plus
            // an indicator; without it, one page and no indicator.
            if (application.hasFeature()) {
                secondaryFragment = new OnlineWorkspacesFragment();
                adapter = new PageAdapter(getSupportFragmentManager(), listFragment,
                        secondaryFragment);
                pager.setAdapter(adapter);
                pageIndicator = new TitlePageIndicator(this);
                pageIndicator.setId(R.id.quoteListsIndicator);
                pageIndicator.setSelectedColor(style.margin());
                pageIndicator.setTextColor(style.padding());
                pageIndicator.setHighlightSelected(true);
                // Any page switch consumes pending flags and refreshes the new page; moving to
                // page 1 lets a marked workspaces page reload.
                pageIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        refreshAll();
                    }
                });
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);
                pageIndicator.setLayoutParams(lp);
                pageIndicator.setViewPager(pager, pager.getCurrentItem());
                // The pager is placed below the indicator, which is why the indicator is added to
                // the same container.
                viewPagerLp.addRule(RelativeLayout.BELOW, pageIndicator.getId());
                content.addView(pageIndicator);
            } else {
                adapter = new PageAdapter(getSupportFragmentManager(), listFragment);
                pager.setAdapter(adapter);
            }
            pager.setCurrentItem(0);

            content.addView(pager, viewPagerLp);
            setContentView(content);
            initTabs();
        }
    }

    @Override
    public void goUp(View v) {
        finish();
    }

    @Override
    public boolean isSelectable() {
        return rights.isShortcutPrompted();
    }

    @Override
    public boolean isDeletable() {
        return rights.isSuperUserQuoteListShown();
    }

    private void refreshAll() {
        applyUpdates();
        refreshCurrentPage();
    }

    private void refreshCurrentPage() {
        // Compares the adapter's current page with the workspaces fragment by identity: position 1
        // triggers refreshIfNeeded, while position 0 or a one-page pager does nothing.
        if (secondaryFragment != null) {
            int page = pager.getCurrentItem();
            if (((PageAdapter) pager.getAdapter()).getItem(page) == secondaryFragment) {
                secondaryFragment.refreshIfNeeded();
            }
        }
    }

    private void initTabs() {
        addHeaderView(getString(R.string.quoteListsTitle));
        actionBarController.setItems(buildTabs());
    }

    private List<PopupMenuItem> buildTabs() {
        final List<PopupMenuItem> menu = new ArrayList<PopupMenuItem>();
        menu.add(createAccountMenuItem());
        return menu;
    }

    // Consumes the pending update flags and refreshes the pages they affect.
    private void applyUpdates() {
        // Locks the same object the dispatcher holds, so reading and clearing the flags is one
        // step for any code that also synchronizes on it.
        synchronized (refreshListener) {
            try {
                boolean hasRateUpdates = refreshListener.isFlag64();
                boolean hasUserWs = refreshListener.hasFlags(128);
                boolean hasUserQuoteList = refreshListener.hasFlags(512);
                // Example: only flag 512 set refreshes the quote list and schedules a workspaces
                // reload; flag 256 alone only marks the workspaces page and leaves the list
                // untouched.
                if (hasRateUpdates || hasUserWs || hasUserQuoteList) {
                    listFragment.refresh();
                }
                if (secondaryFragment != null) {
                    if (hasUserQuoteList) {
                        secondaryFragment.scheduleReload();
                    }
                    if (refreshListener.hasFlags(256)) {
                        secondaryFragment.markRefreshNeeded();
                    }
                }
            } finally {
                // Flags are cleared even if a refresh throws, so the same flags are not applied
                // again on the next resume or page change.
                refreshListener.clearFlags();
            }
        }
    }

    /**
     * Writes the extras that loadQuoteList and the quote list activities read back; the code and
     * super-user flag come from the list's container.
     */
    public static Intent createIntent(Context context,
            Class<?> activityClass, OnlineQuoteList list) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("com.veldefen.user_wk_market", true);
        intent.putExtra("quoteListCode", list.getContainer().getName());
        intent.putExtra("IsSuperUserQuoteList", list.getContainer().isEnabled());
        return intent;
    }

    public static QuoteProvider loadQuoteList(Bundle bundle, AbstractCommonApplication application) {
        String quoteListCode = bundle.getString("quoteListCode");
        // A missing super-user flag defaults to true.
        boolean isSuperUserQuoteList = bundle.getBoolean("IsSuperUserQuoteList", true);
        return application.getOnlineQuoteListManager().findList(quoteListCode, isSuperUserQuoteList);
    }

    /**
     * Page index equals pager position, and getItem returns the same fragment instance every time,
     * which the identity check in refreshCurrentPage relies on.
     */
    class PageAdapter extends FragmentPagerAdapter {

        private final BaseFragment[] pages;

        private PageAdapter(FragmentManager host,
                QuoteListFragment listFragment, OnlineWorkspacesFragment secondaryFragment) {
            super(host);
            pages = new BaseFragment[2];
            pages[0] = listFragment;
            pages[1] = secondaryFragment;
        }

        private PageAdapter(FragmentManager host,
                QuoteListFragment listFragment) {
            super(host);
            pages = new BaseFragment[1];
            pages[0] = listFragment;
        }

        @Override
        public Fragment getItem(int i) {
            return pages[i];
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return pages[i].getFragmentTag();
        }

        /**
         * Returns no state of its own, so the pager has nothing from this adapter to restore.
         */
        @Override
        public final Parcelable saveState() {
            return null;
        }
    }
}
