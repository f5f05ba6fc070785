/*
 * Uploads a local quote list as a new online list. runTask loads the local workspaces from storage
 * when needed and turns each workspace into index-aligned entries of three JSON arrays. It then
 * sends them through the inherited request path. The result reaches handleResult together with the
 * online item, the local list and the server's data string.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CopyLocalQuoteListTask
        extends AddQuoteListTask {
    /**
     * Source of the workspaces to upload; it is also handed back to handleResult so the caller
     * sees which local list was copied.
     */
    private final LocalQuoteListItem localList;

    @Override
    protected void onComplete(Exception error, ListItemConfig item, String response) {
        // The constructor only accepts an OnlineQuoteListItem, so this cast holds for items passed
        // in through it.
        finishWith(error, (OnlineQuoteListItem) item, response);
    }

    @Override
    public Object doInBackground(RunState runState)
            throws Exception {
        return runTask(runState);
    }

    public CopyLocalQuoteListTask(AppContext session, Context context, String userName, OnlineQuoteListItem item, LocalQuoteListItem localList, String cacheKey) {
        super(session, context, userName, item, cacheKey);
        this.localList = localList;
    }

    @Override
    public final String getTaskName() {
        return "Exception while copying the local quote list to the online quote lists.";
    }

    protected abstract void handleResult(Exception error, OnlineQuoteListItem item, LocalQuoteListItem local, String name);

    protected final void finishWith(Exception error, OnlineQuoteListItem item, String response) {
        handleResult(error, item, this.localList, response);
    }

    @Override
    protected void parseResponse(JSONObject result)
            throws JSONException, IllegalArgumentException, IllegalStateException, IOException {
        // Same rule as the parent: data is kept only when "error" equals "false" ignoring case.
        boolean hasError = result.getString("error").equalsIgnoreCase("false");
        if (hasError) {
            this.responseData = result.getString("data");
        }
    }

    @Override
    protected Void runTask(RunState runState)
            throws Exception {
        WorkspaceGroup list = this.localList.getList();
        CodeMap fieldCodes = this.session.getSettings().getFieldCodes();
        // Storage is read only when the list has no changes; otherwise the in-memory workspaces
        // are uploaded as they are.
        if (!list.hasChanges()) {
            String id = this.session.getDataSource().getEmailValue();
            QuoteSource locale = this.session.getLocale();
            QuoteListSaver store = new QuoteListSaver(this.context, id);
            list.load(runState, store, locale, this.session.isEnabled(), fieldCodes, null);
        }
        JSONArray symbols = new JSONArray();
        JSONArray mask = new JSONArray();
        JSONArray columns = new JSONArray();
        FeedManager session = this.session.getSession();
        int count = list.size();
        // Each workspace adds exactly one entry to each array, so index i in mask, columns and
        // symbols refers to the same workspace, e.g. two workspaces give three arrays of length
        // two.
        for (int loop = 0; loop < count; loop++) {
            Workspace browser = list.get(loop);
            mask.put(SaveOnlineQuoteListTask.buildInstrumentArray(browser, Integer.valueOf(0), fieldCodes, session));
            columns.put(SaveOnlineQuoteListTask.buildCurrencyArray(browser));
            String currency = browser.getChanges().getCurrency();
            // A blank currency is sent as an empty string so the workspace still fills its slot in
            // symbols and the arrays stay aligned.
            if (StringUtils.isBlank(currency)) {
                currency = "";
            }
            symbols.put(currency);
        }
        JSONObject payload = SaveOnlineQuoteListTask.buildQuotePayload(mask, columns, symbols);
        // The request is tagged "androidCopyLocalQuoteList" and named by the online item's title.
        JSONObject data = buildRequest("androidCopyLocalQuoteList", payload);
        sendRequest(data);
        return null;
    }
}
