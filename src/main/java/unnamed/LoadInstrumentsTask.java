/*
 * Background step of an instrument search that works one of two ways. With loadFirst set, it
 * starts the remote searches through SearchManager.search, which returns after calling
 * showProgress on every session it created. Otherwise it matches the query against the session's
 * own quote symbols. onFinished hands the subclass the exception, the flag, the sessions, the
 * local matches and the query, and the path that did not run leaves its value null. instruments is
 * written in the background and read by notifyResult.
 */
package unnamed;

import com.veldefen.utils.ui.task.AbstractAsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class LoadInstrumentsTask extends AbstractAsyncTask {
    private final String query;
    private String[] keywords;
    private String market;
    private String exchange;
    private final SearchManager searchManager;
    private final WorkspaceBase session;
    private final SearchManager.ResultListener listener;
    private final boolean loadFirst;
    private List<QuoteSymbol> instruments;

    public LoadInstrumentsTask(String query, String[] keywords, String market, String exchange, WorkspaceBase session, boolean loadFirst,
                               SearchManager.ResultListener resultListener, SearchManager searchManager) {
        this.query = query;
        this.keywords = keywords;
        this.market = market;
        this.exchange = exchange;
        this.session = session;
        this.loadFirst = loadFirst;
        this.searchManager = searchManager;
        this.listener = resultListener;
    }

    @Override
    public final String getTaskName() {
        return "Exception while loading the first search instruments.";
    }

    @Override
    public Object doInBackground(RunState instrumentArgs) throws Exception {
        return loadInstruments(instrumentArgs);
    }

    protected final Collection<SearchSession> loadInstruments(RunState args) throws Exception {
        if (loadFirst) {
            // A null page size makes search fall back to the profile theme's limit.
            return searchManager.search(query, keywords, market, exchange, null, listener);
        } else {
            instruments = collectInstruments();
        }
        return null;
    }

    @Override
    public void onFinished(Exception e, Object result) {
        notifyResult(e, (Collection<SearchSession>) result);
    }

    protected final void notifyResult(Exception e, Collection<SearchSession> result) {
        onResult(e, loadFirst, result, instruments, query);
    }

    private List<QuoteSymbol> collectInstruments() {
        List<QuoteSymbol> matches = new ArrayList<QuoteSymbol>();
        List<QuoteSymbol> others = new ArrayList<QuoteSymbol>();
        // When the query contains a space, slashes in names compare as spaces, so query EUR USD
        // matches name EUR/USD. Only the local copy changes; the item keeps its name.
        boolean replaceSlash = query.contains(" ");
        QuoteBook changes = session.getChanges();
        ItemList<QuoteSymbol> activeItems = changes.getVisibleMap();
        // Visible items are checked before hidden ones, and matches keep that order.
        for (int i = 0; i < activeItems.size(); i++) {
            QuoteSymbol item = activeItems.get(i);
            String name = item.getName();
            if (replaceSlash) {
                name = name.replace("/", " ");
            }
            // An item matches when the query is a case-insensitive prefix of either its name or
            // its symbol key.
            if (StringUtils.startsWithIgnoreCase(name, query) || StringUtils.startsWithIgnoreCase(item.getSymbolKey(), query)) {
                matches.add(item);
            } else {
                others.add(item);
            }
        }
        ItemList<QuoteSymbol> freezedItems = changes.getHiddenMap();
        for (int i = 0; i < freezedItems.size(); i++) {
            QuoteSymbol item = freezedItems.get(i);
            String name = item.getName();
            if (replaceSlash) {
                name = name.replace("/", " ");
            }
            if (StringUtils.startsWithIgnoreCase(name, query) || StringUtils.startsWithIgnoreCase(item.getSymbolKey(), query)) {
                matches.add(item);
            } else {
                others.add(item);
            }
        }
        for (QuoteSymbol item : others) {
            String name = item.getName();
            if (replaceSlash) {
                name = name.replace("/", " ");
            }
            if (StringUtils.startsWithIgnoreCase(name, query) || StringUtils.startsWithIgnoreCase(item.getSymbolKey(), query)) {
                matches.add(item);
            }
        }

        return matches;
    }

    /**
     * symbol carries the original query string.
     */
    protected abstract void onResult(Exception exception, boolean isFirst, Collection<SearchSession> sessions, List<QuoteSymbol> instruments, String symbol);
}
