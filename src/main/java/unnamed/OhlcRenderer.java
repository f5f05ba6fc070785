/*
 * Draws OHLC bars as a rectangle from ylt to yrb with an open tick reaching left and a close tick
 * reaching right, coloured from the quote cache by whether open is above, below or equal to close.
 * calculateBarWidth must run before drawBar, since it sets the tick length that drawBar reads.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

public class OhlcRenderer extends BarChart {
	
	//---------------------------------------------------------
	float tickLength = 1f; 
	
	@Override
	public float calculateBarWidth(float[] points, int startIndex, int visibleCount) {
		float w = super.calculateBarWidth(points, startIndex, visibleCount);
		// Ticks are 1.5 times the base width and the returned half width sizes the bar: a base
		// width of 10 gives ticks 15 long and returns 5.
		tickLength = (float) (w * 1.5);
		return w/2;
	}

	@Override
	public void drawBar(Canvas canvas, float xlt, float ylt, float xrb, float yrb, 
		float halfBarWidth, int seriesIndex, int pointsCount, Paint paint, float v0, float v1) {
		float mx = xlt;
		float r = mx + halfBarWidth;
		float l = mx - halfBarWidth;
		float o = v0;
		float c = v1;
		
		// Open and close within 0.01 count as equal; the close tick is moved 0.1 away from the
		// open so both ticks stay visible.
		if (Math.abs(o - c) < 0.01f) {
			float dp = o < c ? o - 0.1f : o + 0.1f;
			paint.setColor(AppNavigator.getQuoteCache().endColor());
			canvas.drawLine(l - tickLength, v0, r, v0, paint);
			canvas.drawLine(l, dp, r + tickLength, dp, paint);                 // equal close price
			canvas.drawRect(l, ylt, r, yrb, paint);
		}
		else if (o > c) {
			paint.setColor(AppNavigator.getQuoteCache().strokeColor());
			canvas.drawLine(l - tickLength, v0, r, v0, paint);                 // draw open tick
			canvas.drawLine(l, v1, r + tickLength, v1, paint);                 // close tick
			canvas.drawRect(l, ylt, r, yrb, paint);
		} else {
			paint.setColor(AppNavigator.getQuoteCache().textColor());
			canvas.drawLine(l, v1, r + tickLength, v1, paint);                 // close tick
			canvas.drawLine(l - tickLength, v0, r, v0, paint);                 // open tick
			canvas.drawRect(l, ylt, r, yrb, paint);
		}
	}
	
	//---------------------------------------------------------
	@Override
	public String getChartType() {
		return "OHLC";
	}
}
