/*
 * Draws a series as straight segments between consecutive points with a filled dot of radius 2 *
 * density on each point, where points holds x and ohlc holds y at the same index.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.veldefen.ui.BaseApplication;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LineDotRenderer extends LineChart {

    //---------------------------------------------------------

    public LineDotRenderer() {
    }

    //---------------------------------------------------------

    public LineDotRenderer(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer)
    {
        super(dataset, renderer);
    }

    //---------------------------------------------------------

    @Override
    public String getChartType() {
        return "LineDot";
    }

    //---------------------------------------------------------
    @Override
    public void drawSeriesPath(Canvas canvas, Paint paint, float[] points,
                                  float[] ohlc, SimpleSeriesRenderer renderer, 
                                  float yAxisValue, int pointsCount, int startIndex, 
                                  int visibleSeriesCount) {
		XYSeriesRenderer xyRenderer = (XYSeriesRenderer) renderer;
		// The caller's stroke width is kept here and restored at the end.
		float thick = paint.getStrokeWidth();
		paint.setStrokeWidth(xyRenderer.getLineWidth());
        paint.setColor(renderer.getColor());
        paint.setStyle(android.graphics.Paint.Style.FILL);
        float radius = 2 * BaseApplication.density;
        // Each step draws the segment to k + 1, so the loop stops before the last point and that
        // point's dot is drawn after the loop, which needs visibleSeriesCount of at least 1.
        for(int k = startIndex; k < visibleSeriesCount - 1; k++)
        {
            canvas.drawLine(points[k], ohlc[k], points[k+1], ohlc[k+1], paint);
            canvas.drawCircle(points[k], ohlc[k], radius, paint);
        }
        canvas.drawCircle(points[visibleSeriesCount - 1], ohlc[visibleSeriesCount - 1], radius, paint);
        paint.setStrokeWidth(thick);   
        paint.setColor(renderer.getColor());
    }
}
