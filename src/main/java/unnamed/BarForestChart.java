/*
 * Draws each point as a filled rectangle of the computed bar width. Every rectangle spans from a
 * common level, the fourth scaled value of the last point, to that point's own fourth value. Like
 * the bar chart, it stores the half-width on a parent combined chart and rebuilds the parent's
 * dash effect when the width changes.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import org.achartengine.renderer.SimpleSeriesRenderer;

public class BarForestChart extends BarChart {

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
        		// Dashes and gaps here are each one half-width long.
        		parent.renderer.mAnnotationPath=new DashPathEffect(new float[]{halfDiffX,halfDiffX}, 0);
        	}
        }
    	renderer.halfBar=halfDiffX;
        // count*4-1 is the fourth value of the last point, so count must be at least one.
        float y=scaledPoints[count*4-1];
        for (int i = 0; i < count; i++) {
            int xIndex = i * 4;
        	canvas.drawRect(points[i] - renderer.halfBar, y, points[i] + renderer.halfBar, scaledPoints[xIndex+3], paint);
        }		
	}

    @Override
    public String getChartType() {
        return "BarForest";
    }
}
