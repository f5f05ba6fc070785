/*
 * Draws a series as filled circles at its points, with no connecting lines. The paint's stroke
 * width is saved at the start and restored at the end, so later drawing keeps its width.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.veldefen.ui.BaseApplication;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class DotChart extends LineChart {
    public DotChart() {
    }

    public DotChart(XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
    	super(dataset, renderer);
    }

	@Override
	public void drawSeriesPath(Canvas canvas, Paint paint, float[] points,
			float[] scaledPoints, SimpleSeriesRenderer seriesRenderer,
			float yAxisValue, int seriesIndex, int startIndex, int count) {
		// The cast needs an XYSeriesRenderer; any other SimpleSeriesRenderer throws
		// ClassCastException.
		XYSeriesRenderer renderer = (XYSeriesRenderer)seriesRenderer;
    	float stroke = paint.getStrokeWidth();
    	// also used as the dot radius
    	float strokeHigh = 1 * BaseApplication.density;
        paint.setStrokeWidth(renderer.getLineWidth());
        if (seriesRenderer.isSelected) {
            // With density 2 the radius is 2 pixels, or 6 for a selected series.
            strokeHigh += 2 * BaseApplication.density;
        	paint.setStrokeWidth(strokeHigh);
        }
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(Paint.Style.FILL);
    	// Circles cover startIndex through count-1.
    	for (int i = startIndex; i < count; i++) {
            // points holds x and scaledPoints holds y at the same index, one value per point.
            canvas.drawCircle(points[i], scaledPoints[i], strokeHigh, paint);        		
        }
    	
    	paint.setStrokeWidth(stroke);
    	paint.setColor(seriesRenderer.getColor());		
	}

	@Override
	public String getChartType() {
		return "DotChart";
	}

	
}
