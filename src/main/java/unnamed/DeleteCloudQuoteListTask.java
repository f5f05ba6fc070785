/*
 * Deletes a quote list, either on the server by id or, when userName or listId is null, by
 * removing a local tab. runTask picks the path. The server path sends a type-23 request and blocks
 * on a gate until a handler callback opens it. The reply's "error" flag is stored in deleted, and
 * finish turns it into the boolean passed to onDeleted.
 */
package unnamed;

import android.content.Context;

import com.veldefen.utils.ui.task.AbstractAsyncTask;

import org.json.JSONObject;

public abstract class DeleteCloudQuoteListTask<ItemType extends ListItemConfig>
        extends AbstractAsyncTask {
    private final String userName;
    private final String cacheKey;
    private final AppContext session;
    private final String listId;
    private final ItemType item;
    private final Context context;
    private Exception failure;
    /**
     * Three states: null when no reply was parsed, true when the reply's error flag was "true",
     * false otherwise.
     */
    private Boolean deleted;
    private Gate latch;

    @Override
    public Object doInBackground(RunState runState)
            throws Exception {
        return runTask(runState);
    }

    @Override
    public void onFinished(Exception error, Object result) {
        finish(error, (Void) result);
    }

    public DeleteCloudQuoteListTask(Context context, AppContext session, String userName, String listId, ItemType item, String cacheKey) {
        this.context = context;
        this.session = session;
        this.listId = listId;
        this.userName = userName;
        this.cacheKey = cacheKey;
        this.item = item;
    }

    @Override
    public final String getTaskName() {
        return "Exception while deleting the cloud quote list.";
    }

    protected abstract void onDeleted(boolean success, ItemType item);

    protected final void finish(Exception error, Void result) {
        // Success needs no exception and a non-null deleted equal to false; e.g. "error":"false"
        // gives success, "error":"true" gives failure, and an event-only finish leaves deleted
        // null, which counts as failure.
        onDeleted((error == null) && (this.deleted != null) && (!this.deleted.booleanValue()), this.item);
    }

    protected final Void runTask(RunState runState)
            throws Exception {
        // The local path casts item to LocalQuoteListItem and removes the tab named after its
        // list.
        if ((this.userName == null) || (this.listId == null)) {
            LocalQuoteListItem local = (LocalQuoteListItem) this.item;
            String token = local.getList().getName();
            // Negated so that removeTab returning true leaves deleted false, which finish reports
            // as success.
            this.deleted = Boolean.valueOf(!this.session.removeTab(this.context, token));
            return null;
        }
        this.latch = new Gate(false);
        JSONObject request = new JSONObject();
        request.put("androidDeleteQuoteList", Long.toString(System.currentTimeMillis()));
        request.put("req_type", 23);
        request.put("user_name", this.userName);
        // The server deletes by listId; the item is only passed back to onDeleted.
        request.put("pref_id", this.listId);
        sendToServer(request, new KeyValueHandler() {
            @Override
            public void handleEvent(int alert, byte value) {
                // Opening the gate here leaves deleted null and failure null, so onDeleted gets
                // false with no exception.
                DeleteCloudQuoteListTask.this.latch.open();
            }

            @Override
            public void handle(KeyValueResponse data) {
                try {
                    JSONObject response = new JSONObject(data.getKey());
                    String flag = response.getString("error");
                    // Any flag other than "true", in any letter case, sets deleted to false.
                    DeleteCloudQuoteListTask.this.deleted = Boolean.valueOf(flag.equalsIgnoreCase("true"));
                } catch (Exception error) {
                    DeleteCloudQuoteListTask.this.failure = error;
                } finally {
                    // Opened in finally so the worker is released even if parsing the reply
                    // throws.
                    DeleteCloudQuoteListTask.this.latch.open();
                }
            }
        });
        this.latch.await();
        if (this.failure != null) {
            throw this.failure;
        }
        return null;
    }

    private void sendToServer(JSONObject request, KeyValueHandler handler) {
        String label = request.toString() + '|' + this.cacheKey;
        ServerFactory server = ServerFactory.getInstance();
        server.indexOfKeyWith(label, handler);
        server.close();
    }
}
