/*
 * Pages news items into a list and keeps its query, exhausted and loading state. Tapping a
 * placeholder row advances the adapter's page, then either serves that page from news NewsMonitor
 * already holds or shows the loading view and asks NewsMonitor for more; any other row opens its
 * story. loadNews subscribes to NewsMonitor.search and feeds snapshots of the global news and news
 * search sessions to the adapter, hiding the loading view. adapter must be assigned before the
 * first click or snapshot arrives.
 */
package com.veldefen.ui.news;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.ListConfig;
import unnamed.NamedTimestamp;
import unnamed.NewsItem;
import unnamed.NewsListAdapter;
import unnamed.NewsMonitor;
import unnamed.R;
import unnamed.ServerFactory;

public class NewsListView extends ListView {

    public NewsListAdapter adapter;
    public List<Integer> pageIds;
    public View loadingView;
    public View headerView;

    private String query;
    /**
     * When true and no query is set, loadNews starts no search, and snapshots of the global news
     * session are dropped.
     */
    private boolean exhausted = false;
    private boolean loading = false;
    private boolean refreshing = false;

    public NewsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalFadingEdgeEnabled(true);
        setDivider(new ColorDrawable(AppNavigator.getQuoteCache().outer()));
        setDividerHeight((int) (BaseApplication.density * 1));
    }


    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public void setRefreshing(boolean value) {
        refreshing = value;
    }

    public boolean getRefreshing() {
        return refreshing;
    }

    public void setExhausted(boolean value) {
        exhausted = value;
    }

    public boolean getExhausted() {
        return exhausted;
    }

    public boolean getLoading() {
        return loading;
    }

    public void setLoading(boolean value) {
        loading = value;
    }

    public void bindItemClicks(final String session) {
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View itemView, int index, long id) {

                // Once the server has finished, no row does anything beyond this toast.
                if (ServerFactory.getInstance().isFinished()) {
                    Toast.makeText(AppNavigator.getTopActivity(), R.string.newsUnavailableMessage, Toast.LENGTH_LONG).show();
                    return;
                }

                final NewsItem item = adapter.getItemAt(index);

                if (item.placeholder) {

                    adapter.pageNumber += 1;
                    List<NewsItem> oldItems = NewsMonitor.getNews(session);
                    // Compares the item count the new page needs with what is cached; e.g. with a
                    // page size of 20, reaching page 3 needs 60 items, so 45 cached items trigger
                    // a fetch while 70 are served locally.
                    if (adapter.pageNumber * ListConfig.defaultSize > oldItems.size()) {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.VISIBLE);
                        }

                        // The loading view stays visible until a snapshot arrives through the
                        // listener registered in loadNews, which hides it.
                        NewsMonitor.loadMoreNews("App_global_news", AppContext.getInstance().getSettings().createSession("", 0L, "", "", "", "", null));

                    } else {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        adapter.setResults(oldItems);
                        loading = false;
                    }
                } else {
                    AppNavigator.openNewsStory(item);
                }
            }
        });
    }

    /**
     * Returns an empty list when no search is started, either because there is no query and the
     * list is exhausted or because there is no data source; otherwise it registers the listener
     * and returns pageIds at once, without waiting for results.
     */
    public List<Integer> loadNews(NamedTimestamp timestamp) {
        if ((query != null || !exhausted) && AppContext.getInstance().getDataSource() != null) {
            NewsMonitor.search(timestamp, new NewsMonitor.NewsListener() {

                @Override
                public void onSnapshotLoaded(List<NewsItem> items, String sessionId) {
                    // Global news snapshots are ignored once the list is exhausted, but search
                    // snapshots still apply.
                    if (sessionId.equals("App_global_news") && exhausted) {
                        return;
                    }

                    if (!sessionId.equals("App_global_news") && !sessionId.equals("App_global_news_search"))
                        return;

                    adapter.setResults(items);

                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }

                    if (!isEnabled()) {
                        setEnabled(true);
                    }
                }

                @Override
                public void onNewsLoaded(List<NewsItem> newsItems, String sessionId) {

                }

                @Override
                public void onNewsAdded(NewsItem newsItem, String sessionId, int rank) {

                }

                @Override
                public void onNewsUpdated(List<NewsItem> newsItems, String sessionId) {

                }

                @Override
                public void onError(String message) {

                }
            });
        } else {
            return new ArrayList<>();
        }

        return pageIds;
    }

    /**
     * Redraws the last news row through the adapter.
     */
    public void refreshLastRow() {
        // Any failure while rebinding is swallowed, so this call never throws.
        try {
            int lastPosition = adapter.items.size() - 1;

            if (lastPosition == -1) return;

            // Adapter positions exclude header views, so the header count is added; e.g. 10 items
            // and one header give list position 10.
            int listPosition = lastPosition + getHeaderViewsCount();
            if (listPosition < getFirstVisiblePosition() || listPosition > getLastVisiblePosition()) return;

            // Children are indexed from the first visible position; with first visible position 6,
            // list position 10 is child 4.
            View lastRow = getChildAt(listPosition - getFirstVisiblePosition());

            // The returned view is discarded, so the refresh only shows if the adapter rebinds the
            // row passed in.
            adapter.getView(lastPosition, lastRow, this);
        } catch (Exception e) {/*fail silently*/}
    }
}
