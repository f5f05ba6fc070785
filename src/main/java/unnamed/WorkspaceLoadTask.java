/*
 * Saves a workspace and, if the server reports no error, sends a second request for that workspace
 * and scans the reply for a quote list UID. Each request blocks the background thread on a Gate
 * until a handler opens it, either on a reply or on an event. Parse failures are kept in loadError
 * and rethrown after the wait. The UID found goes to handleResult with the quote list item when
 * the task finishes.
 */
package unnamed;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WorkspaceLoadTask extends WorkspaceSaveTask {

    private final WorkspaceItem workspaceItem;
    private final QuoteListItem quoteListItem;
    /**
     * Set only by parseResult. It stays null when no entry matches or the list already has a name.
     */
    protected String uid;

    /**
     * Shared with subclasses that send their own requests; each request makes a new gate and
     * clears loadError before sending.
     */
    protected Gate loadLatch;
    protected Exception loadError;

    public WorkspaceLoadTask(Activity act, String user, WorkspaceItem workspace, QuoteListItem quoteListItem) {
        super(act, 0, user, workspace.getGroup().getParent(), null);

        this.quoteListItem = quoteListItem;
        this.workspaceItem = workspace;
    }

    @Override
    public Object doInBackground(RunState params) throws Exception {
        return performTask(params);
    }

    @Override
    public void onFinished(Exception result, Object value) {
        onResult(result, (Void) value);
    }

    @Override
    protected final void onResult(Exception result, Void value) {
        handleResult(result, this.quoteListItem, this.uid);
    }

    @Override
    protected Void performTask(RunState params) throws Exception {
        sendRequest(params);

        // A null hasError means the save reply never parsed, so only an explicit false goes on to
        // the second request.
        if(hasError != null && !hasError) {
            // The request is keyed by the parent workspace's name.
            requestWorkspace(params, workspaceItem.getGroup().getParent().getName());
        }

        return null;
    }

    protected void requestWorkspace(RunState params, String name) throws Exception {
        JSONObject obj = QuoteListDownloader.buildRequest(userName, name);
        loadLatch = new Gate(false);
        loadError = null;

        sendToServer(obj, new KeyValueHandler() {

                    // An event opens the gate without setting loadError, so the method returns
                    // normally and uid is left as it was.
                    @Override
                    public void handleEvent(int what, byte b) {
                        loadLatch.open();
                    }

                    @Override
                    public void handle(KeyValueResponse response) {
                        try {
                            JSONObject resultJson = new JSONObject(response.getKey());

                            parseResult(resultJson);

                        }
                        catch(Exception e) {
                            loadError = e;
                        }
                        finally {
                            loadLatch.open();
                        }
                    }
                });

        // Waits here until one of the two handlers opens the gate; any parse failure is then
        // rethrown on this thread.
        loadLatch.await();
        if(loadError != null) {
            throw loadError;
        }
    }

    private void parseResult(JSONObject json) throws JSONException {
        String expectedName = workspaceItem.getWorkspaceName();

        // A missing "data" key or an entry that is not an object throws, and the handler stores
        // that in loadError.
        JSONArray data = json.getJSONArray("data");
        for(int i = 0 ; i < data.length() ; i++) {
            // The cast throws ClassCastException for a non-object entry, and the handler stores
            // that as loadError.
            JSONObject entry = (JSONObject) data.get(i);

            String name = entry.getString("Name");
            if(name.equals(expectedName)) {
                // the UID is only taken while the quote list has none yet
                if(workspaceItem.getGroup().getName() == null) {
                    String id = entry.getString("UID");
                    this.uid = id;
                    return;
                }
            }
        }
    }

    protected abstract void handleResult(Exception e, QuoteListItem parent, String newUid);

    @Override
    public final void onPrepare() {}
}
