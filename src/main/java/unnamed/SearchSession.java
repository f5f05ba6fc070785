/*
 * Tracks one submitted request, the result groups built for it and an optional Gate used to wait
 * for replies. showProgress awaits the gate and hideProgress closes it. A processed response and
 * notifyComplete both open it, so a waiter is released by a reply or by a cancelled request.
 * Listener calls carry the groups and the request's label, and a null gate makes every gate call a
 * no-op.
 */
package unnamed;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public abstract class SearchSession {
    private final Gate progress;
    private final SearchManager.SearchObserver observer;
    private final SearchManager.ResultListener listener;
    private SearchRequest request;
    private List<ResultGroup> groups;

    public SearchSession(SearchManager.ResultListener listener, SearchRequest request, SearchManager.SearchObserver searchObserver, Gate gate) {
        groups = new ArrayList<ResultGroup>();
        this.listener = listener;
        this.request = request;
        observer = searchObserver;
        progress = gate;
    }

    /**
     * If onResponse throws, the gate is not opened here; SearchManager catches the exception and
     * calls notifyComplete, which opens it.
     */
    public final void handleResponse(NewsResponse response) throws Resources.NotFoundException, JSONException {
        onResponse(response);
        if (progress != null) {
            progress.open();
        }
    }

    public final void notifyComplete() {
        listener.onResults(groups, request.getLabel(), true);
        if (progress != null) {
            progress.open();
        }
    }

    protected abstract void onResponse(NewsResponse newsresponse) throws Resources.NotFoundException, JSONException;

    public final void notifyUpdate(boolean completed) {
        listener.onResults(groups, request.getLabel(), completed);
    }

    public final void hideProgress() {
        if (progress != null) {
            progress.close();
        }
    }

    public final void showProgress() throws InterruptedException {
        if (progress != null)
            progress.await();
    }

    public SearchRequest getRequest() {
        return request;
    }

    public List<ResultGroup> getGroups() {
        return groups;
    }

    public void addGroup(ResultGroup group) {
        groups.add(group);
    }
}
