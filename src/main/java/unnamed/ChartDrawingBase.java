/*
 * Supplies drawing helpers shared by chart renderers: a background fill, a legend that lays
 * entries left to right with wrapping and truncation, multi-line text drawing, and whole-number
 * formatting. drawLegend relies on the two abstract methods, getMarkerWidth for spacing and
 * drawMarker for each entry's marker. It uses isVertical through exceedsBounds to choose which
 * edge bounds a line. Called with calculate true, it only measures, so callers can size the legend
 * area before drawing into it.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public abstract class ChartDrawingBase
{
    /**
     * Fills only when renderer.isApplyBackgroundColor() is set or a custom color is requested. The
     * custom color takes precedence over renderer.getBackgroundColor().
     */
    protected void drawFilledRect(final DefaultRenderer renderer, final Canvas canvas, final int left, final int top, final int width, final int height, final Paint paint, final boolean useCustomColor, final int color) {
        if (renderer.isApplyBackgroundColor() || useCustomColor) {
            if (useCustomColor) {
                paint.setColor(color);
            }
            else {
                paint.setColor(renderer.getBackgroundColor());
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect((float)left, (float)top, (float)(left + width), (float)(top + height), paint);
        }
    }
    
    /**
     * Returns the legend height: 32 plus the text size, plus one text size per wrapped line.
     * Example: legend text size 20 with one wrap returns 32 + 20 + 20 = 72. Each entry takes
     * marker width + 10 + title width. With calculate true nothing is drawn, but the returned
     * height is the same.
     */
    protected int drawLegend(final Canvas canvas, final DefaultRenderer renderer, final String[] titles, final int left, final int right, final int y, final int width, final int height, final int legendSize, final Paint paint, final boolean calculate) {
        float extraHeight = 32.0f;
        if (renderer.isShowLegend()) {
            float x = left;
            final float previousXSpace = x;
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(renderer.getLegendTextSize());
            // Only titles that have a series renderer are laid out; extra titles or extra
            // renderers are ignored.
            final int length = Math.min(titles.length, renderer.getSeriesRendererCount());
            float currentY = y + height - legendSize + 32.0f;
            for (int i = 0; i < length; ++i) {
                final float markerWith = (float)this.getMarkerWidth(i);
                String title = titles[i];
                // Series colours are used only when the counts match exactly; otherwise every
                // title is drawn light grey.
                if (titles.length == renderer.getSeriesRendererCount()) {
                    paint.setColor(renderer.getSeriesRendererAt(i).getColor());
                }
                else {
                    paint.setColor(Color.LTGRAY);
                }
                final float[] widths = new float[title.length()];
                paint.getTextWidths(title, widths);
                float sum = 0.0f;
                for (final float value : widths) {
                    sum += value;
                }
                final float extraSpace = markerWith + 10.0f + sum;
                float nextX = x + extraSpace;
                // Wrap the entry onto a new line when it does not fit.
                if (i > 0 && this.exceedsBounds(nextX, renderer, right, width)) {
                    currentY += renderer.getLegendTextSize();
                    extraHeight += renderer.getLegendTextSize();
                    nextX = previousXSpace + extraSpace;
                    x = previousXSpace;
                }
                // Still too wide after any wrap, so the title is cut to the characters breakText
                // fits in the remaining space and "..." is appended; the ellipsis can run past the
                // bound. The first entry reaches this check directly because it is never wrapped.
                if (this.exceedsBounds(nextX, renderer, right, width)) {
                    float maxWidth = right - x - markerWith - 10.0f;
                    if (this.isVertical(renderer)) {
                        maxWidth = width - x - markerWith - 10.0f;
                    }
                    final int nums = paint.breakText(title, true, maxWidth, widths);
                    title = title.substring(0, nums) + "...";
                }
                if (!calculate) {
                    this.drawMarker(canvas, renderer.getSeriesRendererAt(i), x, currentY, i, paint);
                    this.drawMultilineText(canvas, title, x + markerWith + 5.0f, currentY + 5.0f, paint);
                }
                x += extraSpace;
            }
        }
        return Math.round(extraHeight + renderer.getLegendTextSize());
    }
    
    /**
     * Draws lines split on newlines, advancing by each line's measured bound height plus 5, so
     * tall and short lines take different space.
     */
    protected void drawMultilineText(final Canvas canvas, final String text, final float x, final float y, final Paint paint) {
        final String[] lines = text.split("\n");
        final Rect bound = new Rect();
        int currentY = 0;
        for (int i = 0; i < lines.length; ++i) {
            canvas.drawText(lines[i], x, currentY + y, paint);
            paint.getTextBounds(lines[i], 0, lines[i].length(), bound);
            currentY += bound.height() + 5;
        }
    }
    
    /**
     * Wraps text to width with StaticLayout at (left, top). Translating back by the same amounts
     * returns the canvas to its prior origin.
     */
    protected void drawTextLayout(final Canvas canvas, final String text, final float left, final float top, final TextPaint paint, final int width) {
        final StaticLayout sl = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        canvas.translate(left, top);
        sl.draw(canvas);
        canvas.translate(-left, -top);
    }
    
    /**
     * Like drawMultilineText but with a fixed step of spacing + 5: spacing 12 puts lines at y, y +
     * 17 and y + 34.
     */
    protected void drawSpacedMultilineText(final Canvas canvas, final String text, final float x, final float y, final Paint paint, final int spacing) {
        final String[] lines = text.split("\n");
        int currentY = 0;
        for (int i = 0; i < lines.length; ++i) {
            canvas.drawText(lines[i], x, currentY + y, paint);
            currentY += spacing + 5;
        }
    }
    
    /**
     * In vertical orientation, x is compared with width instead of right.
     */
    protected boolean exceedsBounds(final float x, final DefaultRenderer renderer, final int right, final int width) {
        final boolean exceeds = x > right;
        return this.isVertical(renderer) ? x > width : exceeds;
    }
    
    public boolean isVertical(final DefaultRenderer renderer) {
        return renderer instanceof XYMultipleSeriesRenderer && ((XYMultipleSeriesRenderer)renderer).getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL;
    }
    
    /**
     * Whole values print without a decimal part: 3.0 gives "3" and 2.5 gives "2.5". NaN fails the
     * comparison and prints as "NaN".
     */
    protected String formatNumber(final double num) {
        if (num == Math.round(num)) {
            return String.valueOf(Math.round(num));
        }
        return String.valueOf(num);
    }
    
    public abstract int getMarkerWidth(final int p0);
    
    public abstract void drawMarker(final Canvas p0, final SimpleSeriesRenderer p1, final float p2, final float p3, final int p4, final Paint p5);
}
