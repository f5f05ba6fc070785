/*
 * Downloads the instruments and field masks of one QuoteProvider and fills its list groups.
 * download() sends one request keyed by its JSON and the session key, closes the connection, and
 * waits on a Gate until handle or handleEvent opens it. A parse error caught in handle is stored
 * and rethrown by download. The response's "data" object is processed instruments first and masks
 * second, because each mask is applied to a group created from the instruments.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteListSyncTask implements KeyValueHandler {

    private final String customerId;
    private final QuoteProvider quoteLists;
    private final ItemLookup sessionInfo;
    private final QuoteSource settings;
    private final CodeMap context;
    /**
     * Created closed and opened by both handle and handleEvent, which releases the wait in
     * download.
     */
    private final Gate requestLatch;
    private Exception error;
    private final ServerFactory connection;
    private final String market;
    private final String group;
    private final String sessionKey;

    public QuoteListSyncTask(String customerId, ServerFactory connection, QuoteProvider quoteLists, String market, String group, ItemLookup sessionInfo, QuoteSource settings, CodeMap context, String sessionKey) {
        this.customerId = customerId;
        this.quoteLists = quoteLists;
        this.sessionInfo = sessionInfo;
        this.sessionKey = sessionKey;

        this.connection = connection;
        this.settings = settings;
        this.market = market;
        this.group = group;
        this.context = context;
        this.requestLatch = new Gate(false);
    }

    @Override
    public final void handleEvent(int what, byte reason) {
        // Opens the gate without setting error, so an unavailable request makes download return
        // normally with nothing added.
        this.requestLatch.open();
    }

    @Override
    public final void handle(KeyValueResponse data) {
        try {
            JSONObject res = new JSONObject(data.getKey());
            JSONObject json = res.getJSONObject("data");
            processData(json);
        } catch (Exception e) {
            this.error = e;
        } finally {
            // Placed in finally so the waiting download is released even when parsing fails.
            this.requestLatch.open();
        }
    }

    public final void download() throws Exception {
        JSONObject req = buildRequest();
        String key = req.toString() + "|" + this.sessionKey;
        this.connection.indexOfKeyWith(key, this);
        this.connection.close();

        this.requestLatch.await();
        if (this.error != null) {
            throw this.error;
        }
    }

    private void processData(JSONObject json) throws JSONException {
        parseInstruments(json);
        parseMasks(json);
    }

    private void parseInstruments(JSONObject json) throws JSONException {
        // parse base instruments
        JSONArray currencies = json.getJSONArray("Cur");
        // "Cur" and "Symbols" are parallel arrays: index i holds the currency and the symbol array
        // of the i-th list group. A blank currency is stored as null.
        JSONArray baseInstruments = json.getJSONArray("Symbols");
        for (int i = 0; i < baseInstruments.length(); i++) {
                JSONArray instruments = (JSONArray) baseInstruments.get(i);
                String currency = currencies.getString(i);
                if (StringUtils.isBlank(currency)) {
                        currency = null;
                }

                OnlineQuoteList listGroup = this.quoteLists.addItem(this.market, this.group, this.sessionInfo, this.context, currency);
                for (int j = 0; j < instruments.length(); j++) {
                        String instrument = (String) instruments.get(j);
                        // Each symbol gets the key instrument + "|" + session key and starts
                        // inactive.
                        String key = instrument + "|" + this.sessionKey;
                        QuoteSymbol item = new QuoteSymbol(key, instrument, this.settings);
                        item.setActive(false);
                        listGroup.addChange(item);
                }
        }
    }

    private void parseMasks(JSONObject json) throws JSONException {
        // parse the field masks of each list group
        JSONArray masks = json.getJSONArray("Mask");
        for (int i = 0; i < masks.length(); i++) {
            JSONArray json2 = (JSONArray) masks.get(i);
            // Mask i is applied to the i-th item of quoteLists, so the masks must follow the order
            // in which parseInstruments added the groups.
            OnlineQuoteList listGroup = this.quoteLists.getItems().get(i);
            Integer position = null;
            List<Short> masFIDs = new ArrayList<Short>();
            for (int j = 0; j < json2.length(); j++) {
                JSONObject json4 = (JSONObject) json2.get(j);
                int fid = json4.getInt("FID");
                Short shortKey = this.context.findCode(fid);
                if (shortKey != null) {
                    if ((shortKey.shortValue() == this.context.getBaseCode())) {
                        // position is the index within the full mask, and it counts FIDs that
                        // findCode does not know. Example: for FIDs [x, base, y], where x has no
                        // code, position is 1 and only y's code is added. With no base FID,
                        // position stays null; with several, the last one wins.
                        position = j;
                    } else {
                        masFIDs.add(shortKey);
                    }
                }
            }

            listGroup.addItems(masFIDs, this.sessionInfo, this.context);
            listGroup.setBaseFieldIndex(position);
        }
    }

    private JSONObject buildRequest() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("androidQuoteListInstruments", Long.toString(System.currentTimeMillis()));
        json.put("req_type", 21);
        json.put("user_name", this.customerId);
        // The QuoteProvider's getName() is sent as pref_id.
        json.put("pref_id", this.quoteLists.getName());
        return json;
    }
}
