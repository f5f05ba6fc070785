/*
 * Draws a multi-panel XY chart onto an Android Canvas. drawChart lays out one rectangle per series
 * scale number through the SeriesLayout, derives per-axis data limits from the renderer and the
 * series, and turns them into pixels-per-unit factors. It then paints the background, margins,
 * ticks and grid, series paths, annotation lines, crosshair, legend and panel titles in a fixed
 * order, so later layers cover earlier ones. toScreenPoint and toDataPointAt map between data and
 * screen space using the same renderer limits, layout padding and rects that drawChart used. State
 * carried between draws lives in range, in renderer (ppuX, ppuY, offsetX and the axis limits
 * written back) and in layout.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.model.Line;
import org.achartengine.model.Point;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.study.AbstractStudy;

/**
 * Abstract base for XY charts: subclasses supply drawSeriesPath and getChartType and may override
 * the empty hooks drawUnderlay, drawOverlay, drawExtras and drawPointLabel.
 */
public abstract class XYChart extends ChartDrawingBase {
    public XYChart linkedChart;
    /**
     * The CombinedChart this chart draws a series for, or null.
     */
    public XYChart parent;
    public int selectedIndex;
    public ChartView touchHandler;

    /**
     * Series to draw; each series' scale number selects the axis and panel rectangle it is plotted
     * in.
     */
    protected XYMultipleSeriesDataset dataset;

    /**
     * Annotation lines keyed by axis index in linesBySeries; drawLines and drawLine read its
     * enabled, locked and dragging flags.
     */
    public TrendlineManager annotations = new TrendlineManager(this);
    public XYMultipleSeriesRenderer renderer;
    /**
     * Holds per-axis rectangles in rects, keyed by scale number, plus the overall bounds and the
     * hover and drag flags that drawPanButtons reads.
     */
    public SeriesLayout layout = new SeriesLayout(this);
    /**
     * Index window of data points used by the most recent drawChart; clampCrosshair and
     * drawSeriesPoints read it.
     */
    public class ViewRange {
        public int minVisible;
        public int maxVisible;
        /**
         * Set to maxVisible at the end of every drawChart.
         */
        public int lastIndex;
        /**
         * Pixel step between neighbouring x positions when drawSeriesPoints last filled its x
         * buffer; a different step forces the x positions to be recomputed.
         */
        float lastX = 0;
    }
    public ViewRange range = new ViewRange();

    /**
     * Leaves dataset and renderer null, so setData has to run before drawChart or any coordinate
     * conversion.
     */
    protected XYChart() {

    }

    /**
     * Also runs the static format setup in AxisTicks and AbstractStudy before any drawing.
     */
    public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
        AxisTicks.configureFormatter();
        AbstractStudy.configureFormat();
    }

    /**
     * Swaps data and renderer without touching layout, range or annotations.
     */
    protected void setData(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /**
     * Steps run in a fixed order: layout, limit calculation, scale factors, scroll offset,
     * background and margins, ticks, series, frames, legend, annotations, crosshair, titles.
     * Ranges and scale factors are written to the renderer so the coordinate converters and later
     * hooks see the values used for this frame.
     */
    public void drawChart(
            Canvas canvas,
            int x, int y,
            int width, int height,
            Paint paint,
            TextPaint textPaint)
    {
        // Paint settings apply to everything drawn through this Paint during the frame.
        paint.setAntiAlias(renderer.isAntialiasing());
        paint.setFilterBitmap(true);
        paint.setDither(true);
        int seriesCount = dataset.size();
        int[] margins = renderer.getMargins();
        // Margins are ordered top, left, bottom, right; for x 0, width 500 and margins {20, 30,
        // 10, 40}, left is 30 and right is 460.
        int left = x + margins[1];
        int top = y + margins[0];
        int outerRight = x + width;
        int right = outerRight - margins[3];

        LinkedHashMap<Integer, Rect> rects = layout.rects;

        String[] titles = new String[seriesCount];
        for (int i = 0; i < seriesCount; i++) {
            titles[i] = dataset.getSeries(i).getTitle();
        }

        // The legend takes twice the axis title text size, e.g. 24 px for size 12, and that height
        // comes off the plot bottom.
        int heightReservedForLegend = renderer.isShowLegend()? (int) (renderer.getAxisTitleTextSize() * 2) : 0;
        int bottom = y + height - margins[2] - heightReservedForLegend;
        // Bounds and rects are computed only on the first draw; later calls reuse layout.bounds
        // and its rects as they are.
        if (layout.bounds == null) {
            layout.bounds = new Rect();
            layout.bounds.set(left, top, right, bottom);
            layout.layoutRects(layout.bounds);
        }

        // Finds the highest scale number so the per-axis arrays can be indexed by it. With no
        // series, max stays at -Integer.MAX_VALUE, num becomes -2147483646 and drawing stops
        // before any array is made.
        int max = -Integer.MAX_VALUE;
        for (int i = 0; i < seriesCount; i++) {
            max = Math.max(max, dataset.getSeries(i).getScaleNumber());
        }
        int num = max + 1;
        if (num < 0) {
            return;
        }

        int lefts[] = new int[num];
        int tops[] = new int[num];
        int rights[] = new int[num];
        int bottoms[] = new int[num];
        // Slot 0 starts as the whole plot area and is replaced below when rects holds key 0.
        lefts[0] = left;
        tops[0] = top;
        rights[0] = right;
        bottoms[0] = bottom;
        // The y label spacing acts as pixels per label, so a 200 px panel with spacing 50 gets 200
        // / 50 + 1 = 5 labels.
        int maxHeight = (int) renderer.getYLabelSpacing();
        int numGraphs = 0;
        // Every key in rects must be below num, or these array writes go out of bounds.
        for (Integer i : rects.keySet()) {
            Rect r = rects.get(i);
            lefts[i] = r.left;
            tops[i] = r.top;
            rights[i] = r.right;
            bottoms[i] = r.bottom;
            // Only panels with positive height count; numGraphs above 1 enables the resize grip in
            // drawPanButtons.
            if (r.height() > 0) {
                numGraphs++;
            }
            int numSegs = r.height() / maxHeight + 1;
            renderer.setYLabels(numSegs, i);
        }
        // A shallow copy keeps the key set fixed for the rest of this draw.
        LinkedHashMap<Integer, Rect> used = (LinkedHashMap<Integer, Rect>) rects.clone();
        // Counts as one panel when every rect has zero height, so numGraphs is at least 1.
        if (numGraphs == 0) numGraphs = 1;
        // draw background for the main graph
        drawFilledRect(renderer, canvas, x, y, width, height, paint, false, 0);

        // Calculate the visible range
        double[] minX = new double[num];
        // Per-axis limits are seeded from the renderer; the matching Set flags mark the ones fixed
        // by the renderer, which the series loop leaves untouched.
        double[] maxX = new double[num];
        double[] minY = new double[num];
        double[] maxY = new double[num];
        boolean[] minXSet = new boolean[num];
        boolean[] maxXSet = new boolean[num];
        boolean[] minYSet = new boolean[num];
        boolean[] maxYSet = new boolean[num];
        double[] maxRangeY = new double[num];
        double[] minRangeY = new double[num];
        // Double.MAX_VALUE and Double.MIN_VALUE act as "not yet set" markers, replaced by the
        // first visible range found for each axis.
        for (Integer index : used.keySet()) {
            maxRangeY[index] = Double.MIN_VALUE;
            minRangeY[index] = Double.MAX_VALUE;
            minX[index] = renderer.getXAxisMin(index);
            maxX[index] = renderer.getXAxisMax(index);
            minY[index] = renderer.getYAxisMin(index);
            maxY[index] = renderer.getYAxisMax(index);
            minXSet[index] = renderer.isMinXSet(index);
            maxXSet[index] = renderer.isMaxXSet(index);
            minYSet[index] = renderer.isMinYSet(index);
            maxYSet[index] = renderer.isMaxYSet(index);
         }
        int minVisible = 0;
        int maxVisible = 0;
        // Each non-empty series widens the limits of its own axis that the renderer does not fix;
        // the y extremes are cast to float before comparing.
        for (int i = 0; i < seriesCount; i++) {
            XYSeries series = dataset.getSeries(i);
            int axisIndex = series.getScaleNumber();
            int length = series.getSize();
            if (length == 0) {
                continue;
            }
            if (!minXSet[axisIndex]) {
                double minimumX = series.getMinX();
                minX[axisIndex] = Math.min(minX[axisIndex], minimumX);

            }
            if (!maxXSet[axisIndex]) {
                double maximumX = series.getMaxX();
                maxX[axisIndex] = Math.max(maxX[axisIndex], maximumX);
            }
            if (!minYSet[axisIndex]) {
                double minimumY = series.getMinY();
                minY[axisIndex] = Math.min(minY[axisIndex], (float)minimumY);
            }
            if (!maxYSet[axisIndex]) {
                double maximumY = series.getMaxY();
                maxY[axisIndex] = Math.max(maxY[axisIndex], (float)maximumY);
            }

            // ensure that we force setting the max range of the first series
            // to show more stuff.
            if (0 == i &&  maxX[0] - minX[0] < 5) {
                minX[i] = Math.min(minX[axisIndex], series.getMinX());
                maxX[i] = Math.max(maxX[axisIndex], series.getMaxX());
                renderer.setXAxisMin(minX[i]);
                renderer.setXAxisMax(maxX[i]);
            }

            // Calculate the number of visible points
            if (minVisible == 0 && maxVisible == 0) {
                minVisible = (int) minX[axisIndex];
                maxVisible = (int) maxX[axisIndex];
                if (minVisible < 0) minVisible = 0;
                if (maxVisible < 0) maxVisible = 0;
                if (Math.abs(maxVisible - minVisible) < 5) {
                    maxVisible = Math.abs(maxVisible) + 5;
                    minVisible = 0;
                }
            }

            // When fitting y to the visible window, only the visible points of each series set its
            // axis y limits, and they are written back to the renderer. The first series' window
            // is capped at its last index.
            if ( renderer.isFitYToVisible() ) {
                if (minVisible>=0) {
                    double[] range = 0 == i ?
                            series.getRange(minVisible, Math.min(maxVisible, series.getSize() - 1)) :
                            series.getRange(minVisible, maxVisible);
                    double margin;
                    // A flat range is padded by 10 percent of its value: [50, 50] becomes [45,
                    // 55]; [0, 0] stays flat.
                    if (range[0] == range[1]) {
                        margin = Math.abs(range[0] * .1);
                        range[0] -= margin;
                        range[1] += margin;
                    }

                    if (minRangeY[axisIndex] == Double.MAX_VALUE) {
                        minRangeY[axisIndex] = range[0];
                    }
                    if (maxRangeY[axisIndex] == Double.MIN_VALUE) {
                        maxRangeY[axisIndex] = range[1];
                    }
                    // The visible minimum and maximum only ever widen across series that share an
                    // axis.
                    if (range[0] <= minRangeY[axisIndex]) {
                        minRangeY[axisIndex] = range[0];
                        minY[axisIndex] = range[0];
                        renderer.setYAxisMin(range[0], axisIndex);
                    }
                    if (range[1] >= maxRangeY[axisIndex]) {
                        maxRangeY[axisIndex] = range[1];
                        maxY[axisIndex] = range[1];
                        renderer.setYAxisMax(range[1], axisIndex);
                    }
                }
            }
        }
        // Published so clampCrosshair and drawSeriesPoints use the same window.
        range.minVisible = minVisible;
        range.maxVisible = maxVisible;
        double[] sx = new double[num];
        double[] sy = new double[num];
        // Adds the layout's padding s to both y ends; axis 0 also gets the layout height added on
        // top. The same adjustments are repeated in toScreenPoint and toDataPointAt, so all three
        // stay in step.
        for (Integer i : used.keySet()) {
            double s = layout.getScaledValue(i);
            minY[i] -= s;
            maxY[i] += s;
            if (i == 0) {
                maxY[i] += layout.heightOf(i);
            }
            // Pixels per data unit: a 400 px wide panel showing x from 0 to 100 gives 4. A zero
            // span leaves the factor at 0, and drawSeriesPoints then skips the axis when its y
            // factor is 0.
            if (maxX[i] - minX[i] != 0) {
                sx[i] = (float)((double)(rights[i] - lefts[i]) / (maxX[i] - minX[i]));
            }
            if (maxY[i] - minY[i] != 0) {
                sy[i] = (float)((double)(bottoms[i] - tops[i]) / (maxY[i] - minY[i]));
            }
        }
        // Only axis 0's x factor is kept because all panels share one horizontal scale.
        renderer.ppuX = sx[0];
        renderer.ppuY = sy;

        // Offset when labels or bars are drawn so the last bar or label is visible
        float offsetX = 0;
        if ( minVisible > 0 ) {
            float offsetLabelRight = (float) (left + (sx[0] * (maxVisible - minVisible)));

            if (maxVisible != dataset.getSeries(0).getSize()-1 && offsetLabelRight <= rights[0]) {
                offsetX = (offsetLabelRight - rights[0] + renderer.halfBar)*-1 - 1;
            } else if (offsetLabelRight + renderer.halfBar > rights[0]) {
                offsetX = (offsetLabelRight - rights[0] + 2 * renderer.halfBar) * -1 + 3;
            }
        }
        renderer.offsetX = offsetX;
        // The margin strips are painted after the background: bottom (including the legend area),
        // top, left and right.
        drawFilledRect(renderer, canvas, x, bottom, width,  y + height - bottom, paint, true, renderer.getMarginsColor());
        drawFilledRect(renderer, canvas, x, y, width, margins[0], paint, true, renderer.getMarginsColor());
        drawFilledRect(renderer, canvas, x, y,  left - x, height, paint, true, renderer.getMarginsColor());
        drawFilledRect(renderer, canvas, right, y, margins[3], height, paint, true, renderer.getMarginsColor());

        // needsExtraLabels returns true by default, while drawExtras does nothing unless a
        // subclass overrides it.
        if (needsExtraLabels()) {
            drawExtras(maxVisible);
        }

        /* Make sure the crosshair doesn't go past the visible range */
        if ( renderer.crosshair.isEnabled )
            clampCrosshair();

        // Ticks are computed whenever labels or the y grid are on; each draw method checks its own
        // flags again.
        boolean showLabels = renderer.isShowLabels();
        boolean showGrid = renderer.isShowGridY();
        if (showLabels || showGrid) {

            double maxXX = maxX[0];
            double minXX = minX[0];
            // The x tick count comes from the full view width: 500 px with spacing 50 allows up to
            // 10 ticks.
            int maxTicksXX = (int) (width / renderer.getXLabelSpacing());
            List<Double> xLabels = getTickValues(minXX, maxXX, maxTicksXX);

            Map<Integer, List<Double>> yLabels = getTickValueMap(minY, maxY);
            float xLabelsLeft = left + offsetX;
            if (showLabels) {
                paint.setColor(renderer.getXLabelsColor());
                paint.setTextSize(renderer.getLabelsTextSize());
                paint.setTextAlign(renderer.getXLabelsAlign());
                // Left-aligned x labels move right by a quarter of the text size.
                if (renderer.getXLabelsAlign() == Paint.Align.LEFT) {
                    xLabelsLeft += renderer.getLabelsTextSize() / 4;
                }
            }
            drawXTicks(
                    xLabels,
                    renderer.getXTextLabelLocations(),
                    canvas, paint,
                    xLabelsLeft,
                    top, bottom,
                    sx[0],
                    minXX, maxXX);

            // position is 1-based so drawPanButtons can tell the last panel, which gets no resize
            // grip.
            int i = 0;
            int bs = used.size();
            for (Integer index: used.keySet()) {
                i++;
                drawPanButtons(
                        canvas, paint,
                        index, i, bs,
                        numGraphs,
                        bottoms[index],
                        tops[index],
                        x, outerRight);
                drawYTicks(
                        yLabels.get(Integer.valueOf(index)),
                        canvas, paint,
                        index,
                        lefts[index], rights[index], bottoms[index],
                        sy[index], minY[index]
                );
            }
        }

        // Overlay hook runs after ticks and grid but before the series, so series paint over it.
        drawOverlay(canvas, paint, bottom, top, x, outerRight);
        // Series use axis 0's x limits and factor but their own axis for y, and start at the
        // visible window computed above.
        drawSeriesPoints(
                canvas, paint,
                seriesCount,
                minX, maxX, minY,
                bottoms, lefts, sy, sx, minVisible, maxVisible, offsetX);

        // Panel frames and custom y labels are drawn over the series.
        for (Integer i : used.keySet()) {
            drawZoomButtons(canvas, paint, lefts[i], tops[i], rights[i], bottoms[i], i);
            drawYLabels(i, canvas, paint, left, right, width, offsetX);
        }

        // Underlay hook, legend, annotations, crosshair and titles follow in this order, each
        // painting over earlier layers.
        drawUnderlay(canvas, textPaint, x, width);
        if (renderer.isShowLegend()) {
            drawLegend(canvas, renderer, titles, left, right, y,
                    width, height, heightReservedForLegend, paint, true);
        }

        drawLines(canvas, paint, textPaint, -1, left, right, top, bottom, offsetX);
        if ( renderer.crosshair.isEnabled ) {
            drawCrosshair(
                    canvas, paint, textPaint, renderer.crosshair.mScale,
                    left, right, top, bottom, offsetX);
        }
        for (Integer axis : used.keySet()) {
            int t = tops[axis];
            int b = bottoms[axis];
            int r = rights[axis];
            int l = lefts[axis];
            drawSeriesLabel(
                    canvas,
                    textPaint,
                    axis, t, b, r, l);
        }

        range.lastIndex = maxVisible;
    }

    /**
     * Rotates the canvas by the negated orientation angle plus extraAngle around the text anchor,
     * then rotates back; an orientation of 90 with no extra angle turns by -90. A zero angle skips
     * both rotations.
     */
    protected void drawRotatedText(Canvas canvas, String text, float x, float y, Paint paint,
                                   float extraAngle) {
        final float angle = - renderer.getOrientation().getAngle() + extraAngle;
        if (angle != 0) {
            canvas.rotate(angle, x, y);
        }
        drawMultilineText(canvas, text, x, y, paint);
        if (angle != 0) {
            canvas.rotate(-angle, x, y);
        }
    }


    /**
     * Draws the axis title in the top-left of its panel, inset 5 px, and passes the panel width to
     * drawTextLayout; a null title draws nothing.
     */
    protected void drawSeriesLabel(
            Canvas canvas,
            TextPaint textPaint,
            int index,
            int top,
            int bottom,
            int right,
            int left) {
        textPaint.setColor(renderer.getTextColor());
        textPaint.setTextSize(renderer.getAxisTitleTextSize());
        textPaint.setTextAlign(Paint.Align.LEFT);


        String text = renderer.getYTitle(index);


        if (text != null) {
            drawTextLayout(canvas, text, left + 5, top, textPaint, right - left);
        }
    }

    /**
     * Draws annotation lines per panel, clipped to that panel's rect; forIndex -1 means every
     * panel, any other value only that axis. Endpoints of selected lines get circles while the
     * manager is locked, and selected draggable endpoints are labelled once clipping is restored.
     */
    protected void drawLines(Canvas canvas, Paint paint, TextPaint textPaint,
                             int forIndex, int left, int right,
                             int top, int bottom, float offsetX) {
        if (!this.annotations.getEnabled()) {
            return;
        }
        Rect bounds = canvas.getClipBounds();
        Region r = new Region(bounds);
        HashMap<Integer, List<Point>> movables = new HashMap<>();
        int index = 0;
        // Panels without an entry in linesBySeries are skipped before the forIndex filter.
        for (Integer i : layout.rects.keySet()) {
            List<Point> pointsDraggable = new ArrayList<>();
            ArrayList<Line> lineSet = annotations.linesBySeries.get(i);
            if (lineSet == null) {
                continue;
            }

            if ( forIndex != -1 && forIndex != i )
                continue;

            // Lines are iterated over a copy of the stored list.
            lineSet = (ArrayList<Line>)lineSet.clone();
            Rect rect = layout.rects.get(i);

            canvas.clipRect(rect, Region.Op.REPLACE);
            // The current path effect is saved so it can be put back once this panel's lines are
            // done.
            PathEffect dashEffect = paint.getPathEffect();
            for (Line l : lineSet) {
                paint.setColor(l.color);
                double[] start = new double[] { l.x0.mX, l.x0.mY };
                start = toScreenPoint(start, i);
                double[] stop = new double[] { l.x1.mX, l.x1.mY };
                stop = toScreenPoint(stop, i);
                if (l.getSelected() && annotations.getLocked()) {
                    if (l.x0.isDraggable) {
                        canvas.drawCircle(
                                (float) start[0] + offsetX,
                                (float) start[1],
                                (int) renderer.getPointSize(), paint);
                        if ( l.x0.selected )
                            pointsDraggable.add(l.x0);
                    }
                    if (l.x1.isDraggable) {
                        canvas.drawCircle(
                                (float) stop[0] + offsetX,
                                (float) stop[1],
                                (int) renderer.getPointSize(), paint);
                        if ( l.x1.selected )
                            pointsDraggable.add(l.x1);
                    }
                }
                // Line numbers passed to drawLine start at 1 and keep counting across panels.
                index++;
                drawLine(
                        canvas, paint, textPaint,
                        l, index,
                        start, stop,
                        i, // Index
                        left, right, rect.top,
                        rect.bottom, offsetX);

            }
            paint.setPathEffect(dashEffect);
            if ( pointsDraggable.size() > 0 )
                movables.put(i, pointsDraggable);
        }

        // Add labels
        canvas.clipRect(bounds, Region.Op.REPLACE);
        // Point labels appear only while a drag is in progress, and only for endpoints marked
        // selected.
        if ( annotations.getDragging() ) {
            for (Integer i : movables.keySet()) {
                for (Point p : movables.get(i))
                    drawPointLabel(
                            canvas, paint, textPaint,
                            i, left, right, top, bottom, offsetX, p);
            }
        }
    }

    /**
     * Stretches the line across the whole panel by interpolating its y at the right and left
     * edges. A line whose endpoints share an x value is drawn vertically at the start x, from
     * bottom to top. Every x is shifted by offsetX, and the stroke width goes back to 0
     * afterwards.
     */
    public void drawLine(
            Canvas canvas,
            Paint paint,
            TextPaint textPaint,
            Line l, int idx,
            double[] start,
            double[] stop,
            int index, // Index of the series
            int left,
            int right,
            int top,
            int bottom,
            float offsetX) {
        float xStart = left;
        float xStop = right;
        double by = annotations.interpolateY(start, stop, right);
        double ty = annotations.interpolateY(start, stop, left);

        if (l.x0.mX == l.x1.mX) {
            by = top;
            ty = bottom;
            xStart = (float) start[0];
            xStop = xStart;
        }
        // A selected line is drawn 4 px wide while the manager is locked.
        if (l.getSelected() && annotations.getLocked()) {
            paint.setStrokeWidth(4);
        }
        canvas.drawLine(xStart + offsetX, (float) ty, xStop + offsetX, (float) by, paint);
        paint.setStrokeWidth(0);
    }

    /**
     * Draws the four frame edges of one panel in the axes color when axes are shown; nothing is
     * drawn otherwise.
     */
    protected void drawZoomButtons(
            Canvas canvas,
            Paint paint,
            int left,
            int top,
            int right,
            int bottom,
            int index) {
        if ( renderer.isShowAxes() ) {
            paint.setColor(renderer.getAxesColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, right, top, paint);
            canvas.drawLine(right, top, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);
        }
    }

    /**
     * Delegates to AxisTicks for up to count tick values between min and max.
     */
    protected List<Double> getTickValues(double min, double max, int count) {
        return AxisTicks.computeTicks(min, max, count);
    }

    /**
     * One tick list per panel key, sized by the y label count drawChart set from the panel height.
     */
    protected Map<Integer, List<Double>> getTickValueMap(double[] min, double[] max) {
        Map<Integer, List<Double>> result = new HashMap<>();
        for (Integer index : layout.rects.keySet()) {
            result.put(index, AxisTicks.computeTicks(min[index], max[index], renderer.getYLabels(index)));
        }
        return result;
    }

    /**
     * Applies the series stroke (cap, join, miter, dash intervals as a DashPathEffect,
     * FILL_AND_STROKE) before calling the subclass path drawing. The previous stroke state is
     * restored only when a stroke was applied; the value text size and center alignment set
     * afterwards stay on the paint.
     */
    protected void drawSeries(
            XYSeries seriesFrom,
            Canvas canvas,
            Paint paint,
            float[] pointsArray,
            float[] offsetsArray,
            SimpleSeriesRenderer seriesRenderer,
            float yAxisValue, int seriesIndex, int startIndex, int itemCount) {

        BasicStroke stroke = seriesRenderer.getStroke();
        Paint.Cap cap = paint.getStrokeCap();
        Paint.Join join = paint.getStrokeJoin();
        float miter = paint.getStrokeMiter();
        PathEffect pathEffect = paint.getPathEffect();
        Paint.Style style = paint.getStyle();
        if (stroke != null) {
            PathEffect effect = null;
            if (stroke.getIntervals() != null) {
                effect = new DashPathEffect(stroke.getIntervals(), stroke.getPhase());
            }
            restorePaint(stroke.getCap(), stroke.getJoin(), stroke.getMiter(), Paint.Style.FILL_AND_STROKE, effect, paint);
        }
        drawSeriesPath(canvas, paint, pointsArray, offsetsArray, seriesRenderer, yAxisValue, seriesIndex, startIndex, itemCount);
        paint.setTextSize(seriesRenderer.getChartValuesTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        if (stroke != null) {
            restorePaint(cap, join, miter, style, pathEffect, paint);
        }
    }

    /**
     * Writes cap, join, miter, path effect and style back to the paint.
     */
    private void restorePaint(Paint.Cap cap, Paint.Join join, float miter,
                              Paint.Style style, PathEffect pathEffect, Paint paint) {
        paint.setStrokeCap(cap);
        paint.setStrokeJoin(join);
        paint.setStrokeMiter(miter);
        paint.setPathEffect(pathEffect);
        paint.setStyle(style);
    }

    /**
     * Places each tick at left + startX * (tick - minX), with startX as pixels per unit: left 30,
     * startX 4, tick 25 and minX 0 give x 130. The tick mark hangs a third of the text size below
     * bottom, and the label sits 4/3 of the text size below. top and bottom are the whole plot
     * area, so grid lines cross all panels.
     */
    protected void drawXTicks(
            List<Double> xTicks,
            Double[] xTextLabels,
            Canvas canvas,
            Paint labelsPaint,
            float left,
            int top,
            int bottom,
            double startX,
            double minX, double maxX)
    {
        int nxTicks = xTicks.size();
        boolean showLabels = renderer.isShowLabels();
        boolean showGrid = renderer.isShowGridX();
        labelsPaint.setTextSize(renderer.getLabelsTextSize());
        float textTopSpacing = renderer.getLabelsTextSize();


        for (int i = 0; i < nxTicks; i++) {
            double xTick = xTicks.get(i).doubleValue();
            float xLabel = (float) (left + startX * (xTick - minX));
            if (showLabels) {
                labelsPaint.setColor(renderer.getXLabelsColor());
                canvas.drawLine(xLabel, bottom, xLabel, bottom + (textTopSpacing / 3), labelsPaint);
                drawSpacedMultilineText(
                        canvas,
                        formatNumber(xTick),
                        xLabel,
                        bottom + ((4 * textTopSpacing) / 3),
                        labelsPaint,
                        (int) textTopSpacing);
            }
            if (showGrid) {
                labelsPaint.setColor(renderer.getGridColor());
                canvas.drawLine(xLabel, bottom, xLabel, top, labelsPaint);
            }
        }

        drawXLabels(xTextLabels,
                canvas,
                labelsPaint, showLabels, left, top, bottom, startX, minX, maxX);
    }

    /**
     * Custom text labels are drawn only when labels are shown and their x lies within [minX,
     * maxX]. Their grid lines follow the custom text grid flag and are never drawn when labels are
     * off.
     */
    protected void drawXLabels(
            Double[] xTextLabels,
            Canvas canvas,
            Paint labelsPaint,
            boolean showLabels,
            float left,
            int top,
            int bottom,
            double startX,
            double minX,
            double maxX) {
        boolean showGrid = renderer.isShowCustomTextGrid();
        float textTopSpacing = renderer.getLabelsTextSize();
        if ( showLabels ) {
            labelsPaint.setColor(renderer.getXLabelsColor());
            for (Double xTick : xTextLabels) {
                if (minX <= xTick && xTick <= maxX) {
                    float xLabel = (float) (left + startX * (xTick - minX));
                    labelsPaint.setColor(renderer.getXLabelsColor());
                    canvas.drawLine(xLabel, bottom, xLabel, bottom + (textTopSpacing / 3), labelsPaint);
                    labelsPaint.setColor(renderer.labelsColor);
                    canvas.drawText(renderer.getXTextLabel(xTick), xLabel,
                            bottom + ((4 * textTopSpacing) / 3), labelsPaint);
                    if (showGrid) {
                        labelsPaint.setColor(renderer.getGridColor());
                        canvas.drawLine(xLabel, bottom, xLabel, top, labelsPaint);
                    }
                }
            }
        }
    }

    /**
     * Maps each tick to y = bottom - scalingFactor * (tick - minY): bottom 300, factor 2, tick 50
     * and minY 0 give 200. Ticks that have a custom text label get no numeric label, since
     * drawYLabels draws those; grid lines are drawn regardless.
     */
    protected void drawYTicks(
            List<Double> yTicks,
            Canvas canvas,
            Paint labelsPaint,
            int index,
            int left, int right,
            int bottom,
            double scalingFactor,
            double minY) {
        boolean showGrid = renderer.isShowGridY();
        boolean showLabels = renderer.isShowLabels();
        float labelStartY = renderer.getLabelsTextSize() / 3;
        Paint.Align yAxisAlignment = renderer.getYAxisAlign(index);

        labelsPaint.setTextAlign(renderer.getYLabelsAlign(index));
        labelsPaint.setTextSize(renderer.getLabelsTextSize());

        int nbY = yTicks.size();

        for (int i = 0; i < nbY; i++) {
            double xTick = yTicks.get(i).doubleValue();
            boolean hasLabel = renderer.getYTextLabel(Double.valueOf(xTick), index) != null;
            float yLabel = (float) (bottom - scalingFactor * (xTick - minY));
            if (showLabels && !hasLabel) {
                labelsPaint.setColor(renderer.getYLabelsColor(index));
                // With left alignment the offset is -4, so the tick runs from left - 4 to left and
                // the text starts at left - 8; right alignment mirrors this at right + 4 and right
                // + 8. The baseline drops a third of the text size to center the text on the tick.
                if (yAxisAlignment == Paint.Align.LEFT) {
                    canvas.drawLine( + left + getLabelOffset(yAxisAlignment),
                            yLabel, left, yLabel, labelsPaint);
                    labelsPaint.setColor(renderer.labelsColor);
                    canvas.drawText(AxisTicks.formatValue(xTick),
                            left + 2 * getLabelOffset(yAxisAlignment),
                            yLabel + labelStartY, labelsPaint);
                } else {
                    canvas.drawLine(right + 0 * getLabelOffset(yAxisAlignment), yLabel, right + getLabelOffset(yAxisAlignment), yLabel, labelsPaint);
                    labelsPaint.setColor(renderer.labelsColor);
                    canvas.drawText(AxisTicks.formatValue(xTick),
                            right + 2 * getLabelOffset(yAxisAlignment),
                            yLabel + labelStartY, labelsPaint);
                }
            }

            if (showGrid) {
                labelsPaint.setColor(renderer.getGridColor());
                canvas.drawLine(left, yLabel, right, yLabel, labelsPaint);
            }
        }
    }

    /**
     * Draws the panel handles across the full view width: a top-left triangle when there are
     * several panels, a bottom-right resize grip on every panel but the last when more than one
     * has height, and a filled right-edge strip for the active panel. Handles are twice the touch
     * area: touchArea 20 gives 40 px and a grip step of 4, so diagonals sit 4, 8 and 12 px from
     * the corner.
     */
    protected void drawPanButtons(
            Canvas canvas,
            Paint paint,
            int index,
            int position,
            int count,
            int numGraphs,
            int bottom,
            int top,
            int left,
            int right) {
        paint.setStrokeWidth(1);
        paint.setColor(renderer.labelsColor);
        int buttonRight = right - 1;
        int buttonLeft = left + 1;
        double buttonSize = renderer.touchArea * 2.0;
        if (count > 1) {
            // Triangle in the top left corner
            if (layout.anyHit && index == layout.hoverIndex) {
                paint.setColor(renderer.pressedColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                path.moveTo(buttonLeft + 1.0F, top);
                path.lineTo((float) (buttonLeft + buttonSize), top);
                path.lineTo(buttonLeft + 1.0F, (float) (top + buttonSize));
                path.lineTo(buttonLeft + 1.0F, top);
                path.close();
                canvas.drawPath(path, paint);
            }
            float edgeX = buttonLeft + 1.0F;
            float farX = (float) (buttonLeft + buttonSize);
            canvas.drawLine(edgeX, top, farX, top, paint);
            float farY = (float) (top + buttonSize);
            canvas.drawLine(edgeX, top, edgeX, farY, paint);
            canvas.drawLine(edgeX, farY, farX, top, paint);
        }
        int gripStep = (int) (buttonSize / 10.0);
        if (numGraphs > 1 && position != count) {
            // Resize grip in the bottom right corner
            if (layout.pairFound && index == layout.anchorSeries) {
                paint.setColor(renderer.pressedColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                float cornerX = buttonRight - 1.0F - 1.0F;
                path.moveTo(cornerX, bottom);
                path.lineTo((float) (buttonRight - buttonSize), bottom);
                path.lineTo(cornerX, (float) (bottom - buttonSize));
                path.close();
                canvas.drawPath(path, paint);
            }
            float lineX = buttonRight - 1.0F;
            canvas.drawLine((float) (buttonRight - buttonSize), bottom, lineX, bottom, paint);
            canvas.drawLine(lineX, (float) (bottom - buttonSize), lineX, bottom, paint);
            for (int line = 1; line < 4; line++) {
                int offset = line * gripStep;
                canvas.drawLine(buttonRight - offset - 1.0F, bottom, lineX, bottom - offset, paint);
            }
        }
        // Strip along the right edge
        if (layout.singleFound && index == layout.activeIndex) {
            paint.setColor(renderer.pressedColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            float edgeX = buttonRight - 1.0F;
            float edgeTop = top + 1.0F;
            path.moveTo(edgeX, edgeTop);
            float innerX = (float) (buttonRight - buttonSize);
            path.lineTo(innerX, edgeTop);
            float edgeBottom = bottom - 1.0F;
            path.lineTo(innerX, edgeBottom);
            path.lineTo(edgeX, edgeBottom);
            path.close();
            canvas.drawPath(path, paint);
        }
        paint.setStrokeWidth(0);
    }

    /**
     * Draws renderer-supplied y text labels, whose locations are screen y values rather than data
     * values. Each gets a box a text size tall running to width - 2, with white text inside; text
     * size 12 gives a box from y + 6 to y - 6 and a baseline at y + 4. On axis 0 a dashed line
     * also crosses the plot.
     */
    protected void drawYLabels(
            int index,
            Canvas canvas,
            Paint paint,
            int left,
            int right,
            int width,
            float offsetX) {
        float labelStartY = renderer.getLabelsTextSize() / 3;
        Paint.Align yAxisAlignment = renderer.getYAxisAlign(index);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(renderer.getLabelsTextSize());
        float labelHeight = renderer.getLabelsTextSize() / 2;
        for (Double value : renderer.getYTextLabelLocations(index)) {
            float yLabel = value.floatValue();
            String text = renderer.getYTextLabel(value, index);
            paint.setColor(renderer.getYTextLabelsColor(index));
            if (index == 0) {
                PathEffect pathEffect = paint.getPathEffect();
                paint.setPathEffect(renderer.getDashEffect());
                canvas.drawLine(left, yLabel, right + offsetX, yLabel, paint);
                paint.setPathEffect(pathEffect);
            }
            if (yAxisAlignment == Paint.Align.LEFT) {
                canvas.drawRect(left + 1, yLabel + labelHeight, width - 2, yLabel - labelHeight, paint);
            } else {
                canvas.drawRect(right + 1, yLabel + labelHeight, width - 2, yLabel - labelHeight, paint);
            }
            paint.setColor(Color.WHITE);
            if (yAxisAlignment == Paint.Align.LEFT) {
                canvas.drawText(text, left, yLabel + labelStartY, paint);
            } else {
                canvas.drawText(text, right, yLabel + labelStartY, paint);
            }
        }
    }

    /**
     * pointsArray receives x positions and offsetsArray receives the y values for each x,
     * interleaved by viewable column; yAxisValue is the screen y of data value 0.
     */
    public abstract void drawSeriesPath(
            Canvas canvas,
            Paint paint,
            float[] pointsArray,
            float[] offsetsArray,
            SimpleSeriesRenderer seriesRenderer,
            float yAxisValue,
            int seriesIndex, int startIndex, int itemCount);

    /**
     * Keeps the crosshair x between minVisible + 1 and maxVisible: with a window of 10 to 60, 70
     * becomes 60 and 5 becomes 11.
     */
    protected void clampCrosshair() {
        if ( renderer.crosshair.mX > range.maxVisible )
            renderer.crosshair.mX = range.maxVisible;
        else if ( renderer.crosshair.mX < range.minVisible+1 )
            renderer.crosshair.mX = range.minVisible+1;
    }

    /**
     * Base charts report no series as renderable.
     */
    public boolean isRenderable(SimpleSeriesRenderer simpleSeriesRenderer) {
        return false;
    }

    /**
     * Maps the crosshair's data point onto the given axis, then draws horizontal and vertical
     * lines and a circle clipped to the panel, using the clip's own top. After restoring the clip
     * it draws a y badge, 200 px wide, beside the axis with five decimals and an x badge, 100 px
     * wide, under the plot.
     */
    protected boolean drawCrosshair(
            Canvas canvas,
            Paint paint,
            TextPaint textPaint,
            int axisIndex,
            int left, int right, int top, int bottom,
            float offsetX) {
        Rect bounds = canvas.getClipBounds();
        Region r = new Region(bounds);
        Rect visible = new Rect(bounds);
        visible.left = left;
        visible.right = right;
        visible.bottom = bottom;
        float heightLabelText = renderer.getLabelsTextSize() / 3;
        Paint.Align yAxisAlignment = renderer.getYAxisAlign(axisIndex);
        float labelHeight = renderer.getLabelsTextSize()/2;
        double xs = renderer.crosshair.mX;
        double ys = renderer.crosshair.mY;
        String yText = String.format("%.5f", ys);
        String xText = String.valueOf(xs);
        double[] displayCoordinates =
                this.toScreenPoint(
                        new double[] { xs, ys }, axisIndex);
        // The screen x is shifted by offsetX like the series, so the crosshair lines up with the
        // drawn points.
        float rectDisplay = (float)displayCoordinates[0] + offsetX;
        float maxY = (float)displayCoordinates[1];

        canvas.clipRect(visible, Region.Op.REPLACE);
        paint.setStyle(Paint.Style.STROKE);
        PathEffect dashEffect = paint.getPathEffect();
        paint.setColor(DefaultRenderer.TEXT_COLOR);
        canvas.drawLine(left, maxY, right + offsetX, maxY, paint);
        canvas.drawLine(rectDisplay, bottom + heightLabelText, rectDisplay, top, paint);
        canvas.drawCircle(rectDisplay, maxY,
                (int)renderer.touchArea, paint);
        paint.setPathEffect(dashEffect);

        canvas.clipRect(bounds, Region.Op.REPLACE);
        paint.setStyle(Paint.Style.FILL);
        int yTextWidth = 200;
        // First rectangle
        if ( yAxisAlignment == Paint.Align.LEFT)
            canvas.drawRect(
                    left - yTextWidth, maxY+labelHeight,
                    left, maxY-labelHeight, paint);
        else {
            canvas.drawRect(
                    right + 1, maxY+labelHeight,
                    right + 2 * getLabelOffset(yAxisAlignment) + yTextWidth, maxY-labelHeight, paint);
        }

        // Bottom near x-axis
        float xTextWidth = 100;
        canvas.drawRect(rectDisplay, bottom + heightLabelText,
                rectDisplay + xTextWidth, bottom + (4 * heightLabelText), paint);

        paint.setColor(Color.WHITE);
        if ( yAxisAlignment == Paint.Align.LEFT)
            canvas.drawText(yText, left + 2 * getLabelOffset(yAxisAlignment), maxY + heightLabelText, paint);
        else
            canvas.drawText(yText, right + 2 * getLabelOffset(yAxisAlignment), maxY + heightLabelText, paint);

        canvas.drawText(xText, rectDisplay,  bottom + (4 * heightLabelText), paint);
        return true;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    /**
     * The sign points labels away from the plot: -4 moves left of a left axis, 4 moves right of a
     * right axis.
     */
    public int getLabelOffset(Paint.Align yAxisAlignment) {
        return yAxisAlignment == Paint.Align.LEFT ? -4 : 4;
    }

    /**
     * Converts on axis 0.
     */
    public double[] toDataPoint(float x, float y) {
        return toDataPointAt(x, y, 0);
    }

    /**
     * Inverse of toScreenPoint: x uses axis 0's limits, y uses the axis limits with the same
     * padding and axis-0 height. With rect left 30 and width 400 over x 0 to 100, screen x 130
     * gives 25. renderer.offsetX is not taken into account.
     */
    public double[] toDataPointAt(float x, float y, int axisIndex) {
        double s = layout.getScaledValue(axisIndex);

        double dminX = renderer.getXAxisMin(0);
        double dmaxX = renderer.getXAxisMax(0);

        double dminY = renderer.getYAxisMin(axisIndex) - s;
        double dmaxY = renderer.getYAxisMax(axisIndex) + s;

        if (axisIndex == 0) {
            dmaxY += layout.heightOf(axisIndex);
        }


        Rect rect = layout.getRect(axisIndex);

        double[] result = new double[] {
                dminX + ((x - rect.left)
                        * (dmaxX - dminX)) / rect.width(),
                dminY + (rect.top + rect.height() - y)
                        * (dmaxY - dminY) / rect.height()
        };
        return result;
    }

    // Converts data coordinates to screen coordinates on the given axis.
    public double[] toScreenPoint(double[] dataCoords, int axisIndex) {

        // Same limit adjustments as drawChart. With x 0 to 100, y 0 to 100 and rect left 30, top
        // 20, width 400, height 200, data (25, 50) maps to (130, 120). A missing rect yields (0,
        // 0).
        double s = layout.getScaledValue(axisIndex);

        double dminX = renderer.getXAxisMin(0);
        double dmaxX = renderer.getXAxisMax(0);

        double dminY = renderer.getYAxisMin(axisIndex) - s;
        double dmaxY = renderer.getYAxisMax(axisIndex) + s;

        if (axisIndex == 0) {
            dmaxY += layout.heightOf(axisIndex);
        }


        Rect rect = layout.getRect(axisIndex);
        if ( rect == null )
            return new double[] { 0, 0 };

        double[] result = new double[] {
                (dataCoords[0] - dminX) * (rect.width()) / (dmaxX - dminX) + rect.left,
                (dmaxY - dataCoords[1]) * (rect.height()) / (dmaxY - dminY) + rect.top };
        return result;
    }


    /**
     * For each series, fills screen coordinates for the visible index window and hands them to
     * drawSeries. Returns true once any series passes the skip checks.
     */
    protected boolean drawSeriesPoints(
            Canvas canvas,
            Paint paint,
            int num,
            double[] minX, double[] maxX, double[] minY,
            int[] bottoms, int[] lefts, double[] sy, double[] sx, int minVisible, int maxVisible,
            float offsetX)
    {
        float[] points = null;
        float[] xValues = null;
        boolean drawn = false;
        boolean linesReady = false;
        for (int i = 0; i < num; i++) {

            SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
            XYSeries series = dataset.getSeries(i);

            int axisIndex = series.getScaleNumber(); // index of ROI for drawing
            double ppuX = sx[0];
            double ppuY = sy[axisIndex];

            double axisMinX = minX[0];
            double axisMinY = minY[axisIndex];

            float pixelSizeX = (float)ppuX;
            // A series that labels a point clears its axis' y text labels first, so only the
            // current label remains.
            if ( seriesRenderer.mYPointsLabeled != -1 )
                renderer.clearYTextLabels(axisIndex);

            // A zero y factor means a flat or unset range, and the series is skipped.
            if ( ppuY == 0 )
                continue;

            int lenDatapoints = series.getSize();
            double[][] datapoints = series.mXY.data;
            if (lenDatapoints == 0) {
                continue;
            }
            if (minVisible >= lenDatapoints || datapoints.length == 0) {
                continue;
            }

            // The window is clamped to the series length; startIndex is the renderer's start index
            // measured from the window start, or 0.
            int lastVisible = maxVisible >= lenDatapoints ? lenDatapoints - 1 : maxVisible;
            int startIndex = seriesRenderer.startIndex > minVisible ? seriesRenderer.startIndex - minVisible : 0;
            int nbItems = (lastVisible - minVisible + 1);
            // Values are stored as data[column][index], and only the columns in viewable are
            // drawn.
            int[] viewable = seriesRenderer.getViewableColumns();
            int nbVisible = viewable.length;

            // The y buffer is interleaved: item j, column c lands at j * nbVisible + c. With 2
            // columns from minVisible 10, index 10 fills slots 0 and 1 and index 11 fills slots 2
            // and 3. Starting pointsIndex at -nbVisible makes the first increment land on the
            // column's own slot.
            if (points == null || points.length < nbItems * nbVisible) {
                points = new float[nbItems * nbVisible];
            }
            int firstPointsIndex = -nbVisible;
            int left = lefts[axisIndex];
            double bottom = bottoms[axisIndex];
            // Screen y of data value 0 on this axis, passed as the baseline.
            float yAxisValue = (float) (bottom - (0 - axisMinY) * ppuY);
            // The x positions are reused while the horizontal scale stays the same
            if (range.lastX != pixelSizeX || xValues == null || xValues.length < nbItems) {
                xValues = new float[nbItems];
                linesReady = false;
            }

            int pointsIndex;
            int k;
            if ( !linesReady ) {
                range.lastX = pixelSizeX;
                double[] values = datapoints[viewable[0]];
                int nbValues = Math.min(lastVisible, values.length - 1);
                // x starts at the window's first index mapped with the shared x scale and offsetX,
                // then advances one pixel step per index.
                float xv = (float) ((left + offsetX) + ppuX * (minVisible - axisMinX));
                pointsIndex = firstPointsIndex;
                for (k = minVisible; k <= nbValues; k++) {
                    xValues[k - minVisible] = xv;
                    pointsIndex += nbVisible;
                    points[pointsIndex] = (float) (bottom - (values[k] - axisMinY) * ppuY);
                    xv += pixelSizeX;
                }
                for (int col = 1; col < nbVisible; col++) {
                    values = datapoints[viewable[col]];
                    nbValues = Math.min(lastVisible, values.length - 1);
                    pointsIndex = firstPointsIndex + col;
                    for (k = minVisible; k <= nbValues; k++) {
                        pointsIndex += nbVisible;
                        points[pointsIndex] = (float) (bottom - (values[k] - axisMinY) * ppuY);
                    }
                }
                linesReady = true;
            } else {
                pointsIndex = firstPointsIndex;
                k = 0;
                for (int col = 0; col < nbVisible; col++) {
                    double[] values = datapoints[viewable[col]];
                    int nbValues = Math.min(lastVisible, values.length - 1);
                    pointsIndex = firstPointsIndex + col;
                    for (k = minVisible; k <= nbValues; k++) {
                        pointsIndex += nbVisible;
                        points[pointsIndex] = (float) (bottom - (values[k] - axisMinY) * ppuY);
                    }
                }
            }

            // After the loops, k is one past the last index written and pointsIndex is the last
            // slot written, so the label uses that point's screen y and the labelled column's
            // value at k - 1. A window with no values leaves pointsIndex negative and nothing is
            // drawn.
            if (points.length > 0 && pointsIndex >= 0) {
                if ( seriesRenderer.mYPointsLabeled != -1 )
                    renderer.addYTextLabel(points[pointsIndex],
                            AxisTicks.formatValue(
                                    datapoints[seriesRenderer.mYPointsLabeled][k - 1]), axisIndex);
                // x positions go in as pointsArray and the interleaved y values as offsetsArray.
                drawSeries(
                        series, canvas, paint, xValues, points, seriesRenderer, yAxisValue, i, startIndex, nbItems);
            }
            drawn = true;
        }
        return drawn;
    }

    /**
     * Called after the series and panel frames, just before the legend.
     */
    protected void drawUnderlay(Canvas canvas, Paint paint, int x, int width) {
        // Hook for subclasses
    }

    /**
     * Called after the ticks and grid, before the series.
     */
    protected void drawOverlay(Canvas canvas, Paint paint, int left, int right, int top, int bottom) {
        // Hook for subclasses
    }

    /**
     * Base charts report no series as renderable.
     */
    public boolean isRenderable(SimpleSeriesRenderer simpleSeriesRenderer, int unused) {
        return false;
    }

    /**
     * drawLines ignores the returned value; the base version draws nothing.
     */
    protected double[] drawPointLabel(Canvas canvas, Paint paint, TextPaint textPaint, int axisIndex, int left, int right, int top, int bottom, float offsetX, Point p) {
        return null;
    }

    /**
     * Returns the type of the XY chart.
     *
     * @return the chart type
     */
    public abstract String getChartType();
    /**
     * Receives maxVisible from drawChart.
     */
    protected void drawExtras(int maxTicksXX) {}
    /**
     * Returning true makes drawChart call drawExtras every frame.
     */
    protected boolean needsExtraLabels() { return true; }
}
