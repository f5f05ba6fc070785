/*
 * Shows the news list for one instrument's filter. onCreate resolves the QuoteGroup from the
 * "quoteListCode" extra and wires the list's header, loading view, adapter and listener. onResume
 * loads the cached news and subscribes to NewsMonitor under the filter's name, and onPause
 * unsubscribes under that same name. Of the listener's callbacks, only the snapshot callback does
 * anything: it replaces the adapter's rows and hides the loading indicator.
 */
package com.veldefen.ui.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldefen.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlertManagerClick;
import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.AppUtils;
import unnamed.PopupMenuItem;
import unnamed.NewsItem;
import unnamed.NewsListAdapter;
import unnamed.NewsMonitor;
import unnamed.QuoteGroup;
import unnamed.R;

public class SimpleNewsListActivity extends BaseActivity {

    public NewsListView newsListView;

    public QuoteGroup quoteSource;

    private NewsMonitor.NewsListener newsListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same price-scale guard as the other screens; nothing below runs when it trips.
        if (AppContext.getInstance().getPriceScale() == -1) {
            startActivity(new Intent().setClass(this, getAppInstance().getDefaultActivityClass()));
            finish();
            return;
        }

        setContentView(R.layout.simpleNewsList);

        String quoteListCode = getIntent().getStringExtra("quoteListCode");

        // getFilter is called on this result without a null check, so the extra must name an
        // instrument that AppContext knows.
        quoteSource = AppContext.getInstance().getInstrument(quoteListCode);

        newsListView = (NewsListView) findViewById(R.id.list);
        newsListView.headerView = findViewById(R.id.emptyText);
        newsListView.loadingView = findViewById(R.id.loadingIndicator);
        // The indicator stays visible until a snapshot arrives or onResume finds rows already
        // present.
        newsListView.loadingView.setVisibility(View.VISIBLE);

        newsListView.setCacheColorHint(AppNavigator.getQuoteCache().startColor());
        newsListView.setFastScrollEnabled(true);

        // Without a filter there is no adapter, listener or action bar; onResume and onPause check
        // for the same null and skip monitoring.
        if (quoteSource.getFilter() == null) return;

        newsListView.bindItemClicks(quoteSource.getFilter().getName());

        newsListView.setAdapter(new NewsListAdapter(getBaseContext(), R.layout.listItem, newsListView, quoteSource.getFilter().getPriority()));

        newsListener = new NewsMonitor.NewsListener() {
            @Override
            public void onNewsLoaded(List<NewsItem> data, String quoteCode) {
            }

            @Override
            public void onNewsAdded(NewsItem newsItem, String sourceKey, int addMode) {
            }

            @Override
            public void onNewsUpdated(List<NewsItem> newsItems, String quoteCode) {
            }

            @Override
            public void onSnapshotLoaded(List<NewsItem> data, String story) {
                // Ignores snapshots for any filter name other than this one.
                if (!story.equals(quoteSource.getFilter().getName())) return;
                newsListView.adapter.setResults(data);
                newsListView.loadingView.setVisibility(View.GONE);
                // Enables the list only if it is disabled, after the data and indicator are
                // updated.
                if (!newsListView.isEnabled()) newsListView.setEnabled(true);
            }

            @Override
            public void onError(String ticker) {
            }
        };

        initActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Also does nothing once the list reports it is exhausted.
        if (quoteSource.getFilter() == null || newsListView == null || newsListView.getExhausted())
            return;

        // If rows remain from an earlier visit, the loader is hidden right away instead of waiting
        // for a snapshot.
        if (newsListView.adapter.getCount() != 0) {
            newsListView.loadingView.setVisibility(View.GONE);
            newsListView.setEnabled(true);
        }

        // Cached news is shown first, and then the subscription starts, with the filter's name,
        // tags and minimum value.
        newsListView.adapter.setResults(NewsMonitor.getNews(quoteSource.getFilter().getName()));

        NewsMonitor.monitorProviders(newsListener, quoteSource.getFilter().getName(), quoteSource.getFilter().getTags(), quoteSource.getFilter().getMinValue(), null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribes under the same name onResume used, but only when a filter exists.
        if (quoteSource.getFilter() != null) NewsMonitor.unmonitor(quoteSource.getFilter().getName());
    }

    /**
     * Action Bar
     */

    private void initActionBar() {

        List<PopupMenuItem> items = new ArrayList<PopupMenuItem>();

        items.add(new PopupMenuItem(getResources().getString(R.string.alertManager), new AlertManagerClick(this)));
        items.add(createAccountMenuItem());

        actionBarController.setDisplayOptions(129);

        // A title that names a string resource is shown localised; when the lookup returns 0, the
        // raw title text is used.
        int titleId = AppUtils.getStringResourceId(quoteSource.getFilter().getTitle(), getPackageName());
        if (titleId != 0) {
            actionBarController.setTitleResId(titleId);
        } else {
            actionBarController.setTitle(quoteSource.getFilter().getTitle());
        }

        actionBarController.setItems(items);
    }

}
