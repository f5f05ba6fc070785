/*
 * Saves an online workspace to the server as one JSON request and records whether the reply
 * flagged an error. performTask calls sendRequest, which builds the request from the workspace's
 * quote lists, sends it through ServerFactory, and blocks on a Gate until a handler opens it. A
 * parse failure is held and rethrown after the wait. Subclasses reuse sendToServer and the
 * protected fields for follow-up requests, and can drop quote lists through shouldInclude.
 */
package unnamed;

import android.app.Activity;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.BaseApplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkspaceSaveTask extends ActivityTask {

    /**
     * Run after the result is handled. A non-null value also makes sendRequest raise changeFlags
     * when it ends.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Runnable onDone;
    @SuppressWarnings("FieldCanBeLocal")
    private final int changeFlags;

    private final OnlineWorkspace workspace;
    protected final String userName;
    /**
     * Null until a reply parses; otherwise it holds the reply's "error" field, compared as text
     * without regard to case.
     */
    protected Boolean hasError;

    /**
     * A new gate is created for each sendRequest call, and either handler opens it to release the
     * waiting thread.
     */
    private Gate responseLatch;
    private Exception requestError;


    public WorkspaceSaveTask(Activity act, int changeFlags, String user, OnlineWorkspace ws, Runnable onDone) {
        super(act);

        this.workspace = ws;
        this.changeFlags = changeFlags;
        this.userName = user;

        this.onDone = onDone;
    }

    @Override
    public Object doInBackground(RunState params) throws Exception {
        return performTask(params);
    }

    @Override
    public void onFinished(Exception result, Object value) {
        onResult(result, (Void) value);
    }

    protected void onResult(Exception result, Void value) {
        // ActivityTask's own finishing runs first, before the toast and the callback.
        super.onFinished(result, value);

        // A missing flag counts as failure. Only a null result with hasError false skips the
        // toast; a null result with a null hasError still shows it.
        if(result != null || hasError == null || hasError) {
            showErrorToast();
        }

        if(onDone != null) {
            onDone.run();
        }
    }

    protected Void performTask(RunState params) throws Exception {
        sendRequest(params);
        return null;
    }

    protected AbstractCommonApplication getCommonApplication() {
        return (AbstractCommonApplication)activity.getApplication();
    }

    @Override
    protected BaseApplication getBaseApplication() {
        return getCommonApplication();
    }

    /**
     * Runs on the background thread through performTask and waits on responseLatch until a handler
     * opens it.
     */
    protected final void sendRequest(RunState task) throws Exception {
        try {
            responseLatch = new Gate(false);

            sendToServer(buildRequest(), new KeyValueHandler() {
                @Override
                public void handleEvent(int what, byte b) {
                    // An event opens the gate without setting requestError or hasError, so the
                    // caller returns normally with hasError unset by this reply.
                    responseLatch.open();
                }

                @Override
                public void handle(KeyValueResponse response) {
                    try {
                        JSONObject json = new JSONObject(response.getKey());

                        parseResult(json);

                    }
                    catch(Exception e) {
                        requestError = e;
                    }
                    finally {
                        responseLatch.open();
                    }
                }
            });

            responseLatch.await();
            if(requestError != null) {
                throw requestError;
            }
        }
        finally {
            // Runs on success and on failure, but flags are raised only when onDone is non-null.
            // The result and load tasks pass null, so they notify nothing here.
            if(onDone != null) {
                FlagDispatcher.getInstance().notifyFlags(changeFlags);
            }
        }
    }

    private void parseResult(JSONObject json) throws JSONException {
        // Example: "TRUE" gives true and "false" gives false. A missing "error" key throws
        // JSONException, which the handler stores as requestError.
        boolean error = json.getString("error").equalsIgnoreCase("true");

        this.hasError = error;
    }

    protected final void sendToServer(JSONObject request, KeyValueHandler handler) {
        AbstractCommonApplication app = getCommonApplication();

        String json = request.toString();
        String title = app.getTitle();

        // The application title follows the JSON after a '|' separator, as in {...}|title.
        json += "|" + title;


        ServerFactory serv = ServerFactory.getInstance();
        serv.indexOfKeyWith(json, handler);
        serv.close();
    }

    private JSONObject buildRequest() throws JSONException {
        String id = workspace.getName();
        if(StringUtils.isBlank(id)) {
            // A blank name is sent as pref_id "0".
            id = "0";
        }

        JSONObject obj = new JSONObject();
        // The value is the current time in milliseconds, written as a string.
        obj.put("androidSaveWorkspace", Long.toString(System.currentTimeMillis()));
        obj.put("req_type", 22);
        obj.put("user_name", userName);
        obj.put("pref_type", "MMWS");
        obj.put("pref_name", workspace.getDescription());
        obj.put("pref_id", id);

        obj.put("pref_data", buildPrefData());
        return obj;
    }

    private JSONArray buildPrefData() throws JSONException {
        AbstractCommonApplication application = (AbstractCommonApplication)activity.getApplication();

        CodeMap fieldCodes = application.getFieldCodes();

        JSONArray array = new JSONArray();

        List<OnlineWorkspaceQuoteList> groups = this.workspace.getGroups();
        for(int i = 0 ; i < groups.size() ; i++) {
            OnlineWorkspaceQuoteList quoteList = groups.get(i);
            // The default shouldInclude keeps every list; QuoteListResultTask drops one list by
            // name.
            if(shouldInclude(quoteList)) {
                array.put(buildQuoteListJson(quoteList, fieldCodes, application));
            }
        }

        return array;
    }

    protected boolean shouldInclude(OnlineWorkspaceQuoteList quoteList) {
        return true;
    }


    /**
     * Builds three arrays indexed by item: Cur, Mask and Symbols. Entry i of each describes
     * workspace item i.
     */
    private static JSONObject buildQuoteListJson(OnlineWorkspaceQuoteList quoteList, CodeMap fieldCodes, ItemLookup lookup) throws JSONException {

        JSONArray currencies = new JSONArray();
        JSONArray fidWidth = new JSONArray();
        JSONArray symbols = new JSONArray();

        List<WorkspaceItem> workspaces = quoteList.getItems();
        for(int i = 0 ; i < workspaces.size() ; i++) {
            WorkspaceItem workspaceItem = workspaces.get(i);

            String currency = workspaceItem.getChanges().getCurrency();
            if(StringUtils.isBlank(currency)) {
                // Blank currencies become "" so that each item still adds exactly one Cur entry
                // and the three arrays stay aligned.
                currency = "";
            }
            currencies.put(currency);



            JSONArray pageFields = new JSONArray();
            // Each item's field list starts with this fixed entry, placed ahead of its own fields.
            pageFields.put(SaveOnlineQuoteListTask.buildFidWidth(1000001, 20));

            Integer position = workspaceItem.getBaseFieldIndex();

            ItemList<ItemDescriptor> items = workspaceItem.getItems();

            for(int j = 0 ; j < items.size() ; j++) {
                // the base-code column goes in front of the field at the item's position
                if(position != null && position == j) {
                    pageFields.put(SaveOnlineQuoteListTask.buildInstrumentEntry(lookup.getItem(fieldCodes.getBaseCode()), fieldCodes));
                }
                pageFields.put(SaveOnlineQuoteListTask.buildInstrumentEntry(items.get(j), fieldCodes));
            }

            fidWidth.put(pageFields);


            JSONArray wsSymbols = new JSONArray();
            QuoteBook quotes = workspaceItem.getChanges();
            ItemList<QuoteSymbol> visibleMap = quotes.getVisibleMap();
            if(visibleMap.size() > 0) {
                for(int j = 0 ; j < visibleMap.size() ; j++) {
                    wsSymbols.put(visibleMap.get(j).getSymbol());
                }
            }
            else {
                // An item with no visible symbols still adds the array [""], never an empty one.
                wsSymbols.put("");
            }
            symbols.put(wsSymbols);
        }


        JSONObject obj = new JSONObject();
        obj.put("Name", quoteList.getId());
        if(!StringUtils.isBlank(quoteList.getName())) {
            // UID is sent only when the list has a non-blank name; otherwise the list goes with
            // Name alone.
            obj.put("UID", quoteList.getName());
        }
        obj.put("HideSC", 0);
        obj.put("Cur", currencies);

        obj.put("Mask", fidWidth);
        obj.put("Symbols", symbols);
        return obj;
    }

    @Override
    public final String getTaskName() {
        return "Exception while saving the online workspace.";
    }

}
