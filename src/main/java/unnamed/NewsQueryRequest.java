/*
 * Turns one saved news-source entry of the form "source|type" or "source#symbol|type" into a
 * search request string. getName checks the source against the SymbolFilter. It then builds a JSON
 * query from the QueryParams target and adds "|" plus the type. Entries of another type pass
 * through unchanged, and entries whose source the filter rejects give null.
 */
package unnamed;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsQueryRequest extends NamedTarget {
	private final String type;
	private final SymbolFilter filter;
	private String query;
	private QueryParams params;

	public NewsQueryRequest(String item, NamedTimestamp target, String type, SymbolFilter filter) {
		super(item, target);
		this.query = item;
		this.type = type;
		this.filter = filter;

		// A null target falls back to empty params with timestamp -1, which makes
		// buildSearchRequest leave out the date range.
		if(target == null) {
			params = new QueryParams("", -1, "", "", "", "", null);
		} else {
			// The target must really be a QueryParams; any other NamedTimestamp fails this cast
			// with ClassCastException.
			params = (QueryParams) target;
		}
	}

	@Override
	public String getName() {
		String value = query;
		// The query must contain a '|' with the type after it; with no '|', values[1] throws
		// ArrayIndexOutOfBoundsException.
		String[] values = query.split("\\|");

		if (type.equals(values[1])) {
			final String source = values[0];
			
			// For "LSE#VOD.L|news", only "LSE" is checked against the allowed sources; the symbol
			// part is not filtered here.
			final boolean isComplex = source.indexOf("#") != -1;

			if(isComplex) {
				final String sourceName = source.substring(0, source.indexOf("#"));
				if(!filter.isSourceAllowed(sourceName)) {
					return null;
				}
			} else {
				if(!filter.isSourceAllowed(source)) {
					return null;
				}
			}

			value = buildSearchRequest(source, this.params, type);
		}
		return value;
	}
	
	/**
	 * Splits "source#symbol" into its parts. An item without exactly one '#' is sent whole as the
	 * source with no symbol.
	 */
	private static String buildSearchRequest(String item, QueryParams params,
			String type) {
		JSONObject obj = new JSONObject();

		String source = item;
		String symbol = null;
		String[] stockSymbol = item.split("\\#");
		if(stockSymbol.length == 2) {
			source = stockSymbol[0];
			symbol = stockSymbol[1];
		}
		
		try {
			obj.put("req_type", 11);
			obj.put("source", source);
			obj.put("count", 20);
			obj.put("androidTimestamp", System.currentTimeMillis());
			// Keywords are always put, even when blank, unlike the optional fields below.
			obj.put("keywords", params.getName());
			
			// Only use symbol from the list if not set from the filter.
			if(!StringUtils.isBlank(params.getInstrument())) {
				obj.put("instrument", params.getInstrument());
			} else if (symbol != null){
				obj.put("instrument", toInstrumentPair(symbol));
			}

			if(!StringUtils.isBlank(params.getSubject())) {
				obj.put("subject", params.getSubject());
			}
			
			if(!StringUtils.isBlank(params.getCurrency())) {
				obj.put("currency", params.getCurrency());
			}
			
			if(!StringUtils.isBlank(params.getRegion())) {
				obj.put("region", params.getRegion());
			}
			
			// Timestamps are in milliseconds and are sent in seconds; for example 5000 gives
			// end_date 5. Both -1 and 0 mean no date, so neither date key is added.
			if(params.getTimestamp() != -1 && params.getTimestamp() != 0) {
				obj.put("end_date", params.getTimestamp()/1000);
				obj.put("start_date", new GregorianCalendar(1970, 1, 1, 1, 1).getTimeInMillis()/1000);
			}
            if(params.getAndFlag() != null) {
                obj.put("is_and", params.getAndFlag());
            }
		} catch (JSONException e) {
			// A JSON failure is only printed, so the caller still gets whatever keys were put
			// before it.
			e.printStackTrace();
		}

		return obj.toString() + "|" + type;
	}

    /**
     * Symbols without '=' are passed through. Otherwise a currency pair such as "EURUSD=" becomes
     * "/EUR OR /USD". This uses a fixed substring(3, 6), so it needs at least six characters
     * before the '='.
     */
    private static String toInstrumentPair(String symbol) {
		if(symbol.indexOf("=") == -1) {
			return symbol;
		}
		
		if(symbol.indexOf("=") == 3) { // XAU=
			return "/" + symbol.substring(0, 3);
		} else {
			return "/" + symbol.substring(0, 3) + " OR /" + symbol.substring(3, 6);
		}
	}
}
