/*
 * Draws a live price chart and keeps its viewport in step with incoming data. On top of
 * CombinedChart's drawing it paints connection, wait and no-data notices, time-axis ticks,
 * annotation and Fibonacci lines, a crosshair info box and a status title. createChart builds the
 * renderer, requests the HistoricalChartSeries from the HistoricalSeriesCache and restores
 * studies, volume, lines and panel weights from a SerializableChartBundle; toBundle writes the
 * same settings back. addOverlay takes series updates and addMarker takes single bars; both adjust
 * pan and zoom limits, recompute studies and ask the touch handler to redraw. drawLine fills
 * legendRows, drawLines clears that list first, and drawCrosshair appends its rows to the info
 * box.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Time;

import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.achartengine.chart.BarChart;
import org.achartengine.finchart.SerializableChartBundle;
import org.achartengine.model.CrosshairPoint;
import org.achartengine.model.HistoricalChartSeries;
import org.achartengine.model.Line;
import org.achartengine.model.LineFibonacci;
import org.achartengine.model.Point;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.study.AbstractStudy;
import org.achartengine.study.SerializableStudyBundle;


/**
 * Main chart bound to one QuoteView; holds the live series, the study manager, the alert-line
 * builder and the last-bar state shared by the drawing callbacks and the data callbacks.
 */
public class MainChart extends CombinedChart implements ChartRenderTarget
{
  /** seconds by aggregation type, for example, 60 seconds for 1 minute */
  private static int[] periodSeconds =
  {
    0, 1, 2, 3, 4, 5, 10, 15, 30, 60, 120, 180, 240, 5 * 60, 10 * 60, 15 * 60,
    30 * 60, 60 * 60, 2 * 3600, 3 * 3600, 4 * 3600, 6 * 3600, 8 * 3600,
    12 * 3600, 24 * 3600, 7 * 24 * 3600, 30 * 24 * 3600
  };

  /**
   * Built with this chart; updateRightPadding asks it to build lines from the primary alerts, and
   * addOverlay marks it not updated when the server rewinds the series.
   */
  private AlertLineBuilder scrollState;

  /**
   * Each row label starts with a space and becomes the first column of a crosshair info-box row.
   */
  private String openLabel = " " + BaseApplication.resources.getString(R.string.open);

  private String highLabel = " " + BaseApplication.resources.getString(R.string.high);

  private String lowLabel = " " + BaseApplication.resources.getString(R.string.low);

  private String closeLabel = " " + BaseApplication.resources.getString(R.string.close);

  private String volumeLabel = " " + BaseApplication.resources.getString(R.string.volume);

  /**
   * These labels end in "(" so that drawLine can append the percent and "%)", giving rows such as
   * " L2 <label>(61.8%)".
   */
  private String fiboRetraceLabel = " " + BaseApplication.resources.getString(R.string.fibo_retracement) + "(";

  private String fiboExtensionLabel = " " + BaseApplication.resources.getString(R.string.fibo_extension) + "(";

  private String fiboArcLabel = " " + BaseApplication.resources.getString(R.string.fibo_arc) + "(";

  /**
   * Owns the studies that drawCrosshair, drawExtras, addMarker, addOverlay and toBundle iterate;
   * createChart fills it from the bundle.
   */
  public StudyManager studyManager;

  /**
   * Index into periodSeconds for the series time scale; it stays -1 until drawXTicks resolves it
   * and is then reused on every later pass.
   */
  private int timeScaleIndex = -1;

  /**
   * Reused for every tick so that no Time object is allocated per label.
   */
  Time barTime = new Time();

  /**
   * Time of the previous tick; formatTimeLabel compares it with the current one so that date parts
   * appear only where the day, month or year changes.
   */
  Time lastTime = new Time();

  /**
   * Name and value pairs for annotation lines under the crosshair, appended after the candle and
   * study rows of the info box.
   */
  ArrayList<String[]> legendRows = new ArrayList<String[]>();

  /**
   * Newest-bar state read by needsExtraLabels and drawExtras and written by addMarker, addOverlay
   * and drawExtras.
   */
  public LastBarState lastState = new LastBarState();

  /**
   * When non-null, the next addOverlay moves the viewport start to this time's index and then
   * clears it, so it applies once.
   */
  private Long pendingStartTime = null;

  /** selected timeframe, index of the timeframe */
  private Integer timeframeIndex = 0;

  /**
   * Number of points to request from the cache; createChart seeds it from the bundle, clampRange
   * adds 200 per scroll past the start, and updateRightPadding raises it to fit alert lines.
   */
  public int wantedPointCount;

  /**
   * Decoded lazily by drawOverlay on first use and kept for later frames.
   */
  Bitmap nextIcon;

  /**
   * Indexed by timeframeIndex to build the status suffix in drawExtras; clampRange treats its last
   * index as the one value it keeps.
   */
  String[] periodNames = BaseApplication.resources.getStringArray(R.array.period_names);

  private boolean volumeShown;

  /**
   * Same object as dataset series 0; refreshSeries and createChart replace both together so
   * drawing and data code see one series.
   */
  public HistoricalChartSeries series;

  /**
   * Source of the symbol, exchange and interval; getDataInfo returns null while it is null.
   */
  private final QuoteView chartRequest;

  /**
   * The base constructor must run first because annotations, series and the helpers below read the
   * dataset and renderer it stores.
   */
  public MainChart(QuoteView request, XYMultipleSeriesDataset dataSet, XYMultipleSeriesRenderer renderer, String[] labels)
  {
    super(dataSet, renderer, labels);
    chartRequest = request;

    // Other methods cast annotations to LineChartTool (createChart, shiftViewport,
    // updateRightPadding, toBundle), which holds only because it is assigned here.
    annotations = new LineChartTool(this);
    series = (HistoricalChartSeries)dataSet.getSeries(0);

    // Both helpers receive this chart so they can read its series and renderer later.
    studyManager = new StudyManager(this);
    scrollState = new AlertLineBuilder(this);
  }

  /** refresh series after cache clean */
  public void refreshSeries()
  {
    // With no cache instance nothing changes; otherwise the new series goes both to the field and
    // to dataset slot 0 so that they stay the same object.
    HistoricalSeriesCache cache = InstanceHolder.getInstance();
    if (cache != null)
    {
      series = cache.requestSeries(getDataInfo().getSymbol(), getDataInfo().getExchange(), chartRequest.getInterval(), this);
      getDataset().setSeries(0, series);
    }
  }

  /**
   * Null-safe accessor; drawExtras and refreshSeries call getDisplayName, getSymbol and
   * getExchange on its result.
   */
  public QuoteSymbol getDataInfo()
  {
    return chartRequest == null ? null : chartRequest.getQuote();
  }

  /**
   * Notices are painted after the base drawing so they cover it, in order: a fill when the series
   * has at most one point, then "no connection" (which ends the method), then either "please wait"
   * or "no data".
   */
  @Override
  public void drawChart(Canvas canvas, int x, int y, int width, int height, Paint paint, TextPaint tPaint)
  {
    super.drawChart(canvas, x, y, width, height, paint, tPaint);
    // No cache instance means nothing more is drawn over the base chart.
    HistoricalSeriesCache cache = InstanceHolder.getInstance();
    if (cache == null)
    {
      return; // possibly logged off
    }

    // Fills the plot area with series.getSize() at 1 or below, which hides any partial drawing.
    if (series.getSize() <= 1)
    {
      drawFilledRect(renderer, canvas, x, y, width, height, paint, false, 0); // do not draw
                                                                              // before synch
    }

    // draw other states of the chart window
    if (!cache.isConnected())
    {
      // Every notice uses twice the chart-title text size and is centred on width/2 and height/2;
      // for a width of 800 and text 200 wide the text starts at x = 300.
      paint.setColor(AppNavigator.getQuoteCache().endColor());
      tPaint.setColor(AppNavigator.getQuoteCache().endColor());

      String noconn = BaseApplication.resources.getString(R.string.no_connection);

      Rect bounds = new Rect();
      tPaint.setTextSize(renderer.getChartTitleTextSize() * 2);
      tPaint.getTextBounds(noconn, 0, noconn.length(), bounds);

      canvas.drawText(noconn, width / 2 - bounds.width() / 2, height / 2 + bounds.height() / 2, tPaint);
      return;
    }
    // draw please wait
    if (cache.isRequested(this.series.reqId) || !this.series.isSynchronized())
    {
      // The translucent fill is drawn before the text so the "please wait" message stays on top of
      // it.
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.parseColor("#10CCCCCC"));

      canvas.drawRect(x, y, x + width, y + height, paint);

      String pleaseWait = BaseApplication.resources.getString(R.string.please_wait);
      Rect bounds = new Rect();
      tPaint.setTextSize(renderer.getChartTitleTextSize() * 2);
      tPaint.getTextBounds(pleaseWait, 0, pleaseWait.length(), bounds);

      paint.setColor(AppNavigator.getQuoteCache().endColor());
      tPaint.setColor(AppNavigator.getQuoteCache().endColor());

      canvas.drawText(pleaseWait, width / 2 - bounds.width() / 2, height / 2 + bounds.height() / 2, tPaint);
    }
    else if (this.series.isNoDataAvailable() && this.series.getSize() == 0)
    {
      // Reached only when the series is neither requested nor unsynchronized, has been flagged as
      // having no data, and holds zero points.
      paint.setColor(AppNavigator.getQuoteCache().endColor());
      tPaint.setColor(AppNavigator.getQuoteCache().endColor());

      String noData = BaseApplication.resources.getString(R.string.no_data);

      Rect bounds = new Rect();
      tPaint.setTextSize(renderer.getChartTitleTextSize() * 2);
      tPaint.getTextBounds(noData, 0, noData.length(), bounds);

      canvas.drawText(noData, width / 2 - bounds.width() / 2, height / 2 + bounds.height() / 2, tPaint);
    }
  }

  /**
   * Draws dashed horizontal guide lines at each series renderer's constValue (-1 means none) for
   * every series from index 1, each clipped to its own scale panel; the clip and path effect are
   * restored afterwards.
   */
  @Override
  protected void drawUnderlay(Canvas canvas, Paint paint, int x, int width)
  {
    // Right end of the guide lines: the region's right edge minus the left margin, which other
    // methods also use as the y-axis width.
    final int regionLeft = x + width - renderer.getMargins()[3];
    final float offsetY = renderer.offsetX;

    // iterate all series and draw their constant lines
    paint.setColor(AppNavigator.getQuoteCache().padding());
    final PathEffect oldPath = paint.getPathEffect();
    paint.setPathEffect(renderer.getDashEffect());

    final Rect r = canvas.getClipBounds();
    final Region oldRegion = new Region(r);
    double[] pt = new double[] {0, 0};

    // Starts at 1, so the main price series never gets a guide line.
    for (int m = 1; m < renderer.getSeriesRendererCount(); m++)
    {
      final SimpleSeriesRenderer mSeries = renderer.getSeriesRendererAt(m);
      final XYSeries mSp = dataset.getSeries(m);
      if (mSeries == null || mSp == null)
      {
        continue;
      }

      // Series on scale 0 are skipped, so only separate panels get guide lines.
      final int scale = mSp.getScaleNumber();
      if (scale == 0) // nothing to draw further
      {
        continue;
      }

      // REPLACE clips each line to its own panel rectangle so it cannot spill into neighbouring
      // panels.
      canvas.clipRect(layout.rects.get(scale), Region.Op.REPLACE);

      final int scaleIndex = scale;

      // const lines
      if (mSeries.constValue != -1)
      {
        // Only the y component matters; x stays 0 and toScreenPoint converts the value on this
        // series' scale.
        pt[1] = mSeries.constValue;
        final double[] screenPt = toScreenPoint(pt, scaleIndex);
        canvas.drawLine(x, (int)screenPt[1], regionLeft + offsetY, (int)screenPt[1] , paint);
      }
    }
  
    // restore the clip region
    canvas.clipRect(r, Region.Op.REPLACE);
    paint.setPathEffect(oldPath);
  }
	
  @Override
  protected int drawLegend(Canvas canvas,
                              DefaultRenderer renderer,
                              String[] titles,
                              int left,
                              int top,
                              int regionY,
                              int regionX,
                              int bottom,
                              int textHeight,
                              Paint paint,
                              boolean calculate)
  {
    // draw copyright
    final String txt = this.renderer.copyRightTxt;
    final String txt1 = this.renderer.copyRightTxt1;

    // Bounds of the right-hand text give its width for right alignment: with left 0, regionX 800
    // and a width of 120 it starts at x = 675.
    final Rect r = new Rect();
    paint.getTextBounds(txt, 0, txt.length(), r);

    final int legendSize = 0;
    // Baseline sits a third of the text height above the bottom edge.
    float currentY = bottom - textHeight / 3;

    canvas.drawText(txt1, left + 5, currentY, paint);
    canvas.drawText(txt, left + regionX - 5 - r.width(), currentY, paint);

    return legendSize;
  }

  /**
   * Draws a tick, a time label and an optional grid line for each x tick, then hands the remaining
   * labels to drawXLabels.
   */
  @Override
  protected void drawXTicks(List<Double> xTicks, Double[] xLabels2, Canvas canvas, Paint paint, float margin,
                            int bLeft, int bTop, double step, double min, double max)
  {
    // Epoch zero makes the first tick differ in year from any real bar, so its label carries the
    // full date.
    lastTime.set(0);

    final int nr = xTicks.size();
    final int length = series.getSize();
    // An empty series draws neither ticks nor the extra labels.
    if (length == 0)
    {
      return;
    }

    // The time scale is resolved once; a scale missing from periodSeconds leaves the index at -1,
    // and the method returns and tries again on the next pass.
    if (timeScaleIndex == -1)
    {
      if (!findTimeScaleIndex(series.timeScale))
      {
        return;
      }
    }

    if (nr > 0)
    {
      final boolean showLabels = renderer.isShowLabels();
      final boolean showGrid = renderer.isShowGridX();
      // Labels start 4/3 of the label text size below bTop, and tick marks run from bTop to 1/3 of
      // that size below it.
      final float start = bTop + renderer.getLabelsTextSize() * 4 / 3;
      final float length2 = bTop + renderer.getLabelsTextSize() / 3;
      final int tickHeight = (int)renderer.getLabelsTextSize();

      for (int i = 0; i < nr; i++)
      {
        // Tick values are series indices; series.getX gives the bar time in milliseconds for
        // Time.set.
        long time = (long)series.getX(xTicks.get(i).intValue());

        barTime.set(time);

        // Screen x is margin + (round(tick) - min) * step; with margin 10, tick 25, min 20 and
        // step 8 that is 50.
        float xPos = (float)(margin + (Math.round(xTicks.get(i)) - min) * step);
        if (showLabels)
        {
          paint.setColor(renderer.getXLabelsColor());
          canvas.drawLine(xPos, bTop, xPos, length2, paint);

          paint.setColor(renderer.labelsColor);
          final String format = formatTimeLabel(timeScaleIndex, barTime, lastTime);
          String label = barTime.format(format);

          drawSpacedMultilineText(canvas, label,
            xPos, start, paint, tickHeight);
        }

        // Stored after the label is formatted, so the next tick compares against this one.
        this.lastTime.set(time);

        if (showGrid)
        {
          paint.setColor(renderer.getGridColor());
          // Grid lines run from bTop to bLeft, drawn under the label colour switch.
          canvas.drawLine(xPos, bTop, xPos, bLeft, paint);
        }
      }
    }

    paint.setColor(renderer.labelsColor);
    // Extra labels share the label colour and the same margin, step and range as the ticks.
    drawXLabels(xLabels2, canvas, paint, true, margin, bLeft, bTop, step, min, max);
  }

  /**
   * The base pass draws the annotation lines; afterwards the stroke widths and text alignment that
   * drawLine changed are reset so later text drawing starts from zero width and left alignment.
   */
  @Override
  protected void drawLines(Canvas canvas, Paint paint, TextPaint tPaint, int xMin, int xMax, int yMin, int yMax, int auxY, float offsetY)
  {
    // Rows added by drawLine are cleared on each pass so they don't carry over into the
    // next crosshair box.
    legendRows.clear();
    super.drawLines(canvas, paint, tPaint, xMin, xMax, yMin, yMax, auxY, offsetY);

    paint.setStrokeWidth(0);
    tPaint.setStrokeWidth(0);
    tPaint.setTextAlign(Paint.Align.LEFT);
  }

  /**
   * Draws one annotation from screen-space endpoints: Fibonacci types 6 to 10 draw their level
   * sets, and the ordinary line is then extended across the whole region, dashed when it has an
   * alert, labelled "L<n>", and added to legendRows when the crosshair lies within it.
   */
  @Override
  public void drawLine(Canvas canvas, Paint paint, TextPaint tPaint, Line line, int lineNr, double[] start,
                                 double[] end, int scaleIndex, int left, int right, int top, int bottom, float offsetX)
  {
    double[] origin = end;
    // NaN when the crosshair is off; every legend-row branch checks for NaN, so no rows are
    // produced then.
    final double crosshairX = renderer.crosshair.isEnabled
      ? toScreenPoint(new double[] {renderer.crosshair.mX, 0}, scaleIndex)[0] : Double.NaN;
    final int textSize = (int)renderer.getLabelsTextSize();

    // A selected line on a locked tool is drawn three times thicker so the selection is visible.
    if (line.getSelected() && annotations.getLocked())
    {
      paint.setStrokeWidth(BaseApplication.density * 3);
      tPaint.setStrokeWidth(BaseApplication.scaledDensity * 3);
    }
    else
    {
      paint.setStrokeWidth(BaseApplication.density);
      tPaint.setStrokeWidth(BaseApplication.scaledDensity);
    }
    tPaint.setTextSize(textSize);

    final float y0 = (float)start[1];
    final float y1 = (float)end[1];
    final float dy = y0 - y1;
    final float x0 = (float)start[0];
    final float x1 = (float)end[0];

    // order the end points from left to right
    float leftX, rightX, leftY, baseY, height;
    // The endpoints are ordered by x: leftX and leftY belong to the left point, origin becomes
    // that point, baseY is the right point's y and height = leftY - baseY. With leftY 100 and
    // right y 300, height is -200.
    if (start[0] > end[0])
    {
      baseY = y0;
      height = -dy;
      leftX = x1;
      leftY = y1;
      rightX = x0;
    }
    else
    {
      height = dy;
      leftY = y0;
      rightX = x1;
      origin = start;
      baseY = y1;
      leftX = x0;
    }

    // Screen y where the infinite line crosses the region's right and left edges.
    double yAtRight = annotations.interpolateY(start, end, (double)right);
    double yAtLeft = annotations.interpolateY(start, end, (double)left);

    float lineStartX, lineEndX;
    // Equal x with different y is a vertical line; it is drawn at x0 from bottom to top, because
    // interpolating y at fixed x would not work.
    if (line.x0.mX == line.x1.mX && line.x0.mY != line.x1.mY)
    {
      // vertical line
      yAtLeft = bottom;
      lineStartX = x0;
      lineEndX = x0;
      yAtRight = top;
    }
    else
    {
      // Every other line spans the full region width, so plain lines are shown as unbounded.
      lineEndX = right;
      lineStartX = left;
    }

    final StringBuilder builder = new StringBuilder();
    boolean drawLine = true;
    if (line instanceof LineFibonacci)
    {
      final LineFibonacci fibonacci = (LineFibonacci)line;
      switch (fibonacci.typeFibo)
      {
        case 6: // fan
        {
          // The fan is skipped when it lies wholly left or right of the region.
          if (!(rightX < left) && !(leftX > right))
          {
            paint.setColor(fibonacci.cellsColor);
            tPaint.setTextAlign(Paint.Align.RIGHT);
            int idx = -1;
            for (Boolean active : fibonacci.cellsActive)
            {
              idx++;
              if (active)
              {
                final double percent = fibonacci.cells.get(idx).doubleValue();
                float levelY = (float)(baseY + height * percent / 100.0);
                float textX;
                if (!fibonacci.expandFiboLeft && !fibonacci.expandFiboRight)
                {
                  canvas.drawLine(leftX + offsetX, leftY, rightX + offsetX, levelY, paint);
                  textX = rightX;
                }
                else
                {
                  // Expanding the fan extends each ray from the left origin through (rightX,
                  // levelY) out to the region's right edge.
                  levelY = (float)annotations.interpolateY(origin, new double[] {rightX, levelY}, (double)right);
                  canvas.drawLine(leftX + offsetX, leftY, right + offsetX, levelY, paint);
                  textX = right;
                }

                String label = null;
                // Label variants: both flags give "L2: <value> (38.2%)", values only give "L2:
                // <value>", percents only give "L2: 38.2%", and neither draws nothing.
                if (fibonacci.showPercents && fibonacci.showValues)
                {
                  label = "L" + lineNr + ": " + AxisTicks.formatValue(toDataPointAt(0f, levelY, scaleIndex)[1])
                    + " (" + percent + "%)";
                }
                else if (fibonacci.showValues)
                {
                  label = "L" + lineNr + ": " + AxisTicks.formatValue(toDataPointAt(0f, levelY, scaleIndex)[1]);
                }
                else if (fibonacci.showPercents)
                {
                  label = "L" + lineNr + ": " + percent + "%";
                }
                if (label != null)
                {
                  canvas.drawText(label, textX, levelY - 4, tPaint);
                }

                if (!Double.isNaN(crosshairX))
                {
                  builder.delete(0, builder.length());
                  builder.append(" L").append(lineNr).append(fiboArcLabel).append(percent).append("%)");
                  String valueText;
                  if (leftX < crosshairX && rightX > crosshairX)
                  {
                    // The value is read where the ray crosses the crosshair's x; a crosshair
                    // outside the fan's x span gets the not-available text instead.
                    valueText = AxisTicks.formatValue(toDataPointAt(0f,
                      (float)annotations.interpolateY(origin, new double[] {rightX, levelY}, crosshairX), scaleIndex)[1]) + " ";
                  }
                  else
                  {
                    valueText = BaseApplication.resources.getString(R.string.not_available) + " ";
                  }
                  legendRows.add(new String[] {builder.toString(), valueText});
                }
              }
            }
          }
          break;
        }
        case 7: // retracement
        case 8: // extension
        {
          // Type 8 mirrors the levels about baseY; with baseY 300, height -200 and 50%,
          // retracement gives y 200 and extension gives y 400.
          final boolean extension = fibonacci.typeFibo == 8;
          paint.setColor(fibonacci.cellsColor);
          float startX;
          // Expanding left starts the levels at the region edge with left-aligned labels;
          // otherwise they start at the left endpoint (clamped to the region) with right-aligned
          // labels at their end.
          if (fibonacci.expandFiboLeft)
          {
            tPaint.setTextAlign(Paint.Align.LEFT);
            startX = lineStartX;
          }
          else
          {
            tPaint.setTextAlign(Paint.Align.RIGHT);
            startX = Math.max(leftX, left);
          }
          // Expanding right runs the levels to the region edge; otherwise they stop at the right
          // endpoint, clamped to the region.
          final float endX = fibonacci.expandFiboRight ? lineEndX : Math.min(rightX, right);

          // Levels are drawn only when the clamped span overlaps the region.
          if (!(endX < left) && !(startX > right))
          {
            int idx = -1;
            for (Boolean active : fibonacci.cellsActive)
            {
              idx++;
              if (active)
              {
                final double percent = fibonacci.cells.get(idx).doubleValue();
                final double delta = height * percent / 100.0;
                final float levelY = (float)(extension ? baseY - delta : baseY + delta);
                canvas.drawLine(startX + offsetX, levelY, endX + offsetX, levelY, paint);

                if (!Double.isNaN(crosshairX))
                {
                  builder.delete(0, builder.length());
                  builder.append(" L").append(lineNr).append(extension ? fiboExtensionLabel : fiboRetraceLabel)
                    .append(percent).append("%)");
                  String valueText;
                  if (startX < crosshairX && endX > crosshairX)
                  {
                    valueText = AxisTicks.formatValue(toDataPointAt(0f, levelY, scaleIndex)[1]) + " ";
                  }
                  else
                  {
                    valueText = BaseApplication.resources.getString(R.string.not_available) + " ";
                  }
                  legendRows.add(new String[] {builder.toString(), valueText});
                }

                String label = null;
                if (fibonacci.showPercents && fibonacci.showValues)
                {
                  label = "L" + lineNr + ": " + AxisTicks.formatValue(toDataPointAt(0f, levelY, scaleIndex)[1])
                    + " (" + percent + "%)";
                }
                else if (fibonacci.showValues)
                {
                  label = "L" + lineNr + ": " + AxisTicks.formatValue(toDataPointAt(0f, levelY, scaleIndex)[1]);
                }
                else if (fibonacci.showPercents)
                {
                  label = "L" + lineNr + ": " + percent + "%";
                }
                if (label != null)
                {
                  // The label sits at the start when expanded left, otherwise at the end, matching
                  // the alignment chosen above.
                  canvas.drawText(label, fibonacci.expandFiboLeft ? startX : endX, levelY - 4, tPaint);
                }
              }
            }
          }
          break;
        }
        case 9: // arcs
        {
          paint.setStyle(Paint.Style.STROKE);
          paint.setColor(fibonacci.cellsColor);
          tPaint.setTextAlign(Paint.Align.CENTER);
          // Base radius is the screen distance between the endpoints; each active level draws an
          // arc centred on the end point with radius base * percent / 100, so 50% of 100 px gives
          // 50.
          final double radius = Math.sqrt(Math.pow(Math.abs(x0 - x1), 2.0) + Math.pow(Math.abs(dy), 2.0));
          // Without expansion each level is a half arc; expanding either side draws a full circle.
          final int sweep = !fibonacci.expandFiboLeft && !fibonacci.expandFiboRight ? 180 : 360;
          final float labelHeight = renderer.getChartTitleTextSize();
          int idx = -1;
          for (Boolean active : fibonacci.cellsActive)
          {
            idx++;
            if (active)
            {
              final double percent = fibonacci.cells.get(idx).doubleValue();
              final float arcRadius = (float)Math.abs(radius * percent / 100.0);
              final float arcBottom = y1 + arcRadius;
              final float arcTop = y1 - arcRadius;
              float textY = arcBottom + labelHeight + 4;
              final RectF oval = new RectF(x1 - arcRadius + offsetX, arcTop, x1 + arcRadius + offsetX, arcBottom);
              // Android measures arc angles clockwise from 3 o'clock, so starting at 0 draws the
              // lower half when the end point is above the start, with the label below it;
              // otherwise the upper half is drawn and the label sits at its top.
              if (y1 < y0)
              {
                canvas.drawArc(oval, 0, sweep, false, paint);
              }
              else
              {
                canvas.drawArc(oval, 180, sweep, false, paint);
                textY = arcTop;
              }

              if (fibonacci.showPercents)
              {
                canvas.drawText("L" + lineNr + ": " + percent + "%", x1, textY - 4, tPaint);
              }
            }
          }
          // Restores the style changed to STROKE for the arcs.
          paint.setStyle(Paint.Style.FILL_AND_STROKE);
          break;
        }
        // Draws vertical zone lines from the start x to the region's right edge, with the gap
        // between them growing step by step, and suppresses the base line.
        case 10: // time zones
        {
          tPaint.setTextAlign(Paint.Align.CENTER);
          paint.setColor(fibonacci.cellsColor);
          final double ppuX = renderer.ppuX;
          final float labelHeight = renderer.getChartTitleTextSize();
          // Each pass draws the current number and then moves right by step * ppuX pixels: labels
          // run 1, 2, 3, 5, 8 with gaps of 2, 3, 5, 8 units, because number takes the old step and
          // step takes number + step.
          float zoneX = x0 + offsetX;
          int step = 2;
          int number = 1;
          while (zoneX <= right)
          {
            final float lineX = zoneX + offsetX;
            canvas.drawLine(lineX, top + labelHeight, lineX, bottom - labelHeight, paint);
            canvas.drawText(String.valueOf(number), lineX + offsetX, bottom, tPaint);
            zoneX = (float)(zoneX + step * ppuX);
            final int next = number + step;
            number = step;
            step = next;
          }
          drawLine = false;
          break;
        }
        default:
          break;
      }
    }

    // Ordinary lines, and Fibonacci types that did not clear drawLine, are drawn from the region's
    // left edge to its right edge.
    if (drawLine)
    {
      paint.setColor(line.color);
      final float startX = lineStartX + offsetX;
      final float endX = lineEndX + offsetX;
      // Lines with an alert use the renderer's annotation dash effect, which is restored
      // afterwards.
      if (line.hasAlert)
      {
        final PathEffect oldPath = paint.getPathEffect();
        paint.setPathEffect(renderer.mAnnotationPath);
        canvas.drawLine(startX, (float)yAtLeft, endX, (float)yAtRight, paint);

        // deviation line
        if (line.deviationType != -1 && line.getSelected())
        {
          // A band is drawn only for a selected line with a deviationType: the copied endpoints
          // are moved by deviation * ppuY of the scale, upward for "+" and downward for "-"; any
          // other sign draws nothing.
          final double[] devStart = {start[0], start[1]};
          final double[] devEnd = {end[0], end[1]};
          final double deviation = line.deviation * renderer.ppuY[scaleIndex];
          paint.setStrokeWidth(BaseApplication.density);
          if (line.deviationSign.equals("+"))
          {
            devStart[1] -= deviation;
            devEnd[1] -= deviation;
            final double devRightY = annotations.interpolateY(devStart, devEnd, (double)right);
            canvas.drawLine(startX, (float)annotations.interpolateY(devStart, devEnd, (double)left), endX, (float)devRightY, paint);
          }
          else if (line.deviationSign.equals("-"))
          {
            devStart[1] += deviation;
            devEnd[1] += deviation;
            final double devRightY = annotations.interpolateY(devStart, devEnd, (double)right);
            canvas.drawLine(startX, (float)annotations.interpolateY(devStart, devEnd, (double)left), endX, (float)devRightY, paint);
          }
          // Width returns to the thick selected stroke after the thin band.
          paint.setStrokeWidth(BaseApplication.density * 3);
        }
        paint.setPathEffect(oldPath);
      }
      else
      {
        canvas.drawLine(startX, (float)yAtLeft, endX, (float)yAtRight, paint);
      }

      // A legend row is added only when the crosshair x lies strictly inside the drawn span; its
      // value is interpolated at that x.
      if (!Double.isNaN(crosshairX) && lineStartX < crosshairX && lineEndX > crosshairX)
      {
        builder.delete(0, builder.length());
        legendRows.add(new String[] {builder.append(" L").append(lineNr).toString(),
          AxisTicks.formatValue(toDataPoint(0f, (float)annotations.interpolateY(start, end, crosshairX))[1]) + " "});
      }

      // Horizontal lines show their price beside the left label, for example "L3 (1.2345)".
      final String startValue = line.isHorizontal() ? " (" + AxisTicks.formatValue(line.x0.mY) + ")" : "";
      // Label placement: at the left edge if the line crosses it inside the region, otherwise at
      // the right edge, otherwise where the line meets the bottom edge; the bounds checks are
      // strict.
      if (top < yAtLeft && yAtLeft < bottom)
      {
        tPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("L" + lineNr + startValue, left, (float)yAtLeft - 4, tPaint);
      }
      else if (top < yAtRight && yAtRight < bottom)
      {
        tPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("L" + lineNr, right, (float)yAtRight - 4, tPaint);
      }
      else
      {
        tPaint.setTextAlign(Paint.Align.LEFT);
        final double labelX = annotations.interpolateX(start, end, bottom);
        canvas.drawText("L" + lineNr, (float)labelX, bottom, tPaint);
      }
    }
  }

  /** used to show time label */
  private boolean findTimeScaleIndex(int timeScale)
  {
    // Maps a time scale in seconds to its position in periodSeconds (0, 1, 2, 3, 4, 5, 10, 15, 30,
    // then minute to month steps); 3600 gives index 17 and 900 gives 15. Zero is matched directly,
    // any other value needs an exact match, and a miss returns false with the index left
    // unchanged.
    if (timeScale == 0)
    {
      timeScaleIndex = 0;
      return true;
    }
    else
    {
      for (int i = 0, length = periodSeconds.length; i < length; i++)
      {
        if (timeScale == periodSeconds[i])
        {
          timeScaleIndex = i;
          return true;
        }
      }

      return false;
    }
  }

  /** returns the time label format */
  private String formatTimeLabel(int periodIdx, Time time, Time previous)
  {
    // Builds an android.text.format.Time pattern from the bar period band: under a minute
    // "%H:%M:%S", under an hour "%H:%M", under a day "%H", under 30 days "%d", otherwise "%b". A
    // second line with coarser date parts is added only when the previous tick differs in day,
    // month or year. For 15-minute bars, going from the 3rd to the 4th of the same month gives
    // "%H:%M\n%d"; periodIdx must be a valid index, which drawXTicks ensures.
    StringBuilder result = new StringBuilder();

    if (periodSeconds[periodIdx] < 60)
    {
      result.append("%H:%M:%S");

      if (previous.monthDay != time.monthDay)
      {
        if (previous.year != time.year)
        {
          result.append("\n            %b/%d/%Y");
        }
        else
        {
          result.append("\n            %b/%d");
        }
      }
    }
    else if (periodSeconds[periodIdx] < 3600)
    {
      result.append("%H:%M");

      if (previous.year != time.year)
      {
        result.append("\n           %b/%d/%Y");
      }
      else if (previous.month != time.month)
      {
        result.append("\n%b/%d");
      }
      else if (previous.monthDay != time.monthDay)
      {
        result.append("\n%d");
      }
    }
    else if (periodSeconds[periodIdx] < 24 * 3600)
    {
      result.append("%H");

      if (previous.year != time.year)
      {
        result.append("\n           %b/%d/%Y");
      }
      else if (previous.month != time.month)
      {
        result.append("\n%b/%d");
      }
      else if (previous.monthDay != time.monthDay)
      {
        result.append("\n%d");
      }
    }
    else if (periodSeconds[periodIdx] < 30 * 24 * 3600)
    {
      result.append("%d");

      if (previous.year != time.year)
      {
        result.append("\n           %b/%Y");
      }
      else if (previous.month != time.month)
      {
        result.append("\n%b");
      }
    }
    else
    {
      result.append("%b");

      if (previous.year != time.year)
      {
        result.append("/%Y");
      }
    }

    return result.toString();
  }
  
  /**
   * Newest-bar values shared between the data callbacks and drawing; volatile makes a write on one
   * thread visible to the others.
   */
  public class LastBarState
  {
    public boolean redrawRequested = true;
    public volatile Time lastBarTime = new Time();
    /**
     * NaN until addOverlay or addMarker stores a bar; needsExtraLabels compares it with lastValue,
     * and NaN never equals anything.
     */
    volatile double lastClose = Double.NaN;
    /**
     * NaN means no bar is known yet; addOverlay then always records the newest bar and does not
     * treat the update as a rewind.
     */
    volatile double lastTimestamp = Double.NaN;
    volatile double lastValue;
  }

  /**
   * Draws the cached next icon at the top right of the plot when data exists beyond the visible
   * end, with a pressed-colour cover while layout.snapped is set.
   */
  @Override
	protected void drawOverlay(Canvas canvas, Paint paint, int top, int left,
			int bottom, int right) {
		// The next icon appears only when series.getSize() - 1 exceeds renderer.getXAxisMax().
		if ((series.getSize() - 1) <= renderer.getXAxisMax()) {
			return;
		}

		// Decoded once and kept in nextIcon for later frames.
		Bitmap bmp = nextIcon;
		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(BaseApplication.resources,
					android.R.drawable.ic_media_next);

			nextIcon = bmp;
		}

		int height = bmp.getHeight();
		// Right-aligned to the plot edge and top-aligned.
		float margin = right - bmp.getWidth();

		canvas.drawBitmap(bmp, margin, top, paint);

		if (layout.snapped) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(renderer.pressedColor);

			canvas.drawRect(margin, top, right, top + height, paint);
		}
	}

  /**
   * Draws dashed crosshair lines through the data point, clipped to the panel, then a value box
   * beside the y axis and a date box under the plot; returns the point's screen coordinates for
   * drawCrosshair.
   */
  @Override
  protected double[] drawPointLabel(Canvas canvas, Paint mPaint, TextPaint textPaint, int scaleIndex, int x, int regionX,
		int regionY, int bottom, float offsetY, Point pt) {
	  
	  mPaint.setStrokeWidth(0);
	  textPaint.setStrokeWidth(0);
	  textPaint.setTextAlign(Paint.Align.LEFT);
	  
	  String value;

	  // The point's x is a series index, used both for its time and for the screen position.
	  int seriesIdx = (int) pt.mX;
	  double yVal = pt.mY;
	  
	  float circleSize = renderer.getLabelsTextSize() / 2;
	  float offSet1 = renderer.getLabelsTextSize() / 3;
	  
	  Paint.Align align = renderer.getYAxisAlign(scaleIndex);
	  // Label offset for the axis side; it shifts the value text and sizes the right-hand box.
	  int halfCircleSize = getLabelOffset(align);

	  value = AxisTicks.formatValue(yVal);
      Time t = new Time();
	  t.set((long) series.getX(seriesIdx));
	  
      String dtTime = t.format("%b/%d/%y %H:%M:%S");
      // The date text width centres the date box on the point: with px 400 and width 120 the box
      // spans 340 to 460.
      int l = (int) textPaint.measureText(dtTime);

      int yAxisWidth = renderer.getMargins()[3];
	  
      double[] pts = new double[] { seriesIdx, yVal };
      pts = toScreenPoint(pts, scaleIndex);

      // The x shift keeps the marker aligned with the scrolled content.
      float px = (float) pts[0] + offsetY;
      float py = (float) pts[1];

      int textColor = Color.parseColor("#DD232323");
      
      // clip to panel boundaries
      final Rect clipBounds = canvas.getClipBounds();
      final Region oldRegion = new Region(clipBounds);
      
      // Clip from x to regionX down to bottom while keeping the current top, so the dashed lines
      // stay inside the panel.
      Rect r = new Rect(clipBounds);
      r.left = x;
      r.right = regionX;
      r.bottom = bottom;
      
      // REPLACE overrides the canvas clip; the saved bounds are put back after the lines.
      canvas.clipRect(r, Region.Op.REPLACE);
      
      // draw value lines
  	  mPaint.setStyle(Paint.Style.STROKE);
  
  	  PathEffect oldPath = mPaint.getPathEffect();
  	  mPaint.setColor(AppNavigator.getQuoteCache().endColor());
  	  mPaint.setPathEffect(renderer.getDashEffect());
  	  
  	  canvas.drawLine(x, py, regionX + offsetY, py, mPaint);
  	  canvas.drawCircle(px, py, (int)renderer.touchArea / 2, mPaint);

      // The vertical line runs from just below the plot bottom up to regionY.
      canvas.drawLine(px, bottom + circleSize, px, regionY, mPaint);
      
      // restore clip bounds
      canvas.clipRect(clipBounds, Region.Op.REPLACE);
      mPaint.setPathEffect(oldPath);
  			
  	  mPaint.setColor(textColor);
  	  mPaint.setStyle(Paint.Style.FILL);
	  
      // draw left label box
      if (align == Paint.Align.LEFT)
      {
    	  // With left-aligned y labels the box fills the margin left of x (yAxisWidth wide);
    	  // otherwise it sits right of regionX.
    	  canvas.drawRect(x - yAxisWidth, py + circleSize, x, py - circleSize, mPaint);
      }
      else
      // draw right label box
      {
    	  canvas.drawRect(regionX + 1, py + circleSize, regionX + halfCircleSize * 2 + yAxisWidth, py - circleSize, mPaint); 
      }
 
      // draw bottom label box
      canvas.drawRect(px - l / 2, bottom + circleSize, px + l / 2, bottom + offSet1 * 3 + circleSize, mPaint);
      
      // draw labels
      mPaint.setColor(Color.WHITE);
      if (align == Paint.Align.LEFT)
    	  canvas.drawText(value, x + halfCircleSize * 2, py + offSet1, mPaint);
      else
          canvas.drawText(value, regionX + halfCircleSize * 2, py + offSet1, mPaint);

      // Date baseline lies four thirds of the label text size below bottom, inside the bottom box.
      canvas.drawText(dtTime, px - l / 2, bottom + offSet1 * 4, mPaint);
	  
	  return pts;
  }

  /**
   * Builds the crosshair info box: candle rows, a volume row, study rows and annotation rows from
   * legendRows, in two measured columns. The box is placed at the panel's left unless that would
   * cover the crosshair point. It always returns true.
   */
  @Override
  protected boolean drawCrosshair(Canvas canvas, Paint mPaint, TextPaint textPaint, int scaleIndex, int x, int regionX,
		int regionY, int bottom, float offsetY) {
	textPaint.setColor(Color.WHITE);
	textPaint.setTextSize(renderer.getAxisTitleTextSize());
	
	float circleSize = renderer.getAxisTitleTextSize() / 2;
	
    // read candle data
    int seriesIdx = (int)renderer.crosshair.mX;
    
    // Values stay NaN when the crosshair index is outside the series.
    double open = Double.NaN, high = Double.NaN, low = Double.NaN, close = Double.NaN, vol = Double.NaN;
    if (seriesIdx >= 0 && seriesIdx < series.getSize())
    {
    	// Arrays are fetched by numeric id and read here as open, high, close, low and volume.
    	open = series.getDataArray(102)[seriesIdx];
    	high = series.getDataArray(103)[seriesIdx];
    	close = series.getDataArray(101)[seriesIdx];
    	low = series.getDataArray(104)[seriesIdx];
    	vol = series.getDataArray(105)[seriesIdx];
    }

    // Types 101 to 104 snap the crosshair's y to that bar value on scale 0; any other type keeps
    // the current y and scale.
    switch (renderer.crosshair.type)
    {
      case 101:
        renderer.crosshair.mY = close;
        scaleIndex = 0;
        break;
      case 102:
        renderer.crosshair.mY = open;
        scaleIndex = 0;
        break;
      case 103:
        renderer.crosshair.mY = high;
        scaleIndex = 0;
        break;
      case 104:
        renderer.crosshair.mY = low;
        scaleIndex = 0;
        break;
    }
      
    // render dates and draw vertical line
    double curY = renderer.crosshair.mY;

    // Drawn first, so the box is painted over the dashed lines and the returned screen point can
    // decide the box position.
    double[] pt = drawPointLabel(canvas, mPaint, textPaint, scaleIndex,
      x, regionX, regionY, bottom, offsetY, new Point(seriesIdx, curY));

    // draw candle data, viewport, study data
    float px = (float) pt[0];
    float py = (float) pt[1];

    // Fill colour of the info box.
    int textColor = Color.parseColor("#DD131313");

    final ArrayList<String[]> values = new ArrayList<String[]>();
    final ArrayList<Float> lengths1 = new ArrayList<Float>();
    final ArrayList<Float> lengths2 = new ArrayList<Float>();

    final String[] columns = new String[2];

    int rowsNr = 0;
    float width = 0;
    float width2 = 0, c_width1 = 0, c_width2 = 0;
    // Tracks the widest value text; its separators adjust the value column width below.
    String  max = lowLabel;
    
    // The shared formatter shows at least five decimals while the box is built and goes back to
    // zero at the end, which every other formatValue caller relies on.
    AxisTicks.formatter.setMinimumFractionDigits(5);
    // layout candle info
    columns[0] = openLabel;
    c_width1 = textPaint.measureText(columns[0]);
    lengths1.add(c_width1);
    // width is the label column and width2 the value column; both feed the box width.
    width = Math.max(0, c_width1);
    
    String fmtVal = AxisTicks.formatValue(open);
    columns[1] = (fmtVal == null ? "" : fmtVal + " ");
    
    float cLen = textPaint.measureText(columns[1]);
    lengths2.add(cLen);
    values.add(new String[] {columns[0], columns[1]});
    
    width2 = Math.max(0, cLen);
    ++rowsNr;
    
    columns[0] = highLabel;
    c_width1 = textPaint.measureText(columns[0]);
    lengths1.add(c_width1);

    fmtVal = AxisTicks.formatValue(high);
    columns[1] = (fmtVal == null ? "" : fmtVal + " ");
    
    c_width2 = textPaint.measureText(columns[1]);
    lengths2.add(c_width2);
    values.add(new String[] { columns[0], columns[1] });
    
    ++rowsNr;

    columns[0] = closeLabel;
    c_width1 = textPaint.measureText(columns[0]);
    lengths1.add(c_width1);

    fmtVal = AxisTicks.formatValue(close);
    columns[1] = (fmtVal == null ? "" : fmtVal + " ");
    
    c_width2 = textPaint.measureText(columns[1]);
    lengths2.add(c_width2);
    values.add(new String[] { columns[0], columns[1] });
    
    ++rowsNr;

    columns[0] = lowLabel;
    c_width1 = textPaint.measureText(columns[0]);
    lengths1.add(c_width1);

    fmtVal = AxisTicks.formatValue(low);
    columns[1] = (fmtVal == null ? "" : fmtVal + " ");

    c_width2 = textPaint.measureText(columns[1]);
    lengths2.add(c_width2);
    values.add(new String[] { columns[0], columns[1] });
    
    ++rowsNr;

    // The volume row appears only while the volume chart is shown.
    if (isVolumeShown())
    {
      columns[0] = volumeLabel;
      max = columns[0];
      c_width1 = textPaint.measureText(columns[0]);
      lengths1.add(c_width1);
      fmtVal = AxisTicks.formatValue(vol);
      columns[1] = fmtVal == null ? "" : fmtVal + " ";

      cLen = textPaint.measureText(columns[1]);
      lengths2.add(cLen);
      values.add(new String[] { columns[0], columns[1] });

      if (width2 <= cLen)
      {
        width2 = cLen;
        max = columns[1];
      }
      
      ++rowsNr;
    }

    // layout study info    
    for (final AbstractStudy study : studyManager.studies)
    {
      // Studies without a series add no rows.
      if (study.hasNoSeries())
      {
        continue;
      }
      
      // Labels come as a flat array of name and value pairs; pairs with a null name are skipped,
      // and a null value is measured as zero width and later drawn without a colon.
      final String[] data = study.getValueLabels(seriesIdx);
      for (int i = 0; i < data.length; i += 2)
      {
        columns[0] = data[i];
        columns[1] = data[i + 1];
        if (columns[0] != null)
        {
          // col 1 - name, col 2 - value
          values.add(new String[] {columns[0], columns[1] });

          // calculate maximum length
          c_width1 = textPaint.measureText(columns[0]);
          lengths1.add(c_width1);
          width = Math.max(width, c_width1);

          // calculate value length
          
          // sometimes value is not available, just show empty string
          c_width2 = columns[1] == null ? 0 : textPaint.measureText(columns[1]);
          lengths2.add(c_width2);
          if (width2 <= c_width2)
          {
        	width2 = c_width2;
            max = columns[1];
          }
          
          ++rowsNr;
        }
      }
    }
    
    // layout custom data
    for (String[] str : legendRows)
    {
      // Rows added by drawLine for lines under the crosshair come last.
      c_width1 = textPaint.measureText(str[0]);
      lengths1.add(c_width1);
      width = Math.max(width, c_width1);

      c_width2 = textPaint.measureText(str[1]);
      lengths2.add(c_width2);
      if (width2 <= c_width2)
      {
    	width2 = c_width2;
        max = str[1];
      }
      
      values.add(str);
      ++rowsNr;
    }
    // Restores the zero-decimal default on the shared formatter.
    AxisTicks.formatter.setMinimumFractionDigits(0);

    final Rect r = new Rect();
    r.bottom = bottom;
    // Each row takes 2 * circleSize plus a third of circleSize in total; with 6 rows, circleSize 7
    // and bottom 500, top is (int)(500 - 86.33) = 413.
    r.top = (int)(bottom - rowsNr * 2 * circleSize - circleSize / 3);

    // The widest value's ";" and "-" pieces are counted; extra ";" pieces each add one dash width
    // and an equal count adds one dash width, so "1;2;3" (3 against 1) adds two.
    String[] split = TextUtils.split(max, ";");
    String[] split2 = TextUtils.split(max, "-");
        
    float semicolons = split.length;
    float minuses = split2.length;

    if (semicolons > minuses)
    {
      width2 += (semicolons - minuses) * textPaint.measureText("-");
    }
    else if (semicolons == minuses)
    {
      width2 += textPaint.measureText("-");
    }
    
    // Box width is label column + delimiter + value column.
    float delimLen = textPaint.measureText("  :  ");
    float boxWidth = width2 + width + delimLen;
    
    r.left = x;
    r.right = x + (int)boxWidth;
    
    // When the crosshair point falls within the left-placed box (below its top and left of its
    // right edge) the box moves to the right edge.
    if (py > r.top && px < x + boxWidth)
    {
      // right
      r.left = regionX - (int)boxWidth;
      r.right = regionX;
    }
    
    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setColor(textColor);
    
    canvas.drawRect(r, mPaint);

    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setColor(DefaultRenderer.TEXT_COLOR);
    // Rows are drawn top down, 2 * circleSize apart; values are right-aligned by their lengths2
    // entry, which shares its index with values because both are appended in the same order.
    float labelY = r.top + circleSize;
    
    // draw labels with values
    int idx = 0;
    for (String[] str : values)
    {
      float labelBound = labelY + circleSize;
      canvas.drawText(str[0], r.left, labelBound, textPaint);
      
      // Rows with no value get no colon.
      if (str[1] != null)
      {
        canvas.drawText("  :  ", r.left + width, labelBound, textPaint);     
        canvas.drawText(str[1], r.right - lengths2.get(idx), labelBound, textPaint);
      }

      ++idx;
      labelY = labelBound + circleSize;
    }
    return true;
  }
 
  /**
   * Extra labels are needed once after a redraw request (the flag is cleared here), when
   * range.maxVisible differs from range.lastIndex, or while the newest value differs from the
   * recorded close.
   */
  @Override
  protected boolean needsExtraLabels()
  {
    if (lastState.redrawRequested)
    {
      lastState.redrawRequested = false;
      return true;
    }

    // the range has changed
    if (range.maxVisible != range.lastIndex)
    {
      return true;
    }
    
    // the last value differs from the last close
    return lastState.lastValue != lastState.lastClose; 
  }

  /**
   * Builds the status title: an optional display name, the interval and period names, and
   * optionally the newest value and bar time, then study values on their scales, plus a volume
   * title.
   */
  @Override
  protected void drawExtras(int seriesIdx)
  {
    int length = series.getSize();

    if (length <= 0)
    {
      return;
    }
    
    // An index past the end is clamped to the last bar: length 50 with index 70 gives 49.
    if (seriesIdx >= length)
    {
      seriesIdx = length - 1;
    }
    
    final double[] data = series.getDataArray(104);
  
    // Nothing is drawn when the array is missing or shorter than the series.
    if (data == null || length - 1 >= data.length)
    {
      return;
    }
    
    length--;
    
    // The value comes from the last element of array 104, not from the index passed in.
    final double value = data[length];
  
    // Stored for needsExtraLabels to compare with the recorded close.
    lastState.lastValue = value;
    StringBuilder buf = new StringBuilder();

    String suffix = null;
    // Without a touch handler the main text holds study values only, with no name, suffix or
    // newline.
    if (touchHandler != null)
    {
      if (touchHandler.showDetails || renderer.isShowDetails())
      {
        buf.append(getDataInfo().getDisplayName());
        buf.append(" ");
      }
      
      if (touchHandler.toolBar != null)
      {
        String bc = touchHandler.toolBar.intervalNameMap.get(series.timeScale, "");

        // A null timeframeIndex falls back to the first period name.
        if (timeframeIndex != null)
        {
          suffix = bc + " - " + periodNames[timeframeIndex.intValue()];
        }
        else
        {
          suffix = bc + " - " + periodNames[0];
        }
      }
      
      if (suffix != null)
      {
        buf.append(suffix);
      }
      
      if (touchHandler.showDetails || renderer.isShowDetails())
      {
        buf.append(" ");
        buf.append(AxisTicks.formatValue(value));
        buf.append(" ");
        buf.append(lastState.lastBarTime.format("%b/%d/%y %H:%M:%S"));
      }

      buf.append("\n");
    }
    
    // Study values use at least five decimals while formatted; the setting is reset after the
    // loop.
    AxisTicks.formatter.setMinimumFractionDigits(5);
    final boolean isCrosshairEnabled = renderer.crosshair.isEnabled;

    // update study status bar
    for (final AbstractStudy study : studyManager.studies)
    {
      if (study.hasNoSeries())
      {
        continue;
      }
          
      // Studies with their own scale (selectedIndex != 0) write to that scale's legend and are
      // blanked while the crosshair is on. Others join the main text only when it is off.
      if (study.selectedIndex != 0)
      {
        if (isCrosshairEnabled)
        {
          renderer.setYTitle("", study.selectedIndex);
        }
        else
        {
          renderer.setYTitle(study.formatValues(seriesIdx), study.selectedIndex);
        }
      }
      else if (!isCrosshairEnabled)
      {
        buf.append(study.formatValues(seriesIdx));
      }
      
    }
	
    // Restores the formatter default before the title is set.
    AxisTicks.formatter.setMinimumFractionDigits(0);
	  	 
    // update legend list with main values
    renderer.setYTitle(buf.toString());

    // The volume title goes to the volume scale only when the volume array covers the index.
    if (isVolumeShown())
    {
      double[] volumes = series.volumeSerie.mXY.data[0];
	  if (volumes != null && volumes.length > seriesIdx)
	  {
		renderer.setYTitle(series.volumeSerie.getTitle() + "=" + AxisTicks.formatValue(volumes[seriesIdx]), series.volumeSerie.getScaleNumber());
	  }
    }
  }

  /**
   * Shows static volume chart bar.
   */
  public void showVolume()
  {
    // Builds a separate bar chart over the series' volume data, with labels left and axis right on
    // that scale, and adds it to this combined chart.
    final XYSeries volSeries = series.volumeSerie;

    XYMultipleSeriesDataset data = new XYMultipleSeriesDataset();

    XYMultipleSeriesRenderer hist = new XYMultipleSeriesRenderer();
    
    hist.setYLabelsAlign(Paint.Align.LEFT, volSeries.getScaleNumber());
    hist.setYAxisAlign(Paint.Align.RIGHT, volSeries.getScaleNumber());

    XYSeriesRenderer volRenderer = new XYSeriesRenderer();
    volRenderer.setColor(AppNavigator.getQuoteCache().endColor());
    volRenderer.setViewableColumns(new int[] {0}); 
    volRenderer.mYPointsLabeled = 0;
    hist.addSeriesRenderer(volRenderer);
    
    data.addSeries(volSeries);

    BarChart volChart = new BarChart(data, hist, BarChart.Type.DEFAULT);
    volChart.renderer.setChartTitle(volSeries.getTitle());
    // This tag is how hideVolume finds the chart again via removeCharts(-23).
    volChart.selectedIndex = -23;

    addChart(volChart);
    volumeShown = true;
  }
  
  /**
   * Removes the chart tagged -23 by showVolume and clears the flag read by drawCrosshair,
   * drawExtras and toBundle.
   */
  public void hideVolume()
  {
    removeCharts(-23);
    volumeShown = false;
  }
  
  public boolean isVolumeShown()
  {
    return volumeShown;
  }
  
  /**
   * Returns a new renderer set up by configureRenderer.
   */
  public static XYSeriesRenderer createRenderer(String type, int timeScale)
  {
    XYSeriesRenderer renderer = new XYSeriesRenderer();
    configureRenderer(renderer, type, timeScale);

    return renderer;
  }
  
  /**
   * Types other than "Line_" and "LineDot" show columns 0 to 3; those two show only column 3;
   * mYPointsLabeled is 3 in both cases.
   */
  public static void configureRenderer(XYSeriesRenderer renderer, String type, int timeScale)
  {
  	if (!("Line_".equals(type)) && !("LineDot".equals(type)))
    {
      renderer.setViewableColumns(new int[] {0, 1, 2, 3});
      renderer.mYPointsLabeled = 3;
	}
    else
	{
	  renderer.setViewableColumns(new int[] {3}); 
	  renderer.mYPointsLabeled = 3;
	}
    
  	// Checked last so it overrides the type: a zero time scale shows only column 0.
  	if (timeScale == 0)
	{
	  renderer.setViewableColumns(new int[] {0});
	  renderer.mYPointsLabeled = 0;
	}
  }

  /**
   * Builds a chart from the request and a saved or supplied bundle: it fixes the interval and
   * point count, sets up the renderer, requests the series, sets pan, zoom and visible ranges,
   * then restores studies, volume, lines and panel weights.
   */
  public static MainChart createChart(QuoteView request, SerializableChartBundle bundle)
  {
    final QuoteSymbol dataInfo = request.getQuote();

    HistoricalSeriesCache cache = InstanceHolder.getInstance();

    int timeScale = request.getInterval();
    String exchange = dataInfo.getExchange();
    String exchange2 = dataInfo.getSymbol();
    
    // A passed bundle wins; otherwise ChartSettings supplies the stored one for this request.
    SerializableChartBundle bundle2 = bundle != null ? bundle : ChartSettings.getInstance().getChart(request);

    // An unset interval (-1) is taken from the bundle and written back to the request so later
    // requests use it too.
    if (timeScale == -1)
    {
      timeScale = bundle2.timeScale;
      request.setInterval(bundle2.timeScale);
    }

    // check settings. if chart values come to broken state, fix them here
    if (bundle2.points <= 0)
    {
      // Point counts are forced into 1..1000: 0 becomes 200 and 5000 becomes 1000.
      bundle2.points = 200;
    }
	
    if (bundle2.points > 1000)
    {
      bundle2.points = 1000;
    }
    
    // "BarForest" and "DotChart" are drawn as "Line_".
    String chartType = ChartTypes.getChartTypeAt(bundle2.type);
    if ("BarForest".equals(chartType) || "DotChart".equals(chartType))
    {
      chartType = "Line_";
    }

    String[] chartTypes = new String[] { chartType };

    // if historical.timeScale == 0, then only line renderer is enabled
    if (timeScale == 0)
    {
      // A zero time scale allows only the line type.
      chartTypes = new String[] {"Line_"};
    }

    XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(chartTypes.length);
    renderer.touchArea = (double) (24 * BaseApplication.density);
    renderer.setAxisTitleTextSize(11 * BaseApplication.scaledDensity);
    renderer.setChartTitleTextSize(10 * BaseApplication.scaledDensity);
    renderer.setLabelsTextSize(11 * BaseApplication.scaledDensity);
    renderer.setTextColor(AppNavigator.getQuoteCache().endColor());
    renderer.labelsColor = AppNavigator.getQuoteCache().padding();
    renderer.setYLabelsAngle(0.0f);
    renderer.setXLabels(0);
    renderer.setShowDetails(false);
    renderer.setPointSize(5 * BaseApplication.density);
    renderer.setBarSpacing((double) (0.1f * BaseApplication.density));
    renderer.setShowGrid(true);
    // The bottom margin holds the time labels; the left margin (index 3) is the width other
    // methods use for the y axis.
    renderer.setMargins(new int[] { 0, 0, (int)(32 * BaseApplication.density), (int)(52 * BaseApplication.density) });

    renderer.setPanEnabled(true, false);

    renderer.setFitYToVisible(true);
    renderer.setShowAxes(false);
    renderer.setInScroll(false);
    renderer.setXAxisMin(0.0);

    renderer.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
    
    renderer.setAxesColor(AppNavigator.getQuoteCache().endColor());
    renderer.setApplyBackgroundColor(true);
    renderer.setGridColor(AppNavigator.getQuoteCache().startColor());
    renderer.setMarginsColor(AppNavigator.getQuoteCache().startColor());
    renderer.setYLabelsAlign(Paint.Align.LEFT, 0);
    renderer.setYAxisAlign(Paint.Align.RIGHT, 0);

    renderer.setXLabelSpacing(60 * BaseApplication.density);
    renderer.setYLabelSpacing(30 * BaseApplication.density);

    int wantedPointCount = bundle2.points;
    
    XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
    
    // The chart is created before the series request because it is passed to the cache with that
    // request.
    MainChart chart = new MainChart(request, dataSet, renderer, chartTypes);    
    
    chart.wantedPointCount = wantedPointCount;
    chart.timeframeIndex = bundle2.timeframeIdx;
    
    // The requested series goes to both the field and the dataset so they stay the same object.
    HistoricalChartSeries series = cache.requestSeries(exchange2, exchange, timeScale, chart);
    chart.series = series;
    dataSet.addSeries(series);

    XYSeriesRenderer subRenderer = createRenderer(chartType, timeScale);
    subRenderer.maxBarWidth = 5 * BaseApplication.density;
    subRenderer.setColor(AppNavigator.getQuoteCache().endColor());
    renderer.addSeriesRenderer(subRenderer);

    int seriesSize = series.getSize();
    
    // With 1000 or more points the pan and zoom limits are the series bounds; otherwise they span
    // 1000 points ending at the series size (or the wanted count when empty), so a size of 300
    // gives -700 to 300.
    if (seriesSize >= 1000)
    {
      renderer.setPanLimits(new double[] { 0, seriesSize - 1,  0, 0 });
      renderer.setZoomLimits(new double[] { 0, seriesSize - 1, 0, 0 });
    }
    else
    {
      wantedPointCount = seriesSize > 0 ? seriesSize : wantedPointCount;
      renderer.setPanLimits(new double[] { wantedPointCount - 1000,  wantedPointCount, 0, 0 });
      renderer.setZoomLimits(new double[] { wantedPointCount - 1000, wantedPointCount, 0, 0 });
    }
    
    // set initial points
    if (seriesSize > bundle2.points)
    {
      // Shows the last bundle2.points bars: a size of 500 with 200 points gives 300 to 500;
      // smaller series show everything.
      renderer.setRange(new double[] { seriesSize - bundle2.points, seriesSize, 0, 0 });
    }
    else
    {
      renderer.setRange(new double[] { 0, seriesSize, 0, 0 });
    }
    
    // add studies
    for (SerializableStudyBundle studyBundle : bundle2.studies)
    {
      // Studies are rebuilt in bundle order.
      AbstractStudy study = AbstractStudy.createStudy(studyBundle);
      chart.studyManager.addStudy(study);
    }

    if (bundle2.showVolume)  
    {
      chart.showVolume();
    }
    
    // restore chart settings
    ((LineChartTool)chart.annotations).setLines(bundle2.lines);
    // Restores the saved panel proportions.
    chart.layout.setWeights(bundle2.scaleProportions);
    
	// The padding is computed only when series.isSynchronized() already holds; addOverlay recomputes
	// it otherwise.
	if (chart.series.isSynchronized())
	{
      chart.updateRightPadding();
	}
    return chart;
  }
  
  /**
   * Called with a requested x range; a start below zero asks for 200 more points and shifts the
   * range to start at zero with the same width.
   */
  public double[] clampRange(double min, double max)
  {
    // Any timeframe other than the last resets to the first.
    if (timeframeIndex.intValue() != periodNames.length - 1)
    {
      timeframeIndex = 0;
    }
    
    if (min < 0) // reset range to bounds and refresh series
    {
      wantedPointCount += 200;
      HistoricalSeriesCache c = InstanceHolder.getInstance();
      if (c != null)
      {
        c.refreshSeries(this.series.reqId);
      }

      // The width is kept: (-30, 170) becomes (0, 200).
      double diff = max - min;
      return new double[] { 0, diff };
    }

    return new double[] { min, max };
  }
  
  @Override
  public int getSeriesRequestId()
  {
    // request id
    return this.series.reqId;
  }

  /**
   * Takes one live bar: it updates studies, may extend limits and scroll by one, records the bar
   * in lastState and wakes the draw thread.
   */
  @Override
  public void addMarker(Bar bar)
  {
    // A null bar only triggers a redraw.
    if (bar == null)
    {
      if (touchHandler != null)
      {
        touchHandler.notifyDrawThread();
      }
      return;
    }
    
    // Index of the last bar before this update, used for study thresholds and the scroll check.
    int oldLast = series.getSize() - 1;
    
    int xmin = (int)renderer.getXAxisMin();
    int xmax = (int)renderer.getXAxisMax();

    for (final AbstractStudy study : studyManager.studies)
    {
      if (study.hasNoSeries())
      {
        continue;
      }
      
      // A study is recomputed only once oldLast has reached its study.getMaxParam() threshold.
      if (oldLast >= study.getMaxParam())
      {
        study.setupSeries(series);
      }
    }
    
    // Pan and zoom limits grow by one on the right; when the viewport ended at the last bar
    // (oldLast + panLimitsOffset == xmax + 1, e.g. 99 + 0 == 98 + 1) it scrolls right by one to
    // follow.
    if (bar.isBullish())
    {
      double[] lastRange = renderer.getPanLimits();
      lastRange[1] += 1; 
      renderer.setPanLimits(lastRange);
      
      double[] lastVisibleRange = renderer.getZoomLimits();
      lastVisibleRange[1] += 1;
      renderer.setZoomLimits(lastVisibleRange);

      // check if need to move viewport
	  if (oldLast + renderer.panLimitsOffset == xmax + 1)
	  {
		renderer.setXAxisMax((double) (xmax + 1));
        renderer.setXAxisMin((double) (xmin + 1));
	  }	  
    }
    
    // Bar fields stored here are the ones later compared in needsExtraLabels and addOverlay; the
    // time values are multiplied by 1000.
    lastState.lastClose = bar.getAverage();
    lastState.lastBarTime.set(bar.getVolume() * 1000L);
    lastState.lastTimestamp = bar.getClose() * 1000.0;
    
    if (touchHandler != null)
    {
      touchHandler.notifyDrawThread();
    }
  }
  
  /**
   * Handles a series update: it detects a new first candle or a server rewind, records the newest
   * bar, applies a pending start time, shifts the viewport, updates padding, recomputes studies
   * and asks for a redraw.
   */
  @Override
  public void addOverlay(SeriesSource series2)
  {
    boolean newCandle = false, rewind = false;
    // Count is taken before processing and later sets the study threshold.
    int count = series.getSize();

    if (count > 0)
    {
      // check series validity
      final double[] newT = series2.getSeriesValues(100);
      // The new timestamps are multiplied by 1000 before being compared with the known ones.
      final double[] lastClose = series.getDataArray(104);
      final double[] knownT = series.getDataArray(100);
      final double lastTime = lastState.lastTimestamp;
      
      // A new candle is a single incoming timestamp equal to the first known bar time.
      newCandle = newT.length == 1 && newT[0] * 1000 == knownT[0];
      // A negative search result means the last recorded bar is no longer in the series, which is
      // treated as a rewind.
      int index = ArrayUtils.binarySearch(knownT, 0, count, lastTime);
      
      // the last known bar is no longer in the series
      rewind = index < 0;
      // Only a rewind with a known previous bar resets and disables the annotations and marks the
      // alert builder stale.
      if (rewind && !Double.isNaN(lastTime)) // disable annotation on server rewind
      {
        annotations.reset();
        annotations.setEnabled(false);
        scrollState.setUpdated(false);
      }
    
      // record last value
      if (Double.isNaN(lastTime) || series2.getStart() * 1000L >= lastTime)
      {
        // Recorded when nothing was known yet or the update does not start before the known bar.
        lastState.lastBarTime.set(series2.getStart() * 1000L);
        lastState.lastClose = lastClose[count - 1];
        lastState.lastTimestamp = knownT[count - 1];
      }
    }
    
    // A pending start time sets the viewport start from the series index of that time and the end
    // to the series size, then is cleared.
    if (pendingStartTime != null)
    {
      int xMin = series.findIndex(pendingStartTime.longValue());
      if (xMin < 0)
      {
        renderer.setXAxisMin((double) -xMin);
      }
      else
      {
        renderer.setXAxisMin((double) xMin);
      }
      
      renderer.setXAxisMax((double) series.getSize());
      pendingStartTime = null;
    }
    
    // check if we need to scroll viewport
    shiftViewport(newCandle, rewind);
    // Runs after the viewport shift so wantedPointCount reflects the new series size.
    updateRightPadding();
    
    // update studies
    for (final AbstractStudy study : studyManager.studies)
    {
      if (study.hasNoSeries())
      {
        continue;
      }
      
      // Cleared studies are rebuilt only when the count reaches their maximum parameter; shorter
      // series leave them empty.
      study.clearData();
      if (count >= study.getMaxParam())
      {
        study.setupSeries(series);
      }
    }

    if (touchHandler != null)
    {
      touchHandler.requestRedraw(true);
    }
  }

  /** update the right padding */
  private void updateRightPadding()
  {
  	// Skipped while annotations are enabled; otherwise alert lines are built from a copy of the
  	// primary alerts, falling back to clampLines when none are built, and any positive count
  	// raises wantedPointCount to at least size + count (300 points and 5 lines give 305).
  	if (annotations.getEnabled())
    {
      return;
    }
    
    int buildLines = scrollState.buildLines(new ArrayList<>(AppContext.getInstance().getDataSource().getPrimaryAlerts()));
    if (buildLines == 0)
    {
      buildLines = ((LineChartTool)annotations).clampLines();
    }

    if (buildLines > 0)
    {
      wantedPointCount = Math.max(series.getSize() + buildLines, wantedPointCount);
    }
  }
  
  /** shift the viewport according to the recent changes
   * @return number of points viewport was shift */
  private int shiftViewport(boolean newCandle, boolean rewound)
  {
    // Moves the viewport, crosshair and lines right by the number of points added since the last
    // pan limit, handles a new candle or a rewind, then sets the upper pan and zoom limits to the
    // series size; returns that number.
    double[] lastRange = renderer.getPanLimits();
    double[] lastVisibleRange = renderer.getZoomLimits();
    
    double xmin = renderer.getXAxisMin(0);
    double xmax = renderer.getXAxisMax(0);
    
    int seriesSize = series.getSize();
    // Points added since the last call: a size of 310 against a limit of 300 gives 10.
    int more = (int)(seriesSize - lastRange[1]);
	if (more > 0)
	{
      // Lower limits move with the added points but never above 0.
      lastRange[0] = Math.min(0, lastRange[0] + more);
      lastVisibleRange[0] = Math.min(0, lastVisibleRange[0] + more);

      xmin += more;
      xmax += more;
      
      CrosshairPoint crosshair = renderer.crosshair;
      // The crosshair and lines move with the data so they stay on the same bars.
      crosshair.mX += more;

	  // move lines
	  ((LineChartTool)annotations).shiftLines(more);
      
	  // shift
	  if (xmin < 0)
	  {
		// move to the left to 0 as possible
        double hangs = Math.min(0, xmin);
        // A negative start is moved to 0 while the width is kept: -3..97 becomes 0..100.
        xmin -= hangs;
        xmax -= hangs;
	  }
      
      renderer.setXAxisMin(xmin);
      renderer.setXAxisMax(xmax);
	}

    // A new candle resets the view to start at 0, no wider than the previous width and no wider
    // than the pan limit.
    if (newCandle) // new candle is added
    {
      lastRange[0] = 0;
      lastVisibleRange[0] = lastRange[0];
      renderer.setXAxisMin(0.0);
      renderer.setXAxisMax(Math.min(Math.abs(xmax - xmin), lastRange[1]));
    }
    
    // After a rewind the viewport ends at the series size.
    if (rewound)
    {
      renderer.setXAxisMax((double) seriesSize);
    }
    
    // last panning limits
    lastRange[1] = seriesSize;
    // Upper limits match the series size, so the next call measures growth from here.
    lastVisibleRange[1] = seriesSize;
    
    return more;
  }

  @Override
  public int getWantedPointCount()
  {
    return wantedPointCount;
  }
  
  /**
   * Captures the current state for saving: time scale, timeframe, chart type of chart 0, visible
   * point count, studies, volume flag, lines and panel weights.
   */
  public SerializableChartBundle toBundle()
  {
    HashMap<Integer, ArrayList<Line>> lines = ((LineChartTool)annotations).getSeriesLines();
    int idx = 0;

    // A negative study count is saved as 0.
    if (studyManager.studyCount >= 0)
    {
      idx = studyManager.studyCount;
    }

    // The visible count is inclusive: minVisible 100 and maxVisible 299 give 200.
    SerializableChartBundle bundle =
      new SerializableChartBundle(series.timeScale, timeframeIndex.intValue(),
        ChartTypes.indexOfChartType(getChart(0).getChartType()), range.maxVisible - range.minVisible + 1,
        studyManager.studies, idx, isVolumeShown(), lines,
        layout.computeWeights());

    return bundle;
  }
  
  /**
   * Applied once by the next addOverlay.
   */
  public void setPendingStartTime(Long startTime)
  {
    pendingStartTime = startTime;
  }
  
  /**
   * A null value makes drawExtras use the first period name.
   */
  public void setTimeframeIndex(Integer selected)
  {
    this.timeframeIndex = selected;
  }
  
  public Integer getTimeframeIndex()
  {
    return timeframeIndex;
  }

  /** cancel pending crosshair events */
  public void cancelCrosshair()
  {
    // Ends crosshair and study interaction: clears the line selection, turns the crosshair off and
    // shows the main panel, deselects any study, then wakes the draw thread.
    annotations.clearSelection();
    
    if (renderer.crosshair.isEnabled)
    {
      // stop chart interaction
      renderer.crosshair.isEnabled = false;
      // Assumes touchHandler and its toolBar are set whenever the crosshair or a study
      // selection is active.
      touchHandler.toolBar.showMainPanel();
      // Forces needsExtraLabels to report true once so the status title is rebuilt without the
      // crosshair.
      lastState.redrawRequested = true;
    }
    
  	// check if need to stop study interaction
    AbstractStudy selection = studyManager.getSelectedStudy();
    if (selection != null)
    {
      selection.setSelected(false);
      touchHandler.toolBar.updateStudyPanel((AbstractStudy) null, false);
    }
    touchHandler.notifyDrawThread();
  }
  
  /**
   * Scrolls so the viewport ends at the pan limit plus panLimitsOffset; with extendToRight it only
   * moves right, otherwise it may move either way.
   */
  public void scrollToEnd(boolean extendToRight)
  {
    double[] range = renderer.getPanLimits();
    double panXDisplay = renderer.panLimitsOffset;
    
    double ax = renderer.getXAxisMin(0);
    double bx = renderer.getXAxisMax(0);

    // Shift needed: limit 500, offset 3 and current end 480 give 23.
    int more = (int)(range[1] + panXDisplay - bx);
    
    if (!extendToRight || more > 0)
    {
      ax += more;
      bx += more;
      
      // The start is clamped to 0 without moving the end, so the visible width can shrink.
      if (ax < 0)
      {
        ax = 0;
      }

      renderer.setXAxisMin(ax);
      renderer.setXAxisMax(bx);
      
      if (touchHandler != null)
      {
        touchHandler.requestRedraw(true);
      }
    }
  }
  
  /**
   * Sets panLimitsOffset to the largest stopIndex of the series renderers and scrolls back when
   * the visible end lies beyond the last pannable index plus that offset.
   */
  public void updatePanLimits()
  {
    int maxStop = 0;
    final SimpleSeriesRenderer[] renderers = renderer.getSeriesRenderers();
    for (int idx = 0; idx < renderers.length; idx++)
    {
      maxStop = Math.max(maxStop, renderers[idx].stopIndex);
    }
    
    // scrollToEnd and addMarker read this offset.
    renderer.panLimitsOffset = maxStop; 
    double lastPointIndex = renderer.getPanLimits()[1];

    if (range.maxVisible > lastPointIndex + maxStop)
    {
      scrollToEnd(false);
    }
  }

  /**
   * Replaces a chart through the base class; a zero time scale also reconfigures the main series
   * renderer for the new type.
   */
  @Override
  public synchronized XYChart replaceChart(String chartType, int timeScale)
  {
    XYChart result = super.replaceChart(chartType, timeScale);

    if (timeScale == 0)
    {
      // main series
      XYSeriesRenderer subRenderer = (XYSeriesRenderer)renderer.getSeriesRendererAt(0);
      // The series' own time scale is passed here, not the argument, so a zero-scale series keeps
      // showing only column 0.
      configureRenderer(subRenderer, chartType, series.timeScale);
    }

    return result;
  }
  
  /**
   * Gives callers the alert-line builder that updateRightPadding and addOverlay also use.
   */
  public AlertLineBuilder getScrollState()
  {
    return scrollState;
  }

  /**
   * Type string reported for this chart.
   */
  @Override
  public String getChartType()
  {
    return "Main";
  }
}
