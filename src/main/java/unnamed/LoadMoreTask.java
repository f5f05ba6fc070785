/*
 * Runs SearchManager.loadMore in the background step for one filter entry of an earlier search,
 * passing the query and the sessions that search returned. The task's own result is null; loadMore
 * reports through those sessions instead.
 */
package unnamed;

import com.veldefen.utils.ui.task.AbstractAsyncTask;

import java.util.Collection;

public class LoadMoreTask extends AbstractAsyncTask {
    private final String query;
    private final FilterItem filterItem;
    private final Collection<SearchSession> results;
    private final SearchManager searchManager;

    @Override
    public Object doInBackground(RunState taskArgs) throws Exception {
        return loadMore(taskArgs);
    }

    public LoadMoreTask(String key, FilterItem friend, Collection<SearchSession> searchRequests, SearchManager searchManager) {
        this.query = key;
        this.filterItem = friend;
        this.searchManager = searchManager;
        this.results = searchRequests;
    }

    @Override
    public final String getTaskName() {
        return "Exception while loading more search instruments.";
    }

    protected final Void loadMore(RunState taskArgs) throws Exception {
        searchManager.loadMore(query, filterItem, results);
        return null;
    }
}
