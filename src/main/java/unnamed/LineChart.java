package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.veldefen.ui.BaseApplication;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LineChart extends XYChart
{
    public LineChart() {
    	
    }
    
    public LineChart(XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
    	super(dataset, renderer);
    }

    @Override
    protected void setData(XYMultipleSeriesDataset dataset,
    		XYMultipleSeriesRenderer renderer) {
	    super.setData(dataset, renderer);
    }

    /**
     * Kept between draws and replaced only when too small; segment i always sits at i*4, so slots
     * below start*4 stay unused.
     */
    float[] segmentBuffer = new float[4];

    @Override
    public void drawSeriesPath(Canvas canvas, Paint paint, float[] points,
                                 float[] scaledPoints, SimpleSeriesRenderer seriesRenderer,
                                 float yAxisValue, int seriesIndex, int start, int count)
    {

        float stroke = paint.getStrokeWidth();
        float strokeHigh = 1 * BaseApplication.density;
        if (seriesRenderer.isSelected) {
            strokeHigh += 2 * BaseApplication.density;
        }
        paint.setStrokeWidth(strokeHigh);
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(Paint.Style.STROKE);

        // For example, count 10 needs 40 floats.
        if (segmentBuffer.length < count * 4)
            segmentBuffer = new float[count * 4];
        
        // one segment (x0, y0, x1, y1) per pair of neighbouring points
        for (int i = start; i < count - 1; i++) {
        segmentBuffer[i*4]=points[i];
        segmentBuffer[i*4+1]=scaledPoints[i];
        segmentBuffer[i*4+2]=points[i+1];
        segmentBuffer[i*4+3]=scaledPoints[i+1];
        }
        // With start 2 and count 5, the call draws 3 segments from offset 8 across 12 floats. The
        // start<count check keeps the float count from going negative.
        if (start<count) canvas.drawLines(segmentBuffer, start*4, (count-start-1)*4, paint);   
    paint.setStrokeWidth(stroke);
    }
    
    @Override
    public void drawMarker(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y,
            int w, Paint paint) {
    	int markerSize = 30;
        canvas.drawLine(x, y, x + markerSize, y, paint);
		isRenderable(renderer);        
    }

	@Override
	public boolean isRenderable(SimpleSeriesRenderer renderer) {
		// A series is renderable unless its point style is POINT; the cast needs an
		// XYSeriesRenderer.
		return ((XYSeriesRenderer)renderer).getPointStyle()!=PointStyle.POINT;
	}

	@Override
	public void drawSeries(XYSeries series, Canvas canvas, Paint paint,
			float[] points, float[] scaledPoints,
			SimpleSeriesRenderer seriesRenderer, float yAxisValue,
			int seriesIndex, int startIndex, int count) {
        drawSeriesPath(canvas, paint, points, scaledPoints, 
        		seriesRenderer, yAxisValue, seriesIndex, 
        		startIndex, count);
	}
	
	
	@Override
	public int getMarkerWidth(int i) {
		// Equals markerSize in drawMarker.
		return 30;
	}

	@Override
	public String getChartType() {
		
		return "Line_";
	}

}
