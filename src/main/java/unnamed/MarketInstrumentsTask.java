/*
 * Fetches one page of market instruments that match a search text, blocking the background thread
 * until the server answers. fetchInstruments builds a JSON request tagged with requestKey and
 * sends it through the session with a callback. It then waits on a Gate that the callback opens.
 * The callback parses each returned item into a QuoteSymbol in results, or stores the parse
 * failure in error, which is rethrown after the wait. An event callback opens the gate without
 * results, so that case returns the list as it stands, possibly empty.
 */
package unnamed;

import com.veldefen.utils.ui.task.AbstractAsyncTask;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads market instruments from a remote actor.
 */
public abstract class MarketInstrumentsTask extends AbstractAsyncTask {

	private final TextToken criteria;

	private final int pageStart;

	private final int pageSize;

	private final String requestKey;

	private final ServerFactory session;
	
	/**
	 * Closed at the start of each fetch; opened by either callback, which releases await.
	 */
	private Gate waiter;
	
	private List<QuoteSymbol> results;
	
	/**
	 * Set on the callback thread when parsing fails and read after await, then thrown from the
	 * background method.
	 */
	private Exception error;

	@Override
	public Object doInBackground(RunState args) throws Exception {
		return fetchInstruments(args);
	}
	
	public MarketInstrumentsTask(TextToken criteria, ServerFactory session, int pageStart, int pageSize, String requestKey) {
		this.criteria = criteria;
		this.session = session;
		this.pageStart = pageStart;
		this.pageSize = pageSize;
		this.requestKey = requestKey;
	}

	protected final List<QuoteSymbol> fetchInstruments(RunState args) throws Exception {
		waiter = new Gate(false);
		results = new ArrayList<QuoteSymbol>();
		AlertsHandler handler = new AlertsHandler() {

			@Override
			public void handleEvent(int code, byte reason) {
				waiter.open();
			}

			@Override
			public void handle(AlertsResponse response) {
				try {
					parseResponse(response);
				} catch (Exception e) {
					error = e;
				} finally {
					waiter.open();
				}
			}
		};
		String packet = buildRequest().toString() + "|" + requestKey;
		// The request covers a fixed start time up to the current time.
		long startDate = new GregorianCalendar(1970, 1, 1, 1, 1, 1).getTimeInMillis();
		long endDate = new GregorianCalendar().getTimeInMillis();
		
		session.recordValueWith(packet, "", 0, startDate, endDate, (byte) 0, handler);
		session.close();
		
		waiter.await();
		if (error != null) {
			throw error;
		}
		return results;
	}

	private void parseResponse(AlertsResponse response) throws JSONException {
		SymbolInfo[] symbols = response.getItems();
		for (int i = 0; i < symbols.length; ++i) {
			SymbolInfo item = symbols[i];
			InstrumentInfo instInfo = new InstrumentInfo(new JSONObject(item.getLabel()), false);
			QuoteSymbol info = LocalQuoteListLoadTask.createQuoteInfo(instInfo);
			// Items whose name is exactly ";" are dropped from the page.
			if (!info.getName().equals(";")) {
				results.add(info);
			}
		}
	}

	private JSONObject buildRequest() throws JSONException {
		JSONObject json = new JSONObject();
		// The key carries the current time in milliseconds. page_start and count come from the
		// constructor, and search carries the criteria text.
		json.put("androidMarketInstruments", System.currentTimeMillis());
		json.put("req_type", 14);
		json.put("page_start", pageStart);
		json.put("count", pageSize);
		json.put("search", criteria.getText());
		return json;
	}

	@Override
	public final String getTaskName() {
		return "Exception while downloading the market instruments.";
	}

}
