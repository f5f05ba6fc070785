/*
 * Draws a line-and-dot chart whose series 0 x values are timestamps in milliseconds, and labels
 * each tick with an abbreviated month and year. It changes how x ticks are counted and drawn.
 * After the base drawChart, it adds a tooltip for a selected event and a title running up the left
 * margin. The tooltip appears only after outside code sets both event and selectedEventIndex. The
 * two Time fields are scratch objects reused for every tick within one drawXTicks call.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.format.Time;

import com.veldefen.calendar.Event;
import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class CalendarChart extends LineDotRenderer
{
    /**
     * Event described by the tooltip; while it is null, drawTooltip draws nothing.
     */
    public Event event;
    /**
     * Index into series 0 of the point the tooltip marks, with -1 meaning none. It is also used as
     * the point's x value for the screen conversion, so it must be a valid index into the series'
     * y data.
     */
    public int selectedEventIndex;
    /**
     * Scratch Time objects reused for every tick, so no Time is allocated per label. previousTime
     * holds the prior tick's time, which is passed to getDateFormat.
     */
    private Time currentTime;
    private Time previousTime;
    
    public CalendarChart(final XYMultipleSeriesDataset dataset, final XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
        this.event = null;
        this.selectedEventIndex = -1;
        this.currentTime = new Time();
        this.previousTime = new Time();
    }
    
    /**
     * Draws one tick and date label per label location, up to the number of x values in series 0.
     * The time for tick i comes from the i-th x value. Example: left 50, xPixelsPerUnit 10, label
     * location 3 and minX 1 put the tick at 50 + 10·(3 − 1) = 70. With an empty series 0 it
     * returns before drawing anything, including the drawXLabels call at the end.
     */
    @Override
    protected void drawXTicks(final List<Double> xTextLabelLocations, final Double[] xTicks, final Canvas canvas, final Paint paint, final float left, final int right, final int bottom, final double xPixelsPerUnit, final double minX, final double maxX) {
        final int length = xTextLabelLocations.size();
        final XYSeries series = this.getDataset().getSeries(0);
        final int numYValue = series.getSize();
        if (numYValue == 0) {
            return;
        }
        if (length > 0) {
            final boolean showLabels = this.renderer.isShowLabels();
            final boolean showGrid = this.renderer.isShowGridX();
            final float topY = bottom + this.renderer.getLabelsTextSize() * 4.0f / 3.0f;
            // Tick marks run from bottom to bottom + getLabelsTextSize()/3, and labels start at
            // bottom + 4·getLabelsTextSize()/3. With getLabelsTextSize() 12, ticks end 4 px down
            // and labels sit 16 px down.
            final float highlightStartY = bottom + this.renderer.getLabelsTextSize() / 3.0f;
            // Label text size, truncated to an int, is the line step for multi-line date labels.
            final int len = (int)this.renderer.getLabelsTextSize();
            // Both bounds are needed because the label list and the series can differ in length,
            // and indexing past either one would throw.
            for (int i = 0; i < length && i < series.mXY.data[0].length; ++i) {
                final long time = (long)series.mXY.data[0][i];
                this.currentTime.set(time);
                // The location is truncated to an int before use, so 2.7 is positioned as 2.
                final double xLabel = xTextLabelLocations.get(i).intValue();
                final float xPos = (float)(left + xPixelsPerUnit * (xLabel - minX));
                if (showLabels) {
                    paint.setColor(this.renderer.getXLabelsColor());
                    canvas.drawLine(xPos, (float)bottom, xPos, highlightStartY, paint);
                    paint.setColor(this.renderer.labelsColor);
                    this.drawSpacedMultilineText(canvas, this.currentTime.format(this.getDateFormat(this.currentTime, this.previousTime)), xPos, topY, paint, len);
                }
                // Updated whether or not labels are shown, so previousTime holds the time of the
                // tick just handled.
                this.previousTime.set(time);
                if (showGrid) {
                    paint.setColor(this.renderer.getGridColor());
                    canvas.drawLine(xPos, (float)bottom, xPos, (float)right, paint);
                }
            }
        }
        // Runs after the loop even when there are no label locations, with the labels colour set
        // again after the tick and grid colours.
        paint.setColor(this.renderer.labelsColor);
        this.drawXLabels(xTicks, canvas, paint, true, left, right, bottom, xPixelsPerUnit, minX, maxX);
    }
    
    /**
     * Caps the requested tick count at the number of x values in series 0, so there are never more
     * ticks than points. Asking for 10 ticks over 6 points passes 6 to the base calculation.
     */
    @Override
    protected List<Double> getTickValues(final double min, final double max, final int count) {
        final XYSeries series = this.getDataset().getSeries(0);
        final int numYValue = series.mXY.data[0].length;
        return super.getTickValues(min, max, (count > numYValue) ? numYValue : count);
    }
    
    /**
     * Draws the base chart, then the tooltip and the title over it. Margins are read as top, left,
     * bottom and right at indexes 0 to 3. The title gets the left margin as its space and starts
     * at 18 density-scaled pixels.
     */
    @Override
    public void drawChart(final Canvas canvas, final int left, final int top, final int width, final int height, final Paint paint, final TextPaint textPaint) {
        super.drawChart(canvas, left, top, width, height, paint, textPaint);
        final int[] margins = this.renderer.getMargins();
        final int chartLeft = left + margins[1];
        final int chartTop = top + margins[0];
        final int right = left + width - margins[3];
        final int extraOffset = this.renderer.isShowLegend() ? ((int)(2.0f * this.renderer.getAxisTitleTextSize())) : 0;
        // When isShowLegend() is set, the plot bottom rises by twice getAxisTitleTextSize().
        final int bottom = top + height - margins[2] - extraOffset;
        this.drawTooltip(canvas, paint, textPaint, bottom, chartLeft, right);
        this.drawRotatedTitle(canvas, textPaint, 18.0f * BaseApplication.density, margins[1], chartTop, bottom);
    }
    
    /**
     * Returns "%b %Y", abbreviated month name and four-digit year in Time.format syntax, for every
     * pair of times passed in.
     */
    private String getDateFormat(final Time currentTime2, final Time previousTime2) {
        return "%b %Y";
    }
    
    // Shrinks the font until the title fits the chart height.
    private void drawRotatedTitle(final Canvas canvas, final TextPaint textPaint, final float fontSize, final int left, final int top, final int bottom) {
        // The anti-alias flag and text size are saved here and restored on both branches, so
        // callers keep their paint settings. Each recursive call saves and restores the size set
        // by its caller.
        final boolean antialiased = textPaint.isAntiAlias();
        final float orignalSize = textPaint.getTextSize();
        final String chartTitle = this.renderer.getChartTitle();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(fontSize);
        final float titleWidth = textPaint.measureText(chartTitle);
        final float height = bottom - top;
        // Each retry lowers the size by one density-scaled pixel. With density 2, 36 px becomes 34
        // px, then 32 px, until the measured width is no more than the plot height.
        if (titleWidth > height) {
            final float curSize = fontSize - 1.0f * BaseApplication.density;
            this.drawRotatedTitle(canvas, textPaint, curSize, left, top, bottom);
            textPaint.setTextSize(orignalSize);
            textPaint.setAntiAlias(antialiased);
        }
        else {
            // The integer division puts the baseline at a third of the left margin: a margin of 60
            // gives x = 20.
            final float x = left / 3;
            // After the -90 degree rotation the text runs upward from y. With height 400 and width
            // 200 it spans top + 100 to top + 300, centred on top + 200.
            final float y = top + (height + titleWidth) / 2.0f;
            // Rotating about (x, y) and restoring afterwards limits the rotation to this one
            // drawText.
            canvas.save();
            canvas.rotate(-90.0f, x, y);
            canvas.drawText(chartTitle, x, y, textPaint);
            canvas.restore();
            textPaint.setTextSize(orignalSize);
            textPaint.setAntiAlias(antialiased);
        }
    }
    
    /**
     * Draws a ring on the selected point and a dark box of text lines describing event. The box
     * sits at the plot's left edge with its bottom on the plot bottom. It holds one line each for
     * date and actual value and, when present, for period, consensus and previous.
     */
    private void drawTooltip(final Canvas canvas, final Paint paint, final TextPaint textPaint, final int bottom, final int left, final int right) {
        if (this.event == null || this.selectedEventIndex == -1) {
            return;
        }
        final boolean antialiased = textPaint.isAntiAlias();
        textPaint.setAntiAlias(true);
        final XYSeries calSeries = this.dataset.getSeries(0);
        // The point's x is the selected index, not a timestamp, and its y is the series' y value
        // at that index. renderer.offsetX then shifts the screen x.
        final double[] screenPoint2 = this.toScreenPoint(new double[] { this.selectedEventIndex, calSeries.mXY.data[1][this.selectedEventIndex] }, 0);
        final float nx = (float)screenPoint2[0] + this.renderer.offsetX;
        final float ny = (float)screenPoint2[1];
        final List<String> texts = new ArrayList<String>();
        texts.add(BaseApplication.resources.getString(R.string.dateLabel) + " " + DateFormat.format("MMM dd, yyyy", this.event.timestamp));
        // A realTime of -1 means no period, and NaN consensus or previous values leave their lines
        // out, so the box holds three to five lines.
        if (this.event.realTime != -1L) {
            texts.add(BaseApplication.resources.getString(R.string.periodLabel) + " " + DateFormat.format("MMM yyyy", this.event.realTime));
        }
        texts.add(BaseApplication.resources.getString(R.string.actualLabel) + " " + this.event.actual + this.event.symbol);
        if (!Double.isNaN(this.event.consensus)) {
            texts.add(BaseApplication.resources.getString(R.string.consensusLabel) + " " + this.event.consensus + this.event.symbol);
        }
        if (!Double.isNaN(this.event.previous)) {
            texts.add(BaseApplication.resources.getString(R.string.previousLabel) + " " + this.event.previous + this.event.symbol);
        }
        final int num = texts.size();
        // Text is measured at this size, so the box width matches the drawn lines.
        textPaint.setTextSize(this.renderer.getLabelsTextSize());
        // Each line takes 2·lineHeight, where lineHeight is 0.75·getLabelsTextSize(). With
        // getLabelsTextSize() 16 and five lines the box is 120 px tall above bottom.
        final float lineHeight = this.renderer.getLabelsTextSize() / 2.0F * 1.5f;
        float maxWidth = 0.0f;
        final Rect tooltip = new Rect();
        tooltip.bottom = bottom;
        tooltip.top = (int)(bottom - num * 2 * lineHeight);
        for (final String text : texts) {
            final float width = textPaint.measureText(text);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        tooltip.left = left;
        tooltip.right = (int)maxWidth + left;
        // Move the tooltip to the right side if it would cover the selected point.
        if (ny > tooltip.top && nx < left + maxWidth) {
            tooltip.left = right - (int)maxWidth;
            tooltip.right = right;
        }
        final float oldStrokeWidth = paint.getStrokeWidth();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(this.renderer.getSeriesRendererAt(0).getColor());
        paint.setStrokeWidth(1.5f * BaseApplication.density);
        canvas.drawCircle(nx, ny, 5.0f * BaseApplication.density, paint);
        paint.setStrokeWidth(oldStrokeWidth);
        // ARGB fill with alpha 0xDD, so the box is slightly translucent over the chart.
        final int color = Color.parseColor("#DD232323");
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(tooltip, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(DefaultRenderer.TEXT_COLOR);
        // Baselines start a third of lineHeight below the top and advance by lineHeight before and
        // after each line. With lineHeight 12 and top 380, lines sit at 396, 420 and 444.
        float positionY = tooltip.top + lineHeight / 3.0f;
        final int prevColor = textPaint.getColor();
        textPaint.setColor(Color.WHITE);
        for (final String text2 : texts) {
            positionY += lineHeight;
            canvas.drawText(text2, (float)tooltip.left, positionY, textPaint);
            positionY += lineHeight;
        }
        // Colour and anti-alias flag go back to the caller's values.
        textPaint.setColor(prevColor);
        textPaint.setAntiAlias(antialiased);
    }
    
    @Override
    public String getChartType() {
        return "CalendarChart";
    }
}
