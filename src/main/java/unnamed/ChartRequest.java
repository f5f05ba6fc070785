/*
 * Holds one chart data request: symbol, timescale, a point limit of 1000, the series and the set
 * of render targets. Equality and hashing use only symbol and timescale, so two requests for the
 * same pair match in hash-based collections whatever their reqId, series or subscribers.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

import org.achartengine.model.HistoricalChartSeries;

public class ChartRequest {
	public int reqId;
	public boolean monitored;
	public HistoricalChartSeries series;
	public int timescale;
	public String symbol;
	public int pointLimit;
	public Set<ChartRenderTarget> subscribers;
	
	public ChartRequest(String symbol, int timescale) {
		reqId = -1;
		monitored = false;
		// These placeholder values are replaced by the constructor parameters at its end.
		this.timescale = -1;
		this.symbol = "";
		this.pointLimit = 1000;;// Last 1000 data
		subscribers = new HashSet<ChartRenderTarget>();
		
		this.symbol = symbol;
		this.timescale = timescale;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
		result = prime * result + timescale;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		ChartRequest other = (ChartRequest) obj;
		if (symbol == null) {
			if (other.symbol != null)
				return false;
		} else if (!symbol.equals(other.symbol))
			return false;
		if (timescale != other.timescale)
			return false;
		return true;
	}

	public String toString() {
		return "Chart=[symbol=" + symbol + ", timescale=" + timescale + ", reqId=" + reqId + ", monitored=" + monitored + "] + \n";
	}
}
