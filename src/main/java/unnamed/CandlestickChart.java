/*
 * Draws exactly as the bar chart does and only reports its own type name.
 */
package unnamed;

public class CandlestickChart extends BarChart {
    
	@Override
    public String getChartType() {
        return "Candlestick";
    }
}
