/*
 * Searches the server for instruments that match a text and returns them as QuoteSymbol objects.
 * loadInstruments builds a type-14 request, hands it to ServerFactory.recordValueWith with an
 * AlertsHandler, and blocks on a gate until the handler either parses the reply or reports an
 * event. A parse exception is kept in failure and rethrown after the wait. onFinished passes the
 * list and the original search text to onLoaded.
 */
package unnamed;

import android.content.res.Resources;

import com.veldefen.utils.ui.task.AbstractAsyncTask;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoadQuoteListInstrumentsTask
        extends AbstractAsyncTask {
    private final String search;
    private final String cacheKey;
    private Exception failure;
    private Gate latch;
    /**
     * Stays null when only an event arrives, so onLoaded can receive a null list with no error.
     */
    private List<QuoteSymbol> instruments;

    @Override
    public Object doInBackground(RunState runState)
            throws Exception {
        return loadInstruments(runState);
    }

    @Override
    public void onFinished(Exception error, Object result) {
        // Unchecked cast of the list returned by loadInstruments.
        finishWith(error, (List<QuoteSymbol>) result);
    }

    public LoadQuoteListInstrumentsTask(String search, String cacheKey) {
        this.search = search;
        this.cacheKey = cacheKey;
    }

    @Override
    public final String getTaskName() {
        return "Exception while loading the quote list instruments.";
    }

    protected abstract void onLoaded(Exception error, List<QuoteSymbol> instruments, String search);

    protected final void finishWith(Exception error, List<QuoteSymbol> instruments) {
        onLoaded(error, instruments, this.search);
    }

    protected final List<QuoteSymbol> loadInstruments(RunState runState)
            throws Exception {
        JSONObject request = buildRequest();
        this.latch = new Gate(false);
        sendToServer(request, new AlertsHandler() {
            @Override
            public void handleEvent(int alert, byte value) {
                LoadQuoteListInstrumentsTask.this.latch.open();
            }

            @Override
            public void handle(AlertsResponse data) {
                try {
                    LoadQuoteListInstrumentsTask.this.parseInstruments(data);
                } catch (Exception error) {
                    LoadQuoteListInstrumentsTask.this.failure = error;
                } finally {
                    // Opened in finally so the worker is released even when parsing throws.
                    LoadQuoteListInstrumentsTask.this.latch.open();
                }
            }
        });
        this.latch.await();
        if (this.failure != null) {
            throw this.failure;
        }
        return this.instruments;
    }

    private void sendToServer(JSONObject request, AlertsHandler handler)
            throws Resources.NotFoundException, JSONException {
        ServerFactory server = ServerFactory.getInstance();
        String key = request.toString() + '|' + this.cacheKey;
        // GregorianCalendar months are zero-based, so month 1 here is February 1970, in the
        // default time zone.
        long startTime = new GregorianCalendar(1970, 1, 1, 1, 1, 1).getTimeInMillis();
        // The range ends at the moment the request is sent.
        long endTime = new GregorianCalendar().getTimeInMillis();
        server.recordValueWith(key, "", 0, startTime, endTime, (byte) 0, handler);
        server.close();
    }

    private void parseInstruments(AlertsResponse result)
            throws JSONException {
        QuoteSource locale = AppContext.getInstance().getLocale();
        SymbolInfo[] foundSymbols = result.getItems();
        // Capacity is only an upper bound, since entries with a ';' ticker are skipped.
        this.instruments = new ArrayList<QuoteSymbol>(foundSymbols.length);
        for (int loop = 0; loop < foundSymbols.length; loop++) {
            JSONObject payload = new JSONObject(foundSymbols[loop].getLabel());
            String name = payload.getString("pname");
            String ticker = payload.getString("psymbol");
            // Tickers starting with ';' are dropped from the result.
            if (ticker.startsWith(";")) {
                continue;
            }
            // The display name becomes the ticker and name joined by '|', e.g. ticker "ABC" and
            // name "Alpha" give "ABC|Alpha".
            name = ticker + '|' + name;
            QuoteSymbol symbol = new QuoteSymbol(name, ticker, locale);
            symbol.setActive(true);
            // Inserting at index 0 reverses the server's order: replies A, B, C end up as C, B, A.
            this.instruments.add(0, symbol);
        }
    }

    private JSONObject buildRequest()
            throws JSONException {
        JSONObject request = new JSONObject();
        request.put("req_type", 14);
        request.put("androidMarketInstruments", Long.toString(System.currentTimeMillis()));
        request.put("search", this.search);
        // Asks for at most 100 matches, starting at the first page.
        request.put("count", 100);
        request.put("page_start", 0);
        return request;
    }
}
