/*
 * Holds one instrument search result: the JSON constructor copies its fields, while the two
 * FilterItem constructors set only a flag and the source item, leaving the strings null.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class InstrumentInfo {

	public String isin;
	public String symbol;
	public String name;
	public String type;
	public int delay;
	public String mic;
	public String ticker;
	public String marketName;
	public String marketCity;
	public String marketCountry;
	public String primaryName;
	public String primarySymbol;
	public boolean realTime = false;

	public boolean isInstrument = false;
	public boolean isSymbolOnly = false;

	public FilterItem source = null;

	public InstrumentInfo(JSONObject obj, boolean realTime) throws JSONException {
		this.isin = obj.optString("isin");
		this.symbol = obj.optString("symbol");
		// optString returns "" for a missing key, so an absent or empty name falls back to
		// psymbol.
		if ("".equals(obj.optString("name"))) {
			this.name = obj.optString("psymbol");
		} else {
			this.name = obj.optString("name");
		}
		this.type = obj.optString("type");
		// -1 when delay is missing or not numeric.
		this.delay = obj.optInt("delay", -1);
		this.mic = obj.optString("mic");
		this.ticker = obj.optString("ticker");
		this.marketName = obj.optString("mname");
		this.marketCity = obj.optString("mcity");
		this.marketCountry = obj.optString("mcountry");
		this.primaryName = obj.optString("pname");
		this.primarySymbol = obj.optString("psymbol");
		this.realTime = realTime;
	}

	public InstrumentInfo(FilterItem wildcard) {
		this.isInstrument = true;
		this.source = wildcard;
	}

	/**
	 * Marks a symbol-only entry; delay stays 0 and realTime stays false.
	 */
	public InstrumentInfo(boolean hasSymbol, FilterItem symbolItem) {
		this.isSymbolOnly = true;
		this.source = symbolItem;
	}

	@Override
	public String toString() {
		return "[name:"+name+", symbol:"+symbol+", mic:"+mic+"]";
	}
}
