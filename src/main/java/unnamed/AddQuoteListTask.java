/*
 * Background task that creates a quote list on the server or, when userName is null, opens a local
 * list in a tab instead. runTask picks the path. The server path builds a JSON request with
 * buildRequest and buildColumnsRequest, then sendRequest hands it to ServerFactory and blocks the
 * worker on a gate until a handler callback opens it. The handler parses the reply into
 * responseData or records the exception, which sendRequest rethrows after the wait. When the task
 * ends, onFinished passes the error, the item and responseData to the subclass's onComplete.
 */
package unnamed;

import android.content.Context;

import com.veldefen.utils.ui.task.AbstractAsyncTask;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AddQuoteListTask<ItemType extends ListItemConfig>
        extends AbstractAsyncTask {
    /**
     * Appended after a '|' to the JSON text of every request this task sends.
     */
    private final String cacheKey;
    /**
     * Written on the handler's callback and read by sendRequest only after the gate opens; a
     * non-null value is rethrown there.
     */
    private Exception failure;
    private Gate latch;
    protected final String userName;
    protected final AppContext session;
    protected final ItemType item;
    protected final Context context;
    /**
     * Stays null unless parseResponse stores the reply's data or the local path sets it to an
     * empty string.
     */
    protected String responseData;

    @Override
    public Object doInBackground(RunState runState)
            throws Exception {
        return runTask(runState);
    }

    @Override
    public void onFinished(Exception error, Object result) {
        // The cast always holds because runTask returns null on both of its paths.
        finish(error, (Void) result);
    }

    public AddQuoteListTask(AppContext session, Context context, String userName, ItemType item, String cacheKey) {
        this.session = session;
        this.context = context;
        this.userName = userName;
        this.item = item;
        this.cacheKey = cacheKey;
    }

    @Override
    public String getTaskName() {
        return "Exception while adding the quote list.";
    }

    protected final void finish(Exception error, Void result) {
        // The Void result carries nothing; subclasses get the outcome only through error, item and
        // responseData.
        onComplete(error, this.item, this.responseData);
    }

    protected abstract void onComplete(Exception error, ItemType item, String responseData);

    protected Void runTask(RunState runState)
            throws Exception {
        // A null user name selects the local path, which casts item to LocalQuoteListItem and
        // throws ClassCastException for any other item type.
        if (this.userName == null) {
            WorkspaceGroup list = ((LocalQuoteListItem) this.item).getList();
            this.session.openTab(this.context, list, false);
            this.responseData = "";
            return null;
        }

        JSONObject request = buildRequest("androidAddQuoteList", buildColumnsRequest());
        sendRequest(request);
        return null;
    }

    protected void parseResponse(JSONObject result)
            throws JSONException, IllegalArgumentException, IllegalStateException, IOException {
        // The data field is stored only when "error" equals "false" in any letter case; any other
        // value leaves responseData as it was, and a missing key throws JSONException, which the
        // handler records as the failure.
        boolean hasError = result.getString("error").equalsIgnoreCase("false");
        if (hasError) {
            this.responseData = result.getString("data");
        }
    }

    protected final void sendRequest(JSONObject args)
            throws Exception {
        // A new gate per call, so each request waits only for its own reply.
        this.latch = new Gate(false);
        sendToServer(args, new KeyValueHandler() {
            @Override
            public void handleEvent(int alert, byte value) {
                // An event opens the gate without setting failure or responseData, so sendRequest
                // returns normally and responseData stays null.
                AddQuoteListTask.this.latch.open();
            }

            @Override
            public void handle(KeyValueResponse data) {
                try {
                    JSONObject response = new JSONObject(data.getKey());
                    AddQuoteListTask.this.parseResponse(response);
                } catch (Exception error) {
                    AddQuoteListTask.this.failure = error;
                } finally {
                    // Opened in finally so the waiting worker is released even when parsing
                    // throws.
                    AddQuoteListTask.this.latch.open();
                }
            }
        });
        this.latch.await();
        // Rethrown on the worker thread so the task ends with the parse error instead of returning
        // normally.
        if (this.failure != null) {
            throw this.failure;
        }
    }

    private void sendToServer(JSONObject request, KeyValueHandler handler) {
        // The server call takes one string, e.g. {"req_type":22,...}|abc for cacheKey "abc".
        String label = request.toString() + '|' + this.cacheKey;
        ServerFactory server = ServerFactory.getInstance();
        server.indexOfKeyWith(label, handler);
        server.close();
    }

    protected final JSONObject buildRequest(String field, JSONObject data)
            throws JSONException {
        JSONObject request = new JSONObject();
        request.put("req_type", 22);
        // The current time in milliseconds, as a string, is stored under whatever field name the
        // caller passes, e.g. "androidAddQuoteList".
        request.put(field, Long.toString(System.currentTimeMillis()));
        request.put("user_name", this.userName);
        request.put("pref_type", "MMQL");
        // The list name sent to the server is the item's title.
        request.put("pref_name", this.item.getTitle());
        request.put("pref_id", 0);
        request.put("pref_data", data);
        return request;
    }

    protected final JSONObject buildColumnsRequest()
            throws JSONException {
        // Builds the pref_data object: "Cur" holds ["Default"], "Mask" holds one inner array of
        // seven {FID, Width} objects in a fixed order, "HideSC" is 0 and "Symbols" holds one inner
        // array with a single blank entry.
        JSONObject columns = new JSONObject();

        JSONArray cur = new JSONArray();
        cur.put("Default");
        columns.put("Cur", cur);

        JSONArray mask = new JSONArray();

        JSONObject name = new JSONObject();
        name.put("FID", 1000001);
        name.put("Width", 20);

        JSONObject bid = new JSONObject();
        bid.put("FID", 3);
        bid.put("Width", 15);

        JSONObject ask = new JSONObject();
        ask.put("FID", 6);
        ask.put("Width", 15);

        JSONObject chng = new JSONObject();
        chng.put("FID", 19);
        chng.put("Width", 20);

        JSONObject volume = new JSONObject();
        volume.put("FID", 12);
        volume.put("Width", 20);

        JSONObject high = new JSONObject();
        high.put("FID", 13);
        high.put("Width", 20);

        JSONObject low = new JSONObject();
        low.put("FID", 5800);
        low.put("Width", 20);

        JSONArray fids = new JSONArray();
        fids.put(name);
        fids.put(bid);
        fids.put(ask);
        fids.put(chng);
        fids.put(volume);
        fids.put(high);
        fids.put(low);

        // Mask is an array of arrays: here one inner array with seven entries.
        mask.put(fids);
        columns.put("Mask", mask);
        columns.put("HideSC", 0);

        JSONArray symbols = new JSONArray();
        JSONArray bids = new JSONArray();
        bids.put("");
        symbols.put(bids);
        columns.put("Symbols", symbols);

        return columns;
    }
}
