/*
 * Shows a news list for one instrument (quoteSymbol and isin), for the global feed when
 * quoteSymbol is null, or for a search query, using a NewsListView and a NewsListAdapter. The
 * three values go into the arguments Bundle through buildArgs and come back through restoreState
 * in onCreate, with the same keys onSaveInstanceState writes. onCreateView calls setupList, which
 * fills the adapter from the NewsMonitor cache. onResume and onHiddenChanged subscribe, while
 * onPause and hiding unsubscribe. Tapping the placeholder row pages in more rows, and the
 * listener's onSnapshotLoaded sends each snapshot to a branch by its symbol.
 */
package unnamed;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.veldefen.ui.news.NewsListView;

import java.util.List;

/**
 * Base news list fragment. Activities that contain this fragment
 * must implement the {@link unnamed.OnNewsItemClickListener} interface
 * to handle interaction events.
 */
public abstract class BaseNewsFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "com.veldefen.extra_quote_symbol";

    private static final String ARG_PARAM2 = "com.veldefen.isin";
    private static final String ARG_PARAM3 = "com.veldefen.query";
    /**
     * A null quoteSymbol selects the global feed: setupList turns refreshing on and reads the
     * "App_global_news" cache, and unsubscribe does nothing.
     */
    private String quoteSymbol;
    private String isin;
    /**
     * A non-null query puts setupList in search mode, where the list is marked exhausted and
     * disabled and its rows come from newsList.loadNews.
     */
    protected String query;
    private View rootView;

    /**
     * Created once by setupList and kept across later rebuilds, so NewsMonitor keeps getting the
     * same listener object.
     */
    protected NewsMonitor.NewsListener listener;

    private NewsListView newsList;

    /**
     * Leaves every field null; onCreate fills them from the arguments or the saved state.
     */
    protected BaseNewsFragment() {

    }

    protected BaseNewsFragment(String isin, String symbol) {
        // The three values from buildArgs are merged into getArguments() when it is non-null, and
        // otherwise passed to setArguments().
        this();
        this.isin = isin;
        // Both fields are set before buildArgs runs, so the arguments Bundle carries them.
        quoteSymbol = symbol;
        if (getArguments() != null) {
            getArguments().putAll(buildArgs());
        } else {
            setArguments(buildArgs());
        }
    }

    /**
     * Set once onSnapshotLoaded has started the global feed for an empty instrument snapshot, so
     * monitorGlobalNews is called at most once per fragment instance.
     */
    private boolean fallbackLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved state, getArguments() is read instead, so constructor values survive
        // recreation.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    /**
     * Bundle.getString returns null for a missing key, so a Bundle without these keys resets all
     * three fields to null.
     */
    protected void restoreState(final Bundle savedInstanceState) {
        isin = savedInstanceState.getString(ARG_PARAM2);
        quoteSymbol = savedInstanceState.getString(ARG_PARAM1);
        query = savedInstanceState.getString(ARG_PARAM3);
    }

    @Override
    public final void onSaveInstanceState(final Bundle savedInstanceState) {
        // Written before super, so the outgoing state carries the current fields under the keys
        // onCreate reads back.
        savedInstanceState.putAll(buildArgs());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.newsFragment, null, false);
        // newsList must be found here, before setupList, subscribe and the click handler use it.
        newsList = (NewsListView) rootView.findViewById(R.id.newsList);
        applyTheme(rootView);
        setupList(rootView);
        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host returned by getActivity() must implement OnNewsItemClickListener.
        if (!(getActivity() instanceof OnNewsItemClickListener)) {
            throw new ClassCastException(getActivity() + " must implement " + OnNewsItemClickListener.class.getName());
        }
    }

    /**
     * When true, the next onResume rebuilds the list through setupList before it subscribes, and
     * then clears the flag.
     */
    private boolean needsRefresh = false;

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            setupList(rootView);
            needsRefresh = false;
        }
        // Runs after any rebuild, so subscribe sees the refreshing and exhausted flags that
        // setupList just set.
        subscribe();
    }

    @Override
    public void onPause() {
        super.onPause();
        unsubscribe();
    }

    private void unsubscribe() {
        if (quoteSymbol != null) {
            NewsMonitor.unmonitor(quoteSymbol);
        }
    }


    /**
     * Refreshing means global-feed mode. Outside it the instrument is monitored. In it loadNews
     * runs unless the list is exhausted (search mode), in which case nothing is requested.
     */
    private void subscribe() {
        if (!newsList.getRefreshing()) {
            NewsMonitor.monitor(quoteSymbol, isin, listener);
        } else {
            if (!newsList.getExhausted()) {
                loadNews();
            }
        }
    }

    /**
     * Default hook for the global feed, which passes the shared listener and a null second
     * argument.
     */
    protected void loadNews() {
        NewsMonitor.monitorGlobalNews(listener, null);
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            unsubscribe();
        } else {
            subscribe();
        }
    }

    private void applyTheme(View root) {
        root.setBackgroundColor(getBaseApplication().getColorStyle().grid());
    }

    public void restoreViewState(Bundle savedInstanceState) {

    }

    private void setupList(View root) {
        if (listener == null) {
            listener = createListener();
        }

        // This flag marks global-feed mode, and subscribe, the click handler and onSnapshotLoaded
        // all branch on it.
        newsList.setRefreshing(quoteSymbol == null);
        newsList.setVerticalFadingEdgeEnabled(false);
        NewsListAdapter adapter = new NewsListAdapter(getActivity(), R.layout.newsListItem, newsList, AppContext.getInstance().getProfile().getOptions().getWidth());
        // The click handler's cache branches call setResults through this field.
        newsList.adapter = adapter;
        newsList.setAdapter(adapter);
        // The cache key is "App_global_news" for the global feed and the symbol otherwise.
        String cur = quoteSymbol == null ? "App_global_news" : quoteSymbol;
        List<NewsItem> immediate = NewsMonitor.getNews(cur);

        adapter.loading = true;


        // Only the full pages of shown cached news count. Fewer than one page keeps pageNumber 1,
        // since 0 would lift the page limit in setResults.
        if (query == null && immediate.size() >= ListConfig.defaultSize) {
            // For example, 45 cached items with a defaultSize of 20 give pageNumber 2 by integer
            // division.
            adapter.pageNumber = immediate.size() / ListConfig.defaultSize;
        }
        newsList.setFastScrollEnabled(true);
        newsList.setCacheColorHint(Color.TRANSPARENT);
        adapter.evenColor = 0;
        // In search mode the cached items are never shown; the ids returned by loadNews are kept
        // in pageIds.
        if (query != null) {
            newsList.setQuery(query);
            newsList.setExhausted(true);
            newsList.setEnabled(false);
            NamedTimestamp name = buildQuery();
            newsList.pageIds = newsList.loadNews(name);
        } else {
            adapter.setResults(immediate);
        }


        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                // While the login state is idle, a tap only shows the no-connection toast, for
                // placeholder and news rows alike.
                if (getBaseApplication().getConnectionChecker().getLoginState().isIdle()) {
                    Toast.makeText(AppNavigator.getTopActivity(), R.string.noConnection, Toast.LENGTH_LONG).show();
                } else {
                    NewsItem item = (NewsItem) arg0.getAdapter().getItem(pos);

                    NewsListAdapter adapter = (NewsListAdapter) arg0.getAdapter();


                    if (item.placeholder) {
                        // Paging stops once the row count reaches the options width, the same
                        // value the adapter gets as pageSize.
                        if (adapter.getCount() >= AppContext.getInstance().getProfile().getOptions().getWidth()) {
                            //no rows to fetch
                            return;
                        }

                        // Drops the tap while a load is running. Otherwise loading is set and
                        // pageNumber raised before a source is picked.
                        if (newsList.getLoading()) {
                            //previous query not finished
                            return;
                        }

                        newsList.setLoading(true);

                        adapter.pageNumber++;

                        // Search paging sends a request and clears loading at once, without
                        // waiting for a snapshot.
                        if (newsList.getExhausted()) {
                            loadSearchNews();
                            newsList.setLoading(false);
                        } else {

                            if (newsList.getRefreshing()) {
                                List<NewsItem> news = NewsMonitor.getNews("App_global_news");
                                // Served from the cache when it holds enough items: pageNumber 3
                                // with a defaultSize of 20 needs at least 60. If it holds fewer,
                                // more are requested and loading stays set until onSnapshotLoaded
                                // clears it.
                                if (adapter.pageNumber * ListConfig.defaultSize <= news.size()) {
                                    newsList.adapter.setResults(news);
                                    newsList.setLoading(false);
                                } else {
                                    loadGlobalNews();
                                }
                            } else {
                                List<NewsItem> quoteNews = NewsMonitor.getNews(quoteSymbol);
                                if (adapter.pageNumber * ListConfig.defaultSize <= quoteNews.size()) {
                                    newsList.adapter.setResults(quoteNews);
                                    newsList.setLoading(false);
                                } else {
                                    loadQuoteNews();
                                }
                            }
                        }


                        // Redraws the placeholder, whose text getView picks from getLoading().
                        newsList.refreshLastRow();

                    } else {
                        ((OnNewsItemClickListener) getActivity()).onNewsItemClick(item, BaseNewsFragment.this);
                    }

                }

            }

        });

    }

    private void loadQuoteNews() {
        NewsMonitor.loadMoreInstrumentNews(quoteSymbol, isin);
    }

    private void loadGlobalNews() {
        NewsMonitor.loadMoreNews("App_global_news", buildQuery());
    }

    /**
     * onSnapshotLoaded handles the "App_global_news_search" key by reloading that cache.
     */
    private void loadSearchNews() {
        NewsMonitor.loadMoreNews("App_global_news_search", buildQuery());
    }


    /**
     * Shared by global paging, search paging and search-mode setup. It passes the current query,
     * which may be null.
     */
    protected NamedTimestamp buildQuery() {
        return getBaseApplication().createSession(query, 0L, null, null, null, null, Boolean.valueOf(false));
    }

    /**
     * Only onSnapshotLoaded does any work; the other callbacks are empty.
     */
    private NewsMonitor.NewsListener createListener() {
        return new NewsMonitor.NewsListener() {
            public void onError(String error) {
            }

            ;

            public void onNewsAdded(NewsItem item, String symbol, int updateOp) {
            }

            ;

            public void onNewsLoaded(List<NewsItem> news, String symbol) {
            }

            ;

            public void onNewsUpdated(List<NewsItem> newsItems, String symbol) {
            }

            ;

            public void onSnapshotLoaded(List<NewsItem> news, String symbol) {
                // Snapshots are ignored while the fragment is not visible or the view is gone.
                if (!isVisible()) {
                    return;
                }

                if (newsList == null) {
                    //destroyed view
                    return;
                }

                NewsListAdapter adapter = (NewsListAdapter) newsList.getAdapter();
                // A non-empty instrument snapshot replaces the rows. An empty one switches to
                // global-feed mode, starts the global feed once and shows the cached global news.
                if (symbol.equals(quoteSymbol)) {
                    newsList.setLoading(false);

                    if (news.size() > 0) {
                        adapter.setResults(news);
                    } else {
                        newsList.setRefreshing(true);
                        if (!fallbackLoaded) {
                            NewsMonitor.monitorGlobalNews(this, null);
                            fallbackLoaded = true;
                        }
                        adapter.setResults(NewsMonitor.getNews("App_global_news"));
                    }
                } else if (symbol.equals("App_global_news")) {
                    // Global snapshots are applied only in refreshing mode, so an instrument list
                    // that has not fallen back ignores them.
                    if (newsList.getRefreshing()) {
                        newsList.setLoading(false);
                        newsList.refreshLastRow();
                        adapter.setResults(news);
                    }
                } else if (symbol.equals("App_global_news_search")) {
                    newsList.setLoading(false);
                    newsList.refreshLastRow();
                    // Reads the search cache again instead of using the news parameter.
                    adapter.setResults(NewsMonitor.getNews(("App_global_news_search")));

                }

                // Runs for every symbol, including one that matches no branch.
                newsList.refreshLastRow();
            }
        };
    }

    @Override
    public String getFragmentTag() {
        // The same constant tag for every instance.
        return "News";
    }

    public void setIsin(String value) {
        // The list is rebuilt only when an earlier isin is replaced by a different one and the
        // view exists. A first assignment does not rebuild.
        if (isin != null && !isin.equals(value) && newsList != null) {
            isin = value;
            setupList(rootView);
        } else {
            isin = value;
        }
        // Keeps the arguments in step, so onCreate restores the new isin.
        if (getArguments() != null) {
            getArguments().putString(ARG_PARAM2, isin);
        }


    }

    /**
     * The keys are shared with restoreState, onSaveInstanceState and the constructor. Null values
     * are stored as null.
     */
    private final Bundle buildArgs() {
        Bundle b = new Bundle();
        b.putString(ARG_PARAM1, quoteSymbol);
        b.putString(ARG_PARAM2, isin);
        b.putString(ARG_PARAM3, query);
        return b;
    }
}
