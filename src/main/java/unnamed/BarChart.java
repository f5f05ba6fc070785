/*
 * Draws each point as a filled bar through the superclass's drawBar, and makes the bar wider when
 * the series is selected. The half-width it computes is stored on this chart's renderer. Inside a
 * combined chart it is also stored on the parent's renderer, where a change of width rebuilds the
 * parent's dashed annotation effect.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * Draws each point as a bar through the superclass's drawBar(...), using four scaled values per point.
 */
public class BarChart extends org.achartengine.chart.BarChart {

    
	
    @Override
    public void drawSeriesPath(Canvas canvas, Paint paint, float[] points,
            float[] scaledPoints, SimpleSeriesRenderer seriesRenderer,
            float yAxisValue, int seriesIndex, int startIndex, int count) {
        int valueCount = dataset.size();
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(Paint.Style.FILL);
        float halfDiffX = calculateBarWidth(points, count, seriesIndex);
        if (seriesRenderer.isSelected) {
        	// A selected series gets bars 1.8 times as wide, so a half-width of 5 becomes 9.
        	halfDiffX*=1.8;
        }
        if (parent!=null) {
        	parent.renderer.halfBar=halfDiffX;
        	// renderer.halfBar still holds the previous width here because it is only overwritten
        	// at the end. The dash pattern is therefore rebuilt only when the width changes, with
        	// dashes and gaps each a full bar wide.
        	if (renderer.halfBar!=halfDiffX) {
        		parent.renderer.mAnnotationPath=new DashPathEffect(new float[]{halfDiffX*2,halfDiffX*2}, 0);
        	}
        }
    	renderer.halfBar=halfDiffX;
        // scaledPoints holds four values per point, so point i starts at i*4; they are passed to
        // drawBar as y1, y2, topY and baseY.
        for (int i = startIndex; i < count; i++) {
            int xIndex = i * 4;
            drawBar(canvas, points[i], scaledPoints[xIndex], points[i],
                    scaledPoints[xIndex + 1], halfDiffX, valueCount,
                    seriesIndex, paint, scaledPoints[xIndex + 2], scaledPoints[xIndex+3]);
        }
        paint.setColor(seriesRenderer.getColor());
		
    }

    @Override
    public String getChartType() {
        return "RangeBar_";
    }
}
