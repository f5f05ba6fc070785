/*
 * Carries the quote request, expand target and chart bundle for a chart child fragment;
 * ChartPageFragment changes the target before the chart uses it.
 */
package unnamed;

import org.achartengine.finchart.SerializableChartBundle;

public class ChartPageArgs {
	private final QuoteView request;
	ExpandableFragment.ExpandState target;
	SerializableChartBundle chartBundle;
	
	public ChartPageArgs(QuoteView request, ExpandableFragment.ExpandState target, SerializableChartBundle chartBundle) {
		this.request = request;
		this.target = target;
		this.chartBundle = chartBundle;
	}

	public QuoteView getRequest() {
		return request;
	}
}
