/*
 * Supplies the source strings for a news list. It turns each "source|type" or "source#symbol|type"
 * entry into either a JSON request for this provider's type or an FX-converted entry for other
 * types. When no values were given, it fills itself once, on first use, from the session's
 * selected entries, adding its suffix as the symbol. Sources that the SymbolFilter rejects are
 * dropped from the result.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SymbolListProvider extends StringHolder {
    private List<String> items;
    private final SymbolFilter sourceFilter;
    private int count;
	private String suffix;
	private final String type;

	public SymbolListProvider(String[] values, String suffix, int maxPages, String type, SymbolFilter sourceFilter) {
		super(values, maxPages);
		// The values are copied into a growable list, because getValues may add to it later.
		items = new ArrayList<String>(Arrays.asList(values));
		this.count = maxPages;
		this.sourceFilter = sourceFilter;
		this.suffix = suffix;
		this.type = type;
	}
	
    @Override
    public String[] getValues() {
    	// The fill from the session runs only while the list is empty, so it happens on the first
    	// call and the added items are reused after that. For example, a selection "LSE|news" with
    	// suffix "VOD.L" adds "LSE#VOD.L|news". Nothing is added when suffix is null.
    	if(items.size() == 0) {
    		String[] futEntryNames = AppContext.getInstance().getSession().getSelected();
    		
    		for(int i = 0; i < futEntryNames.length; i++) {
    			if(this.type.equals(futEntryNames[i].split("\\|")[1]) && suffix != null) {
    				items.add(futEntryNames[i].split("\\|")[0] + "#" + suffix + "|" + futEntryNames[i].split("\\|")[1]);
    			}
    		}
    	}
    	
		List<String> sources = new ArrayList<String>();

		for(int i = 0; i < items.size(); i++) {
            String item = items.get(i);
			// Every item must contain a '|' with the type after it, or val[1] throws.
			final String[] val = items.get(i).split("\\|");
			
			if(type.equals(val[1])) {
				final String source = val[0];

				final boolean isComplex = source.indexOf("#") != -1;

                if(isComplex) {
                    final String sourceName = source.substring(0, source.indexOf("#"));
                    // An item is skipped only when it matches this type and its source is not
                    // allowed; items of other types are never checked against the filter.
                    if(!sourceFilter.isSourceAllowed(sourceName)) {
                        continue;
                    }
                } else {
                    if(!sourceFilter.isSourceAllowed(source)) {
                        continue;
                    }
                }

				item = buildRequestJson(source, count, type);
			} else {
				String t = items.get(i);
				String[] values = t.split("\\|");
				
				String source = values[0];
				String entry = values[1];
				
				String[] vals = source.split("#");
				// For other types, only the symbol after a single '#' is converted; items without
				// one are kept as they are.
				if(vals.length == 2) {
					source = vals[0] + "#" + toFxSymbol(vals[1]);
					item = source + "|" + entry;
				}
			}

			sources.add(item);
		}

		return sources.toArray(new String[sources.size()]);
    }

    /**
     * Symbols longer than six characters just lose the '=', so "EURGBP=" becomes "FXEURGBP". A
     * listed short code gets "USD" after it, so "EUR=" becomes "FXEURUSD". Any other short code
     * gets "USD" in front, so "JPY=" becomes "FXUSDJPY". A short symbol with no '=' gives null.
     */
    private String toFxSymbol(String symbol) {
		if(symbol.length() > 6) {
			return "FX" + symbol.replace("=", "");
		} else {
			if(symbol.indexOf("=") == -1) {
				return null;
			} else {
				if("EUR=".equals(symbol) || "GBP=".equals(symbol)
						|| "AUD=".equals(symbol)
						|| "NZD=".equals(symbol)) {
					return "FX" + symbol.replace("=", "USD");
				} else {
					return "FXUSD" + symbol.substring(0, symbol.indexOf("="));
				}
			}
		} 
	}
    
    /**
     * The request holds only the source and, when the item has a symbol, the instrument, followed
     * by "|" and the type.
     */
    private static String buildRequestJson(String item, int count, 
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
			obj.put("source", source);

			if(symbol != null) {
				obj.put("instrument", toInstrumentPair(symbol));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj.toString() + "|" + type;
	}

	/**
	 * For example, "AUDNZD=" becomes "/AUD OR /NZD". A symbol whose '=' is at another position
	 * needs at least six characters, or substring(3, 6) throws.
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
