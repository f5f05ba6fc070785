/*
 * Turns a saved news-source entry of the form "source|type" or "source#symbol|type" into a
 * streaming query string. It checks the source against the same SymbolFilter and uses the same
 * QueryParams target as NewsQueryRequest. Unlike that class, it sends a max_hours of -1 and no
 * request type or date range, and it adds keywords only when they are not blank.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamQueryRequest extends NamedTarget {
	private final String type;
	private final SymbolFilter filter;
	private String query;
	private QueryParams params;

	public StreamQueryRequest(String item, NamedTimestamp target, String type, SymbolFilter filter) {
		// Unlike NewsQueryRequest, it passes a null name to the parent. The raw entry is kept only
		// in query.
		super(null, target);
		this.query = item;
		this.type = type;
		this.filter = filter;

		if(target == null) {
			params = new QueryParams("", -1, "", "", "", "", null);
		} else {
			// The target must be a QueryParams, or this cast fails.
			params = (QueryParams) target;
		}
	}

	@Override
	public String getName() {
		String value = query;
		final String[] values = query.split("\\|");
			
		// Entries of another type are returned as is. Entries of this type whose source is not
		// allowed give null, so callers must expect null.
		if (type.equals(values[1])) {
			final String source = values[0];

			final boolean isComplex = source.indexOf("#") != -1;

			if(isComplex) {
				// Only the part before '#' is checked; for "LSE#VOD.L|live" that is "LSE".
				final String sourceName = source.substring(0, source.indexOf("#"));
				if(!filter.isSourceAllowed(sourceName)) {
					return null;
				}
			} else {
				if(!filter.isSourceAllowed(source)) {
					return null;
				}
			}

			value = buildStreamRequest(source, params, type);
		}
		
		return value;
	}

	private static String buildStreamRequest(String item, QueryParams params, String type) {
		JSONObject obj = new JSONObject();

		String source = item;
		String symbol = null;
		// An item with more than one '#' does not split into two parts, so the whole item is sent
		// as the source with no instrument.
		String[] stockSymbol = item.split("\\#");
		if(stockSymbol.length == 2) {
			source = stockSymbol[0];
			symbol = stockSymbol[1];
		}
		try {
			obj.put("source", source);
			// max_hours is always sent as -1; this request type carries no start or end date.
			obj.put("max_hours", -1);
			obj.put("androidTimestamp", System.currentTimeMillis());
			obj.put("count", 20);
			
			if(!StringUtils.isBlank(params.getName())) {
				obj.put("keywords", params.getName());
			}
			
			// Only use symbol from the list if not set from the filter.
			if(!StringUtils.isBlank(params.getInstrument())) {
				// An instrument set in the params takes priority over the symbol parsed from the
				// entry.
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

            if(params.getAndFlag() != null) {
                obj.put("is_and", params.getAndFlag());
            }

		} catch (JSONException e) {
			// On a JSON error, the keys put so far are still sent.
			e.printStackTrace();
		}

		return obj.toString() + "|" + type;
	}

    /**
     * For example, "GBPJPY=" becomes "/GBP OR /JPY". A symbol with '=' at another position needs
     * at least six characters, or substring(3, 6) throws.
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
