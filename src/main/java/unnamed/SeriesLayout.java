/*
 * Lays out one horizontal lane per distinct y-axis scale number of the chart's dataset, stacked
 * top to bottom inside a bounds rectangle, and lets touch code hit-test, resize and expand those
 * lanes. layoutRects builds the lanes either from saved height fractions (weights) or from a
 * default split. toggleExpand saves the current fractions through computeWeights before giving one
 * lane the full height, so the next layoutRects restores them. pickIndex chooses a mode for
 * adjustRects: either one active lane whose value offset shrinks, or an anchor and neighbor pair
 * whose shared edge is dragged. The rects map is shared by all of these, and its insertion order
 * is the lane order.
 */
package unnamed;

import android.graphics.Rect;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class SeriesLayout {

    public XYChart renderer;

    public SeriesLayout(XYChart r) {
        renderer=r;
    }
    public int activeIndex = -1;
    /**
     * Keyed by scale number. Its insertion order is the top-to-bottom lane order that applyWeights
     * and computeWeights both walk, so their arrays line up index by index.
     */
    public final LinkedHashMap<Integer, Rect> rects = new LinkedHashMap<Integer, Rect>();
    /**
     * Per-lane offsets for adjustRects. pickIndex seeds an entry at 0.0 before a lane becomes
     * active, and adjustRects needs that entry because it unboxes it directly.
     */
    private LinkedHashMap<Integer, Double> offsets = new LinkedHashMap<Integer, Double>();
    private LinkedHashMap<Integer, Double> scaledValues = new LinkedHashMap<Integer, Double>();
    /**
     * Pixel space added below the previous lane before each lane's top.
     */
    int gap = 0;
    public int expandedIndex = -1;
    /**
     * Never assigned in this class. applyWeights, computeWeights and toggleExpand read this field,
     * while layoutRects uses its own argument.
     */
    public Rect bounds;

    public int hoverIndex;
    public boolean anyHit;
    public int anchorSeries;
    public int neighborSeries;
    public boolean pairFound;
    public boolean singleFound;
    /** Set by {@link #updateExpanded}: true when there was a hit but no hovered index. */
    public boolean snapped;
    public boolean highlighted;

    /**
     * In single mode (activeIndex set), the active lane's offset drops by decrement, clamped at 0.
     * The stored scaled value becomes (yMax - yMin) * offset / laneHeight, so a range of 100,
     * height 200 and offset 50 give 25. Otherwise the anchor lane's bottom moves to point and the
     * neighbor's top moves by the same delta. For adjacent lanes 0..300 and 300..400 with point
     * 250, both edges land on 250.
     */
    public void adjustRects(float point, double minHeight, double minRemainingHeight, float decrement) {
        double beta = minRemainingHeight * 2;
        if (activeIndex != -1) {
            final Rect r = rects.get(activeIndex);
            double offset = offsets.get(activeIndex);
            offset -= decrement;
            if (offset <= 0)
                offset = 0;
            offsets.put(activeIndex, offset);
            double value = valueFromHeight((float)r.height() - (float)offset, activeIndex);
            scaledValues.put(activeIndex, value);
        } else {
            final Rect r = rects.get(anchorSeries);
            final Rect or = rects.get(neighborSeries);
            if (r != null && or != null) {
                // h is the anchor's new bottom (equal to point) and oh is the neighbor's new top,
                // so both tests measure heights after the move. If either test fails, neither edge
                // moves.
                float delta = r.bottom - point;
                float h = r.bottom - delta;
                float oh = or.top - delta;

                // Only apply delta if both rects would keep at least twice minRemainingHeight
                if (h - r.top >= beta && or.bottom - oh >= beta) {
                    r.bottom -= delta;
                    or.top -= delta;
                }
            }
        }
    }

    /**
     * Passes laneHeight minus the title text size into valueFromHeight, which subtracts it from
     * laneHeight again. The result is therefore (yMax - yMin) * titleTextSize / laneHeight; with
     * range 100, text size 20 and height 200 it returns 10.
     */
    public double heightOf(int seriesIndex) {
        double fraction = (rects.get(seriesIndex).height() - renderer.renderer.getChartTitleTextSize());
        double valueOnSeriesRange = valueFromHeight((float)fraction, seriesIndex);
        return valueOnSeriesRange;
    }

    /**
     * Maps a pixel height onto the lane's y-axis range as (max - min) * (laneHeight - h) /
     * laneHeight. An h equal to the full height gives 0, and an h of 0 gives the whole range. A
     * zero-height lane makes the double division produce infinity or NaN rather than throw.
     */
    private double valueFromHeight(float h, int seriesIndex) {
        double a = renderer.renderer.getYAxisMin(seriesIndex);
        double a1 = renderer.renderer.getYAxisMax(seriesIndex);

        Rect r = rects.get(seriesIndex);

        double value = r.height() - h;

        final double normalizedHeight = (a1 - a) * value / (double)(r.height());

        return normalizedHeight;
    }

    /**
     * Returns 0.0 for lanes adjustRects has never updated.
     */
    public double getScaledValue(int seriesIndex) {
        if (!scaledValues.containsKey(seriesIndex))
            return 0.0d;
        return scaledValues.get(seriesIndex);
    }

    /**
     * Always clears activeIndex first, then returns false when the lane is missing or x lies left
     * of its right edge. A y above the band of 2 * tolerance at the lane's bottom selects single
     * mode. Otherwise it looks, in lane order, for the first non-empty lane after seriesIndex and
     * selects pair mode with that lane as neighbor, leaving activeIndex at -1. The last lane has
     * no neighbor, so it falls back to single mode. pairFound and singleFound are only ever set
     * true here.
     */
    public boolean pickIndex(int seriesIndex, float x, float y, double tolerance) {
        activeIndex = -1;
        Rect selectedRect = rects.get(seriesIndex);
        if (selectedRect == null)
            return false;
        if (selectedRect.right > x)
            return false;

        if (selectedRect.bottom - tolerance * 2 > y) {
            if (!offsets.containsKey(seriesIndex))
                offsets.put(seriesIndex, 0.0d);
            activeIndex = seriesIndex;

            singleFound = true;
            return true;
        }

        int foundIndex = -1;
        int foundSeries = -1;
        // Zero-height lanes, such as those squashed by toggleExpand, are skipped both as anchor
        // and as neighbor. If seriesIndex itself is empty, the search falls through to single
        // mode.
        for (Integer i : rects.keySet()) {
            if (rects.get(i).height() == 0)
                continue;
            if (i == seriesIndex) {
                foundIndex = i;
            }
            else if (foundIndex != -1) {
                foundSeries = i;
            }

            if (foundSeries != -1 && foundIndex != -1) {
                anchorSeries = foundIndex;
                neighborSeries = foundSeries;
                pairFound = true;
                return true;
            }
        }

        if (!offsets.containsKey(seriesIndex))
            offsets.put(seriesIndex, 0.0d);
        activeIndex = seriesIndex;

        singleFound = true;
        return true;
    }

    /**
     * A hit needs y below top + 2 * tolerance and x at most left + 2 * tolerance. hoverIndex is
     * overwritten on every call, while anyHit is only ever set true and never cleared here.
     */
    public boolean hitTest(int seriesIndex, float x, float y, double tolerance) {
        double dx = tolerance*2;
        Rect r = rects.get(seriesIndex);
        if (r == null) {
            hoverIndex = -1;
            return false;
        }
        boolean hit = r.top+dx > y
                && r.left+dx >= x;

        if (hit)
            hoverIndex = seriesIndex;
        else
            hoverIndex = -1;

        if (hit)
            anyHit = true;

        return hit;
    }

    /**
     * Uses its arguments, not the fields of the same names.
     */
    public boolean updateExpanded(boolean anyHit, int hoverIndex) {
        if (anyHit && hoverIndex == -1)
            snapped = true;
        else
            snapped = false;
        return snapped;
    }

    /**
     * Expanding first stores the current fractions in weights. Collapsing (when the selected lane
     * already spans bounds) clears expandedIndex and calls layoutRects, which reapplies those
     * weights. Squashed lanes get both top and bottom at -bounds.bottom, so they have zero height
     * and lie outside bounds. Requires bounds set and index present.
     */
    public void toggleExpand(int index) {
        if (rects.size() == 1) // Cannot expand if there's only one lane
            return;

        Rect selected = rects.get(index);
        if (selected.height() == bounds.height()) {
            expandedIndex = -1; // reset
            layoutRects(bounds);
        } else {
            // 1. Calculate the original proportions so we can restore them later
            weights = computeWeights();

            // 2. Maximize selected rect
            selected.top = bounds.top;
            selected.bottom = bounds.bottom;

            // 3. Squash others to 0 height, placed above the bounds
            for (int otherIndex : rects.keySet()) {
                if (otherIndex != index) {
                    Rect r = rects.get(otherIndex);
                    r.top = -bounds.bottom;
                    r.bottom = -bounds.bottom;
                } else {
                    expandedIndex = index;
                }
            }
        }
    }

    /**
     * Rebuilds rects from the dataset; series sharing a scale number share one lane, placed where
     * that number first appears. With n lanes and no usable weights, the height splits into n + 2
     * shares and the first lane takes three. Bounds 0..500 with three lanes and gap 0 give 2..300,
     * 300..400 and 400..500. A single lane starts at top + gap and reaches the bottom.
     */
    public synchronized void layoutRects(Rect bounds) {
        if (bounds == null)
            return;

        rects.clear();

        int size = renderer.getDataset().size();

        LinkedHashSet<Integer> keys = new LinkedHashSet<Integer>();
        for (int i = 0; i < size; i++) {
            int key = renderer.getDataset().getSeries(i).getScaleNumber();
            keys.add(key);
            rects.put(key, new Rect());
        }

        int seriesCount = keys.size();
        if (weights != null) {
            if (seriesCount == 0)
                return;

            // applyWeights places lanes inside the bounds field, not the bounds argument of this
            // call, and returning here skips the default split.
            boolean validWeights = applyWeights(weights);
            if (validWeights) {
                return;  // weights applied; skip default heights
            }

        }
        if (seriesCount == 0)
            return;
        // Default heights: with several series the first one gets three shares
        int top = bounds.top;
        int height = (bounds.bottom-bounds.top)/seriesCount;
        if (keys.size() > 1)
            height = (bounds.bottom-bounds.top)/(seriesCount+2);

        Rect last = new Rect();

        int i = 0;
        for (int k : keys) {
            last = new Rect();
            last.top = top + height*i + gap;
            if (i == 0 && seriesCount > 1) {
                last.top = top + height*i + 2;
                i += 2;
            }
            last.bottom = top + height*(++i);
            last.left = bounds.left;
            last.right = bounds.right;
            putRect(last, k);
        }

        // last is the same object stored for the final lane, so this pins its bottom to
        // bounds.bottom and absorbs any remainder lost in the integer division.
        last.bottom = bounds.bottom;
    }

    public void setWeights(double[] weights) {
        this.weights = weights;
    }

    double[] weights;

    /**
     * When the array length differs from the lane count, returns false and clears weights so later
     * layouts stop retrying. Each lane starts at the previous bottom plus gap (the first at
     * bounds.top) and is bounds.height() * weight tall, truncated to int. The last lane is then
     * pinned to bounds.bottom. Bounds 0..400, weights {0.5, 0.25, 0.25} and gap 0 give 0..200,
     * 200..300 and 300..400.
     */
    public boolean applyWeights(double[] w) {
        if (w == null)
            return false; // weights not present.

        int seriesCount = w.length;
        if (seriesCount != rects.size()) {
            weights = null; // don't try again.
            return false;
        }

        Rect bounds = this.bounds;
        int last = 0;
        Rect last_r = null;
        int i = 0;
        for (int k : rects.keySet()) {
            if (last_r != null)
                last = last_r.bottom;
            last_r = rects.get(k);

            if (i == 0)
                last_r.top = bounds.top;

            double series_h = bounds.height();
            double series_weight = w[i++];

            if (i > 1)
                last_r.top = last + gap;
            last_r.bottom = (int)(last_r.top + series_h * series_weight);
            last_r.left = bounds.left;
            last_r.right = bounds.right;
        }

        last_r.bottom = bounds.bottom;

        return true;
    }

    public int getCount() {
        return rects.size();
    }

    public Set<Integer> getKeys() {
        return rects.keySet();
    }

    public Rect getBounds() {
        return bounds;
    }

    public Rect getRect(int key) {
        return rects.get(key);
    }

    public void putRect(Rect r, int key) {
        rects.put(key, r);
    }

    /**
     * Checks currentIndex first so the lane already in use wins, then scans in lane order. Both
     * edges are exclusive, so a y exactly on a boundary between lanes matches neither and can give
     * -1.
     */
    public int findRectAt(float x, float y, int currentIndex) {
        Rect r = getRect(currentIndex);
        if (r != null && r.top < y && r.bottom > y) {
            return currentIndex;
        }
        for (int index : getKeys()) {
            r = getRect(index);
            if (r != null && r.top < y && r.bottom > y)
                return index;
        }
        return -1;
    }

    /**
     * Returns true when x lies outside the current lane's horizontal span. When x is inside, it
     * returns true only if some lane, in order, has x outside its span before a null entry is met;
     * otherwise false. Lanes built by layoutRects and applyWeights all share bounds.left and
     * bounds.right, so for those this reduces to whether x is outside the current lane.
     */
    public boolean overlapsHorizontally(float x, int currentIndex) {
        Rect r = getRect(currentIndex);
        if (r == null) return false;
        if (!(r.left > x || r.right < x)) {
            for (int index : getKeys()) {
                r = getRect(index);
                if (r == null)
                    return false;
                if (!(r.left > x || r.right < x))
                    continue;
                return true;
            }
            return false;
        } else
            return true;
    }

    /**
     * While a lane is expanded and weights are saved, returns them unchanged so the full-height
     * layout never overwrites the proportions to restore. Otherwise each entry is laneHeight /
     * boundsHeight in lane order, so 200 of 400 gives 0.5. Returns null when bounds is unset.
     */
    public double[] computeWeights() {
        if (expandedIndex != -1 && weights != null)
            return weights; // use existing weights

        if (bounds == null)
            return null;  // cannot compute, bounds is null

        double[] weights = new double[getCount()];
        int i = 0;
        for (Rect r : rects.values()) {
            if (r == null)
                return null; // no weights.
            weights[i++] = (double)r.height() / (double)bounds.height();
        }
        return weights;
    }
}
