package com.veldefen.ui.news;

import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.alert.AlertManagerActivity;
import com.veldefen.ui.notifications.AlertsListActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import java.util.ArrayList;

import unnamed.AlertDetailFragment;
import unnamed.AlertListView;
import unnamed.ActivityLauncher;
import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.BaseNewsFragment;
import unnamed.PopupMenuItem;
import unnamed.NewsItem;
import unnamed.OnNewsItemClickListener;
import unnamed.PushPreferences;
import unnamed.PushSync;
import unnamed.R;

public class NewsListActivity extends BaseActivity implements OnNewsItemClickListener {

    public static final String searchAuthority = AppContext.getInstance().getSettings().getNewsSuggestionsAuthority();

    private UnreadNotificationsView unreadView;
    private int unreadCount = 0;
    private BaseNewsFragment newsFragment;
    public NewsListView newsListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isActivityVisible()) {
            return;
        }
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra("com.veldefen.query");
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, searchAuthority, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            suggestions.saveRecentQuery(query, null);

            setupContent(extras, true, savedInstanceState);
        } else {
            setupContent(null, false, savedInstanceState);
        }
    }

    private void setupContent(Bundle extras, boolean clearItemId, Bundle savedInstanceState) {
        setContentView(R.layout.newsListActivity);

        if (savedInstanceState != null) {
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (findViewById(R.id.storyContainer) != null) {
            ft.add(R.id.storyContainer, new AlertDetailFragment(), "Story");
        } else if (getStoryFragment() != null) {
            ft.remove(getStoryFragment());
        }

        newsFragment = getAppInstance().getPreferences();
        if (extras != null) {
            newsFragment.setArguments(extras);
        }
        ft.add(R.id.newsListContainer, newsFragment, "NewsList").commit();

        applyTheme();

        setupActionItems(clearItemId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 21 && resultCode == 22) {
            newsFragment.restoreViewState(data.getExtras());
        }
    }

    private void openSearch() {
        BaseApplication app = getAppInstance();
        Intent intent = new Intent(this, app.getSearchActivityClass());
        app.setPendingAction(new ActivityLauncher(this, intent, 0, 0, false, 21));
    }

    private void setupActionItems(boolean clearItemId) {
        ArrayList<PopupMenuItem> items = new ArrayList<>();

        if (!clearItemId && !AppContext.getInstance().isEnabled()) {
            PopupMenuItem item1 = new PopupMenuItem("Search", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSearch();
                }
            });
            item1.setIndent(R.drawable.searchIcon);
            items.add(item1);

            PopupMenuItem item2 = new PopupMenuItem(getString(R.string.alertManagerTitle), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent().setClass(getApplicationContext(), AlertManagerActivity.class);
                    startActivity(intent);
                }
            });
            items.add(item2);

            items.add(new PopupMenuItem(getString(R.string.preferencesTitle), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPreferences();
                }
            }));


        }
        items.add(createAccountMenuItem());

        actionBarController.setItems(items);

        if (!quoteManager.isEnabled()) {
            if (clearItemId) {
                actionBarController.setTitleResId(R.string.searchResultsTitle);
                actionBarController.setTitleSize(14);
            } else {
                unreadView = (UnreadNotificationsView) LayoutInflater.from(this).inflate(R.layout.unreadNotificationsView, null, false);
                unreadView.setCount(unreadCount);
                actionBarController.setCustomView(unreadView);
                actionBarController.setTitleSize(16);
            }
        }
    }

    private void openPreferences() {
        BaseApplication app = getAppInstance();
        Intent intent = app.createEditNewsIntent(this);
        app.setPendingAction(new ActivityLauncher(this, intent, R.anim.openEnter, 0, false));
    }

    public void setUnreadCount(int count) {
        this.unreadCount = count;
        if (unreadView != null) {
            unreadView.setCount(unreadCount);
        }
    }

    @Override
    public void goUp(View view) {
        Intent intent = new Intent(this, EditableTabActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void applyTheme() {
        View view = findViewById(R.id.newsRoot);
        view.setDrawingCacheEnabled(true);
        view.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
    }

    @Override
    public void onBackPressed() {
        if (newsListView == null || newsListView.getExhausted()) {
            super.onBackPressed();
            overridePendingTransition(0, R.anim.closeExit);
            return;
        }

        if (getParent() != null) {
            if (getParent() instanceof EditableTabActivity) {
                EditableTabActivity tabActivity = (EditableTabActivity) getParent();
                if (tabActivity.isNewsListVisible()) {
                    tabActivity.hideNewsList();
                    return;
                }
            }
        }

        super.onBackPressed();
        overridePendingTransition(0, R.anim.closeExit);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.resumeEnter, 0);

        setUnreadCount(AppContext.getInstance().getDataSource().getState());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onSearchRequested() {
        Intent intent = getIntent();

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            return false;
        }

        intent = new Intent(this, AppContext.getInstance().getSettings().getNewsSearchActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);

        return false;
    }

    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch) {
        if (AppContext.getInstance().isEnabled()) {
            return;
        }
        super.startSearch(initialQuery, selectInitialQuery, appSearchData, globalSearch);
    }

    @Override
    public void onNewsItemClick(NewsItem newsItem, Fragment newsFragment) {
        AlertDetailFragment storyFragment = (AlertDetailFragment) getSupportFragmentManager().findFragmentByTag("Story");

        if (storyFragment != null) {
            Bundle args = new Bundle();
            args.putString("source", newsItem.getKey());
            args.putString("timestamp", String.valueOf(newsItem.getTime()));
            args.putString("sourceDescr", newsItem.getRawKey());
            args.putString("story", newsItem.getTitle());
            args.putBoolean("com.veldefen.extra_has_story", newsItem.isRead());
            storyFragment.applyArguments(args);
        } else {
            AppNavigator.openNewsStory(newsItem);
        }
    }

    public void showAlertManager(View v) {
        getStoryFragment().showAlertManager();
    }

    public void setAlert(View v) {
        getStoryFragment().setAlert();
    }

    public void showChart(View v) {
        getStoryFragment().startFullQuote(true);
    }

    public void startFullQuote(View v) {
        getStoryFragment().startFullQuote(false);
    }

    public void showStoryItem(String storyId, int storyType) {
        if (getStoryFragment() != null) {
            getStoryFragment().showStory(storyId, storyType);
        }
    }

    public void forwardStoryToFragment(Object data, String s1, String s2, String s3, String s4, int num) {
        getStoryFragment().showPrice(s4, s1, s2, s3, s4);
    }

    private AlertDetailFragment getStoryFragment() {
        return (AlertDetailFragment) getSupportFragmentManager().findFragmentByTag("Story");
    }

    public static class UnreadNotificationsView extends RelativeLayout {

        private TextView countText;
        private ImageView icon;
        private int count = 0;

        public UnreadNotificationsView(Context context) {
            super(context);
        }

        public UnreadNotificationsView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public UnreadNotificationsView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            initViews();
        }

        private void initViews() {
            countText = (TextView) findViewById(R.id.unreadCountText);
            icon = (ImageView) findViewById(R.id.unreadIcon);
            AlertListView.applyIconStyle(icon, R.drawable.notificationsIcon, AppNavigator.getQuoteCache().defaultAccent(), AppNavigator.getQuoteCache().resolveColorC());
            setCount(count);

            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PushSync.syncAlerts(PushPreferences.getStoredDeviceId(getContext(),
                            AppContext.getInstance().getDataSource().getEmailValue()), AppContext.getInstance().getDataSource().getEmailValue());
                    Intent intent = new Intent().setClass(getContext(), AlertsListActivity.class);

                    Bundle newExtras = new Bundle();
                    intent.putExtras(newExtras);
                    getContext().startActivity(intent);
                }
            });
        }

        public void setCount(int count) {
            this.count = count;
            if (countText != null) {
                if (this.count == 0) {
                    countText.setVisibility(View.GONE);
                } else {
                    countText.setText(String.valueOf(this.count));
                    countText.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
