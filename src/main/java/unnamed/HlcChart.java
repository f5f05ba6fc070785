/*
 * Draws each point as a narrow bar between its first two scaled values, plus a horizontal tick at
 * its fourth value that reaches past the bar's right edge. calculateBarWidth sets the tick length
 * before drawBar reads it.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

public class HlcChart extends BarChart {
	
	float tickWidth=1;

	@Override
	public float calculateBarWidth(float[] points,
			int count, int seriesIndex) {
		float halfDiffX = super.calculateBarWidth(points, count, seriesIndex);
		// A base half-width of 4 gives tickWidth 6 and a bar half-width of 2.
		tickWidth=(float)(halfDiffX*1.5);
		halfDiffX/=2;
		return halfDiffX;
		
	}

	@Override
	public void drawBar(Canvas canvas, float x1, float y1, float x2, float y2,
			float halfDiffX, int seriesNr, int nrSeries, Paint paint, float topY, float baseY) {

        float right = x1+halfDiffX;
        float left = x1-halfDiffX;
        // keep the tick a little apart from the top when both nearly coincide
        if (Math.abs(topY-baseY)<0.01f) {
        	// For example, topY 50 and baseY 50.005 put baseY at 50.1.
        	baseY = topY<baseY ? topY-0.1f : topY+0.1f;
        }
        canvas.drawLine(left, baseY, right+tickWidth, baseY, paint);
        canvas.drawRect(left, y1, right, y2, paint);
	}

	@Override
	public String getChartType() {
		return "HLC";
	}

}
