/*
 * Adds a lookup step to the load flow. After a successful save, it requests the user's workspace
 * list and finds the entry whose Name equals the list item's workspace description. It then
 * requests that workspace by the entry's ID, and the inherited parser fills uid from that reply.
 * The result goes to a five-argument handleResult with both list items and both ids.
 */
package unnamed;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WorkspaceQuoteListTask extends WorkspaceLoadTask {

    private final OnlineWorkspaceListItem wsItem;
    private final QuoteListItem quoteList;

    private String selectedUid;

    public WorkspaceQuoteListTask(Activity act, String user, WorkspaceItem workspace, OnlineWorkspaceListItem wsItem, QuoteListItem quoteList) {
        // Passes null as the base's quote list item, so the parent argument the base hands to
        // handleResult is null.
        super(act, user, workspace, null);

        this.wsItem = wsItem;
        this.quoteList = quoteList;
    }

    @Override
    public Object doInBackground(RunState params) throws Exception {
        return performTask(params);
    }

    @Override
    protected void handleResult(Exception e, QuoteListItem parent, String uid) {
        // Ignores the parent and uid parameters and forwards the fields instead. this.uid is the
        // value set by the inherited parseResult.
        handleResult(e, this.wsItem, this.quoteList, this.selectedUid, this.uid);
    }

    @Override
    protected Void performTask(RunState params) throws Exception {
        sendRequest(params);

        // As in the base, a null or true hasError skips both follow-up requests.
        if(hasError != null && !hasError) {
            JSONObject obj = OnlineWorkspaceManager.buildWorkspaceRequest(userName);
            loadLatch = new Gate(false);
            loadError = null;

            sendToServer(obj, new KeyValueHandler() {

                @Override
                public void handleEvent(int what, byte b) {
                    // An event ends the wait with selectedUid unset, so the second request is
                    // skipped.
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


            loadLatch.await();
            if(loadError != null) {
                throw loadError;
            }

            // If no entry matched, selectedUid stays null, the workspace request is not sent, and
            // uid remains null.
            if(selectedUid != null) {
                // The looked-up ID is passed where the base passes a workspace name.
                requestWorkspace(params, selectedUid);
            }
        }

        return null;
    }

    /**
     * Each entry needs both "ID" and "Name" up to the match, or it throws into loadError. The
     * first match wins.
     */
    private void parseResult(JSONObject json) throws JSONException {
        String expectedName = wsItem.getWorkspace().getDescription();

        JSONArray data = json.getJSONArray("data");
        for(int i = 0 ; i < data.length() ; i++) {
            JSONObject entry = (JSONObject) data.get(i);

            String id = entry.getString("ID");

            String name = entry.getString("Name");

            if(name.equals(expectedName)) {
                this.selectedUid = id;
                return;
            }
        }
    }

    protected abstract void handleResult(Exception e, OnlineWorkspaceListItem wsItem, QuoteListItem quoteList, String selectedUid, String uid);
}
