/*
 * Draws bar-type series for an XYChart. drawSeriesPath fills one rectangle per point, from the
 * y-axis line up to the point's y. Its half-width comes from calculateBarSpacing and is widened
 * for a selected series. drawBar draws a vertical line plus a body rectangle, coloured by which
 * edge is lower, using colours from AppNavigator.getQuoteCache(). calculateBarWidth derives a
 * half-width from pixels per unit and is clamped by screen density.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.veldefen.ui.BaseApplication;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import unnamed.AppNavigator;
import unnamed.XYChart;

public class BarChart extends XYChart {
  public static final String TYPE = "Bar";
  
  
  public static enum Type {
    DEFAULT, STACKED
  }
  
  
  protected Type barType = BarChart.Type.DEFAULT;
  
  
  public BarChart() {
  }
  
  
  public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, BarChart.Type type) {
    super(dataset, renderer);
    barType = type;
  }
  
  /**
   * The body runs from yAxisx to holding, and its width reaches halfDiffX past x and x2. The line
   * from y to y2 is drawn at x first, so the body covers it.
   */
  protected void drawBar(Canvas canvas, float x, float y, float x2, float y2, float halfDiffX, int seriesIndex, int dataPointIndex,
                         Paint paint, float yAxisx, float holding) {
    float left = x - halfDiffX;
    float right = x2 + halfDiffX;
    float bottom = yAxisx;
    float top = holding;
    // A body under one pixel tall is stretched to exactly one pixel so flat bars stay visible. For
    // example, bottom 100 and top 99.6 give top 99.
    if (Math.abs(bottom - top) < 1) {
      top = bottom > top ? bottom - 1 : bottom + 1;
    }
    paint.setColor(AppNavigator.getQuoteCache().endColor());
    canvas.drawLine(x, y, x, y2, paint);
    
    // Each branch orders the coordinates so the rectangle's top is above its bottom in canvas
    // space. The colour depends on which value is lower on screen.
    if (bottom > top) {
      paint.setColor(AppNavigator.getQuoteCache().strokeColor());
      canvas.drawRect(left, top, right, bottom, paint);
    } else {
      paint.setColor(AppNavigator.getQuoteCache().textColor());
      canvas.drawRect(left, bottom, right, top, paint);
    }
    
    
  }
  
  
  @Override
  public void drawMarker(Canvas canvas, SimpleSeriesRenderer seriesRenderer, float x, float y, int seriesIndex, Paint paint) {
    // The marker is a 12 by 12 pixel square centred vertically on y, matching getMarkerWidth.
    canvas.drawRect(x, y - 6, x + 12, y + 6, paint);
  }
  
  
  /**
   * Example with density 2: the maximum is 10 and the minimum is 1. With ppuX 8 and bar spacing 1,
   * the width is 0.5*8-0.5*1 = 3.5. With ppuX 20, it caps at 10*0.5 = 5. Spacing that drives the
   * result under 1 is raised to 1.
   */
  protected float calculateBarWidth(float[] pointsX, int rangeStart, int rangeEnd) {
    double maximumBarWidth = BaseApplication.density * 5;
    double minimumBarWidth = BaseApplication.density * 0.5;
    float barWidth;
    double push = parent.renderer.ppuX;
    if (push < maximumBarWidth) {
      barWidth = (float) ((0.5 * push) - (0.5 * renderer.getBarSpacing()));
    } else barWidth = (float) (maximumBarWidth * 0.5);
    if (barWidth < minimumBarWidth) {
      barWidth = (float) minimumBarWidth;
    }
    return barWidth;
    
  }
  
  /**
   * drawSeriesPath passes its start index as rangeEnd and its end index as startIndex. When start
   * < end, the result is (pointsX[end-1]-pointsX[start])/(end*2). Example: start 0, end 5,
   * pointsX[0]=0, pointsX[4]=100 gives 10, and density 2 with spacing 0 then gives 10/(2*1) = 5.
   * An empty range, or equal x values, falls back to 10.
   */
  protected float calculateBarSpacing(int rangeEnd, float[] pointsX, int startIndex, int numberOfRanges) {
    float firstBarX;
    firstBarX = 0;
    if (rangeEnd < startIndex) {
      firstBarX = (pointsX[startIndex - 1] - pointsX[rangeEnd]) / (startIndex * 2);
    }
    if (firstBarX == 0) firstBarX = 10;
    float barSpacing = (float) (firstBarX / (getDensity() * (renderer.getBarSpacing() + 1.0)));
    return barSpacing;
  }
  
  
  protected float getDensity() {
    return BaseApplication.density;
  }
  
  @Override
  public void drawSeriesPath(Canvas canvas, Paint paint, float[] pointsX, float[] pointsY, SimpleSeriesRenderer seriesRenderer,
                             float yAxisX, int seriesIndex, int startIndex, int endIndex) {
    int numberOfRanges = dataset.size();
    paint.setColor(seriesRenderer.getColor());
    paint.setStyle(Paint.Style.FILL);
    
    float barSpacing = calculateBarSpacing(startIndex, pointsX, endIndex, numberOfRanges);
    int currentPoint = startIndex;
    
    
    // A selected series gets bars 1.8 times as wide.
    if (seriesRenderer.isSelected) {
      barSpacing *= 1.8;
    }
    
    // Covers points from startIndex inclusive to endIndex exclusive. Each bar spans barSpacing on
    // each side of its x.
    while (currentPoint < endIndex) {
      float left = pointsX[currentPoint] - barSpacing;
      float bottom = yAxisX;
      float right = pointsX[currentPoint] + barSpacing;
      float top = pointsY[currentPoint];
      canvas.drawRect(left, top, right, bottom, paint);
      currentPoint++;
    }
    
    
  }
  
  @Override
  public int getMarkerWidth(int index) {
    // Matches the 12-pixel square that drawMarker draws.
    return 12;
  }
  
  
  @Override
  public String getChartType() {
    return TYPE;
  }
  
}
