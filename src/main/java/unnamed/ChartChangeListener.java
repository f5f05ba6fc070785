/*
 * Receives the quote request whose chart change is being reported.
 */
package unnamed;

public interface ChartChangeListener {
	void onChartChanged(QuoteView request);
}
