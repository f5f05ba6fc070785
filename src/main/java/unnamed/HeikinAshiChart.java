/*
 * Draws Heikin-Ashi candles from four scaled values per point, named open, close, high and low.
 * Each body runs from the midpoint of the previous candle's body to the mean of the current four
 * values. The wick spans the extremes of these values and the raw open and close. Wick and body
 * colors come from the quote cache, and the series color is put back on the paint at the end.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import org.achartengine.renderer.SimpleSeriesRenderer;

public class HeikinAshiChart extends CandlestickChart {
    /**
     * Also used by ChartTypes for the list entries and the title lookup.
     */
    public static String TYPE_NAME = "HeikinAshi";

	@Override
	public void drawSeriesPath(Canvas canvas, Paint paint, float[] points,
			float[] scaledPoints, SimpleSeriesRenderer seriesRenderer,
			float yAxisValue, int seriesIndex, int startIndex, int count) {
        dataset.size();
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(Paint.Style.FILL);
        float halfDiffX = calculateBarWidth(points, count, seriesIndex);
        if (parent!=null) {
        	parent.renderer.halfBar=halfDiffX;
        	if (renderer.halfBar!=halfDiffX) {
        		parent.renderer.mAnnotationPath=new DashPathEffect(new float[]{halfDiffX,halfDiffX}, 0);
        	}
        }
    	renderer.halfBar=halfDiffX;
    	// The first candle's "previous" body is seeded from the third and fourth values of point
    	// 0.
    	float o0=scaledPoints[2], c0=scaledPoints[3];
    	float o00, c00; 
        for (int i = 0; i < count; i++) {
            int xIndex = i * 4;
            float x1 = points[i] - renderer.halfBar;
            float x2 = points[i];
            float x3 = points[i] + renderer.halfBar;
        	float o1=scaledPoints[xIndex], c1=scaledPoints[xIndex+1], 
        		h1=scaledPoints[xIndex+2], l1=scaledPoints[xIndex+3];
    		// Previous body ends 10 and 20 give o00 15; values 12, 18, 22 and 8 give c00 15.
    		o00 = (o0+c0)/2f;
        	c00 = (h1+o1+c1+l1)/4f;
            float h2 = Math.max(o1, c00);
            h2 = Math.max(h2, o00);
            float l2 = Math.min(c1, c00);
            l2 = Math.min(l2, o00);
            // This candle's body becomes the previous body for the next point.
            o0=o00; c0=c00;
            // a flat body is drawn one pixel high so it stays visible
            float bodyEnd;
            if (Math.abs(o00-c00)<0.01f) {
            	bodyEnd = o00<c00 ? o00-1 : o00+1;
            } else {
            	bodyEnd = c00;
            }
        	paint.setColor(AppNavigator.getQuoteCache().endColor());
        	canvas.drawLine(x2, l2, x2, h2, paint);
        	// The body color depends on whether the open lies above the body end in scaled units.
        	if (o00>bodyEnd) {
                paint.setColor(AppNavigator.getQuoteCache().strokeColor());
        	} else {
                paint.setColor(AppNavigator.getQuoteCache().textColor());
        	}
        	canvas.drawRect(x1, bodyEnd, x3, o00, paint);
        }
        paint.setColor(seriesRenderer.getColor());	
	}

	@Override
    public String getChartType() {
        return TYPE_NAME;
    }
}
