/*
 * Draws a cloud between two spans: span A and span B as stroked lines, with filled polygons
 * between them coloured by which span lies above. Colours come from the first four series
 * renderers: 0 fills where A is not above B, 1 fills elsewhere, 2 strokes span A, 3 strokes span
 * B. ohlc interleaves the two spans per point, and each span or the fill may start later than this
 * series. The fill is built by walking span A forward and, at each sign change of A - B, closing
 * the polygon back along span B to its start and drawing it.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.veldefen.ui.BaseApplication;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class KumoRenderer extends XYChart {

	//---------------------------------------------------------
	public KumoRenderer() {
	}

	//---------------------------------------------------------
	public KumoRenderer(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(dataset, renderer);
	}

	//---------------------------------------------------------
	@Override
	public String getChartType() {
		return "Kumo";
	}

	//---------------------------------------------------------
	@Override
	public void drawSeriesPath(Canvas canvas, Paint paint, float[] points,
			float[] ohlc, SimpleSeriesRenderer seriesRenderer, float yAxisValue,
			int pointsCount, int startIndex, int visibleSeriesCount) {

		// Fill alpha out of 255, set after each setColor because setColor also replaces the alpha.
		int ALPHA = 80;

		XYMultipleSeriesRenderer mr = getRenderer();
		SimpleSeriesRenderer[] renderers = mr.getSeriesRenderers();
		SimpleSeriesRenderer kumoFillDown = renderers[0];
		SimpleSeriesRenderer kumoFillUp = renderers[1];
		SimpleSeriesRenderer kumoSanAColor = renderers[2];
		SimpleSeriesRenderer kumoSanBColor = renderers[3];

		// Each start is shifted into the visible arrays and clamped at 0: span A starting at 26,
		// this series at 0 and startIndex 0 give 26. The fill uses the start of renderer 0.
		int startA = Math.max(kumoSanAColor.startIndex - seriesRenderer.startIndex + startIndex, 0);
        int startB = Math.max(kumoSanBColor.startIndex - seriesRenderer.startIndex + startIndex, 0);
        int startC = Math.max(kumoFillDown.startIndex - seriesRenderer.startIndex + startIndex, 0);

        int min = Math.min(startC, startA);
        min = Math.min(min, startB);

        // If neither span nor the fill begins among the visible points, nothing is drawn.
        if (min >= visibleSeriesCount) {
            return;
        }
        Path pathA = new Path();
        Path pathB = new Path();
		Path pathC = new Path();
        paint.setStyle(Paint.Style.FILL);

        // ohlc holds two values per point: span A at i * 2, span B at i * 2 + 1
        float valX = points[min];
        // valX, valA and valB carry the previous point's x and its two span values, used for the
        // crossing point.
        float valA = ohlc[min * 2];
        float valB = ohlc[min * 2 + 1];
        if (startA < visibleSeriesCount)
            pathA.moveTo(points[startA], ohlc[startA * 2]);
        if (startB < visibleSeriesCount)
            pathB.moveTo(points[startB], ohlc[startB * 2 + 1]);

        // sign of (span A - span B) and start point of the current fill polygon
        float beta;
        float valF;
        float val2F;
        // If the fill starts beyond the visible points the loop never reaches it, t stays 0 and no
        // fill is drawn.
        if (startC < visibleSeriesCount)
        {
            pathC.moveTo(points[startC], ohlc[startC * 2]);
            val2F = ohlc[startC * 2];
            valF = points[startC];
            beta = ohlc[startC * 2] - ohlc[startC * 2 + 1] > 0.0f ? 1f : -1f;
        } else
        {
            val2F = valA;
            valF = valX;
            beta = 0.0f;
        }

        int t = 0;
        int i;
        for(i = 0; i < visibleSeriesCount; i ++)
        {
            float valD = points[i];
            float valE = ohlc[i * 2];
            float valC = ohlc[i * 2 + 1];
            if(i >= startC)
            {
                float tan = valE - valC > 0.0f ? 1f : -1f;
                if(tan != beta)
                {
                    // crossing point of the two spans between the previous and the current point
                    float val = (valB - valC) - valA + valE;
                    // Both segments share their x ends, which is what this solution relies on.
                    // Example: x 0 to 10, A 4 to 2, B 2 to 4 gives val -4, crossX (0 - 40 - 0 +
                    // 20) / -4 = 5 and crossY (4 - 16) / -4 = 3.
                    float crossX = ((valX * valE - valA * valD - valX * valC + valB * valD) / val);
                    float crossY = ((valB * valE - valA * valC) / val);
                    pathC.lineTo(crossX, crossY);
                    // Span B is traced backwards from the current point over t earlier points,
                    // then the polygon returns to its start point valF, val2F.
                    for(int k = 0; k <= t; k ++)
                        pathC.lineTo(points[i - k], ohlc[(i - k) * 2 + 1]);

                    pathC.lineTo(valF, val2F);
                    paint.setColor(beta < 0.0f ? kumoFillDown.getColor() :
                        kumoFillUp.getColor());
                    paint.setAlpha(ALPHA);
                    canvas.drawPath(pathC, paint);
                    // The next polygon starts at the crossing and already holds the current point,
                    // hence t = 1.
                    pathC.close();
                    pathC.reset();
                    pathC.moveTo(crossX, crossY);
                    pathC.lineTo(valD, valE);
                    valF = crossX;
                    val2F = crossY;
                    t = 1;
                } else
                {
                    pathC.lineTo(valD, valE);
                    // t counts span A points in the open polygon, so the walk back along span B
                    // knows how far to go.
                    t ++;
                }
                beta = tan;
            }
            if(i >= startA)
            pathA.lineTo(valD, valE);
            if(i >= startB)
				pathB.lineTo(valD, valC);
            valX = valD;
            valA = valE;
            valB = valC;
        }

        // The last polygon is still open after the loop and is closed back along span B over the
        // last t points.
        if(t > 0)
        {
            int last = i - 1;
            for(int u = 0; u < t; u ++)
            {
                int l = last - u;
                pathC.lineTo(points[l], ohlc[l * 2 + 1]);
            }

            pathC.lineTo(valF, val2F);
            pathC.close();
            paint.setColor(beta < 0.0f ? kumoFillDown.getColor() :
                kumoFillUp.getColor());
            paint.setAlpha(ALPHA);
            canvas.drawPath(pathC, paint);
        }
        paint.setAlpha(0);
        // The stroke width is saved and restored at the end because the paint is shared with the
        // caller; a selected series gets three times the density width.
        float size = paint.getStrokeWidth();
        paint.setStrokeWidth(BaseApplication.density);
        if(seriesRenderer.isSelected)
            paint.setStrokeWidth(BaseApplication.density * 3);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setColor(kumoSanAColor.getColor());
        canvas.drawPath(pathA, paint);
        paint.setColor(kumoSanBColor.getColor());
        canvas.drawPath(pathB, paint);
        paint.setStrokeWidth(size);
    }
   
    //---------------------------------------------------------
	@Override
	public int getMarkerWidth(int position) {
		// A width of 0 and an empty drawMarker mean no point markers are drawn for this chart.
		return 0;
	}

	@Override
	public void drawMarker(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y,
								  int position, Paint paint)
	{

	}
}
