/*
 * Maps chart type names to positions counted from one and to localized titles. getChartTypeAt and
 * indexOfChartType both work on chartTypes with that one-based offset. getChartTitle matches a
 * name without regard to case and returns the matching string resource.
 */
package unnamed;

import com.veldefen.ui.BaseApplication;

public class ChartTypes {
	
	/**
	 * Holds six of the type names, without DotChart and BarForest; the methods here read
	 * chartTypes instead.
	 */
	public static String chartTypeNames[]=new String[] {
		"Line_",
		"Candlestick",
		HeikinAshiChart.TYPE_NAME,
		"HLC",
		"LineDot",
		"OHLC"
	};
	
    /**
     * "Line_" appears at positions 1 and 7. getChartTypeAt(7) gives "Line_", but
     * indexOfChartType("Line_") returns 1.
     */
    public static final String[] chartTypes=new String[] {
        "Line_",
        "OHLC",
        "Candlestick",
        "DotChart",
        "LineDot",
        "HLC",
        "Line_",
        "BarForest",
        HeikinAshiChart.TYPE_NAME
    };
    
    public static String getChartTypeAt(int i) {
    	// Position 1 reads the first entry; 0 or any value past the length throws
    	// ArrayIndexOutOfBoundsException.
    	return chartTypes[i-1];
    }

    public static int indexOfChartType(String type) {
    	int i=0;
    	for (String t:chartTypes) {
    		if (t.equals(type)) {
    			// The match is case-sensitive and the result is one-based, so "OHLC" gives 2; a
    			// name not in the list gives -1.
    			return i+1;
    		}
    		i++;
    	}
    	return -1;
    }
    
    public static String getChartTitle(String chartType) {
    	if ("Line_".equalsIgnoreCase(chartType)) {
    		return BaseApplication.appContext.getString(R.string.lineChart);
    	} else if ("Candlestick".equalsIgnoreCase(chartType)) {
    		return BaseApplication.appContext.getString(R.string.candlestickChart);
    	} else if ("DotChart".equalsIgnoreCase(chartType)) {
    		return BaseApplication.appContext.getString(R.string.dotChart);
    	} else if ("BarForest".equalsIgnoreCase(chartType)) {
    		return BaseApplication.appContext.getString(R.string.barForestChart);
    	} else if (HeikinAshiChart.TYPE_NAME.equalsIgnoreCase(chartType)) {
    		return BaseApplication.appContext.getString(R.string.heikinAshiChart);
    	} else if ("HLC".equalsIgnoreCase(chartType)) {
    		return BaseApplication.appContext.getString(R.string.hlcChart);
    	} else if ("LineDot".equalsIgnoreCase(chartType)) {
    		return BaseApplication.appContext.getString(R.string.lineDotChart);
    	} else if ("OHLC".equalsIgnoreCase(chartType)) {
    		return BaseApplication.appContext.getString(R.string.ohlcChart);
    	}
    	// An unknown name, including null, yields the empty string.
    	return "";
    }

}
