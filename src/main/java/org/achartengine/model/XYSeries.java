/*
 * Stores rows of y values addressed by position, which also serves as the x value, and answers
 * min/max queries over position ranges. Each row passes through updateBounds, which widens the
 * overall bounds and feeds the row's minimum and maximum into two PageIndex structures. One keeps
 * each page sorted by ascending minimum, the other by descending maximum. prevAddMin and
 * prevAddMax link each row to the one before, so rows must be fed in order from 0. Edits other
 * than appending reset that state and rebuild both indexes.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.SeriesBuffer;

public class XYSeries implements Serializable {
    public int mScaleNumber;
    protected String mTitle;

    public final SeriesBuffer mXY = new SeriesBuffer();
    public boolean isSelected;

    /**
     * Sentinels: while constMin or constMax holds its sentinel, getRange computes that bound from
     * the data; any other value is returned as a fixed bound.
     */
    public final double CONST_MIN = -Double.MAX_VALUE;
    public double constMin = CONST_MIN;
    public final double CONST_MAX = Double.MAX_VALUE;
    public double constMax = CONST_MAX;

    /**
     * Copied into both PageIndex instances when they are built, while updateMinIndex and
     * updateMaxIndex read this field directly, so it must not change afterwards or page offsets
     * stop matching.
     */
    public int pageSize = 150;
    private final PageIndex mAscMins = new PageIndex(pageSize);
    private final PageIndex mAscMaxs = new PageIndex(pageSize);
    /**
     * Start as inverted extremes, so an empty series has min above max and the first row sets all
     * four.
     */
    private double mMinX = Double.MAX_VALUE;
    private double mMaxX = -Double.MAX_VALUE;
    private double mMinY = Double.MAX_VALUE;
    private double mMaxY = -Double.MAX_VALUE;

    /**
     * Carry-over from the previous row: [0] its position, [1] its value, [2] the index position it
     * was last inserted at, and [3] the direction of change, with 0 when no directly preceding row
     * was seen.
     */
    private double[] prevAddMin = new double[4];
    private double[] prevAddMax = new double[4];
    /**
     * Reused by getRange, so each call overwrites the array that the previous call returned.
     */
    double[] range = new double[2];

    public XYSeries(String title, int scaleNumber) {
        mTitle = title;
        mScaleNumber = scaleNumber;
        // Sets the bounds to their empty sentinels and indexes any rows the buffer already holds.
        this.recomputeBounds();
    }

    public XYSeries(String title) {
        this(title, 0);
    }

    public int getScaleNumber() {
        return mScaleNumber;
    }

    /**
     * The carry-over and indexes are reset before storing, because recomputeBounds rebuilds them
     * from row 0 and would otherwise add entries on top of stale ones.
     */
    public synchronized void setData(final double[]... rows) {
        prevAddMin = new double[4];
        prevAddMax = new double[4];
        mAscMins.clear();
        mAscMaxs.clear();
        mXY.setAll(rows);
        this.recomputeBounds();
    }

    /**
     * Same reset as setData, since overwritten rows can shift minima and maxima anywhere from
     * startIndex on.
     */
    public synchronized void setDataAt(int startIndex, final double[]... rows) {
        prevAddMin = new double[4];
        prevAddMax = new double[4];
        mAscMins.clear();
        mAscMaxs.clear();
        mXY.setData(startIndex, rows);
        this.recomputeBounds();
    }

    private void recomputeBounds() {
        mMinX = Double.MAX_VALUE;
        mMaxX = -Double.MAX_VALUE;
        mMinY = Double.MAX_VALUE;
        mMaxY = -Double.MAX_VALUE;

        // Rows are fed in ascending order because each update reads the carry-over left by the
        // previous row.
        for (int i = 0, n = getSize(); i < n; i++) {
            updateBounds(i, mXY.minAt(i), mXY.maxAt(i));
        }
    }

    private void updateBounds(final int index, final double xMin, final double xMax) {
        // X bounds are row positions, matching getX.
        mMinX = Math.min(mMinX, index);
        mMaxX = Math.max(mMaxX, index);
        mMinY = Math.min(mMinY, xMin);
        mMaxY = Math.max(mMaxY, xMax);
        // Row 0 has no predecessor, so the carry-over is seeded with its own values;
        // updateMinIndex then finds no row at position -1 and appends row 0 as the first entry of
        // page 0.
        if (index == 0) {
            prevAddMin[0] = 0;
            prevAddMin[1] = xMin;
            prevAddMin[2] = 0;
            prevAddMin[3] = +1;
            prevAddMax[0] = 0;
            prevAddMax[1] = xMax;
            prevAddMax[2] = 0;
            prevAddMax[3] = -1;
        }
        updateMinIndex(index, xMin);
        updateMaxIndex(index, xMax);
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Bounds and both indexes are then rebuilt from the remaining rows.
     */
    public synchronized void removeData(final int index) {
        mXY.removeRow(index);
        rebuildIndexes();
    }

    public synchronized void appendPoint(final double... values) {
        mXY.appendRow(values);
        // Only the new last row is indexed, using the carry-over left by the previous last row.
        // values must hold at least one number, since minOf and maxOf read values[0].
        updateBounds(mXY.getSize() - 1, minOf(values), maxOf(values));
    }

    /**
     * Both indexes are rebuilt, so the point is not listed twice in its page.
     */
    public synchronized void insertPoint(final int index, double... values) {
        mXY.setRow(index, values);
        rebuildIndexes();
    }

    /**
     * A changed or removed row moves the minimum and maximum, so the tracking state and both
     * indexes are reset and rebuilt from index 0.
     */
    private void rebuildIndexes() {
        prevAddMin = new double[4];
        prevAddMax = new double[4];
        mAscMins.clear();
        mAscMaxs.clear();
        this.recomputeBounds();
    }

    /**
     * Example: {3, -1, 7} gives -1.
     */
    static final double minOf(final double[] values) {
        double min = values[0];
        for (double v : values)
            if (min > v)
                min = v;
        return min;
    }

    static final double maxOf(final double[] values) {
        double max = values[0];
        for (double v : values)
            if (max < v)
                max = v;
        return max;
    }

    // Keeps the page of indices sorted by ascending minimum, skipping points that rise after the previous one.
    private void updateMinIndex(final int index, double v) {
        // Offset of the row within its page; 0 marks a row that opens a page, which is never
        // skipped.
        int approxOffset = index % pageSize;
        int pos = 0, left, right, offset;
        // A row directly after the previous one that is lower removes the previous entry, unless
        // that entry was skipped or this row opens a page. A row that is not lower is not stored.
        // Each skipped row's minimum is at least its predecessor's, so a range minimum lies at a
        // stored row or at a range end, which minOfPage reads directly.
        if (prevAddMin[0] == index - 1) {
            if (prevAddMin[1] > v) {
                if (prevAddMin[3] != 1 && approxOffset != 0) {
                    mAscMins.removeIndex((int) prevAddMin[2]);
                }
                prevAddMin[3] = -1;
            }
            else {
                prevAddMin[3] = 1;
                if (approxOffset != 0) {
                    prevAddMin[0] = index;
                    prevAddMin[1] = v;
                    return;
                }
            }
        }
        else
            prevAddMin[3] = 0;

        // left is the page's first position and right its last filled one, so the search stays
        // inside this row's page.
        left = mAscMins.pageStart(index);
        right = mAscMins.pageEnd(index);
        if (approxOffset == 0) {
            mAscMins.addIndex(index);
            offset = left;
        }
        else {
            offset = left;
            // Finds the first position whose row minimum is not below v, keeping the page
            // ascending. Example with minima 5, 3, 4, 2: row 0 is appended, row 1 removes it and
            // takes position 0, row 2 is skipped as rising, and row 3 lands before row 1, giving
            // the page [3, 1].
            while (left <= right) {
                pos = ((right - left) / 2) + left;
                if (v > mXY.minAt(mAscMins.getIndex(pos))) {
                    pos++;
                    offset = pos;
                    left = pos;
                }
                else {
                    offset = pos;
                    right = pos - 1;
                }
            }
            mAscMins.insertIndex(offset, index);
        }
        // Recording the insert position lets the next row remove this entry if that row turns out
        // lower.
        prevAddMin[0] = index;
        prevAddMin[1] = v;
        prevAddMin[2] = offset;
    }

    // Keeps the page of indices sorted by descending maximum, skipping points that fall after the previous one.
    private void updateMaxIndex(final int index, double v) {
        // Mirror of updateMinIndex with the comparisons reversed: a higher row replaces the
        // previous entry, a row that is not higher is skipped except at a page start, and each
        // page stays sorted by descending maximum.
        int approxOffset = index % pageSize;
        int pos = 0, left, right, offset;
        if (prevAddMax[0] == index - 1) {
            if (prevAddMax[1] < v) {
                if (prevAddMax[3] != -1 && approxOffset != 0) {
                    mAscMaxs.removeIndex((int) prevAddMax[2]);
                }
                prevAddMax[3] = 1;
            }
            else {
                prevAddMax[3] = -1;
                if (approxOffset != 0) {
                    prevAddMax[0] = index;
                    prevAddMax[1] = v;
                    return;
                }
            }
        }
        else
            prevAddMin[3] = 0;

        left = mAscMaxs.pageStart(index);
        right = mAscMaxs.pageEnd(index);
        if (approxOffset == 0) {
            mAscMaxs.addIndex(index);
            offset = left;
        }
        else {
            offset = left;
            while (left <= right) {
                pos = ((right - left) / 2) + left;
                // Moves right past every entry with a larger maximum, so v lands before the first
                // entry whose maximum is not above it.
                if (v < mXY.maxAt(mAscMaxs.getIndex(pos))) {
                    pos++;
                    offset = pos;
                    left = pos;
                }
                else {
                    offset = pos;
                    right = pos - 1;
                }
            }
            mAscMaxs.insertIndex(offset, index);
        }
        prevAddMax[0] = index;
        prevAddMax[1] = v;
        prevAddMax[2] = offset;
    }

    public synchronized double getX(int index) {
        return index;
    }

    public final synchronized int getSize() {
        return mXY.getSize();
    }

    public synchronized double getMinX() {
        return mMinX;
    }

    public synchronized double getMinY() {
        return mMinY;
    }

    public synchronized double getMaxX() {
        return mMaxX;
    }

    public synchronized double getMaxY() {
        return mMaxY;
    }

    public synchronized double[] getRange(int startIndex, int endIndex) {
        // mAscMins answers only the lower bound and mAscMaxs only the upper, each from its own
        // page order.
        range[0] = constMin != CONST_MIN ? constMin : mAscMins.getMin(startIndex, endIndex);
        range[1] = constMax != CONST_MAX ? constMax : mAscMaxs.getMax(startIndex, endIndex);
        return range;
    }

    // Point indices split into pages, with the pages kept ordered by their extreme value for range queries.
    class PageIndex {
        /**
         * Hold the result of the most recent getMin or getMax call.
         */
        double minResult;
        double maxResult;
        /**
         * Row positions cut into pages of pageSize: flat position p sits at pages[p / pageSize][p
         * % pageSize], and page n holds the rows numbered n * pageSize up to the next page.
         */
        private ArrayList<ArrayList<Integer>> pages;
        /**
         * Page numbers ordered by each page's first entry; pages that changed are only re-placed
         * at the next query.
         */
        private ArrayList<Integer> minPageOrder;
        private ArrayList<Integer> maxPageOrder;
        /**
         * A set, so a page changed many times is re-placed once.
         */
        private Set<Integer> dirtyPages;
        int pageSize;
        int count;
        double[] scratch;

        public PageIndex(int pageSize) {
            this.pageSize = 50;
            this.count = 0;
            this.scratch = new double[] { 0, 0 };
            this.pages = new ArrayList<ArrayList<Integer>>();
            this.maxPageOrder = new ArrayList<Integer>();
            this.minPageOrder = new ArrayList<Integer>();
            this.dirtyPages = new HashSet<Integer>();
            this.pageSize = pageSize;
        }

        public synchronized void clear() {
            this.count = 0;
            this.pages.clear();
            this.maxPageOrder.clear();
            this.minPageOrder.clear();
            this.dirtyPages.clear();
        }

        /**
         * result[0] is a weight: Double.MAX_VALUE when the page lies outside the range, pageSize
         * when either the page or the range contains the other, and pageSize / 2 otherwise.
         * result[1] is the candidate minimum. With pageSize 150, page 1 starts at 150: the range
         * 100..400 covers it, 200..400 gives 75, and 160..200 gives 150.
         */
        private synchronized double[] minOfPage(int pageNum, int startIndex, int endIndex, double[] result) {
            int pageStart = pageNum * this.pageSize;
            result[0] = Double.MAX_VALUE;
            if (endIndex < pageStart) {
                return result;
            }
            ArrayList<Integer> localPage = this.pages.get(pageNum);
            int pageEnd = pageStart + this.pageSize;
            if (startIndex > pageEnd)
                return result;

            // The first entry of a fully covered page holds its smallest stored minimum, so no
            // scan is needed.
            if (startIndex <= pageStart && pageEnd <= endIndex) {
                result[0] = this.pageSize;
                result[1] = mXY.minAt(localPage.get(0));
                return result;
            }
            // Range ends are read directly because the rows at either end may have been left out
            // of the index.
            double min = Math.min(mXY.minAt(startIndex), mXY.minAt(endIndex));
            int closestIndex = -1;
            // Entries are sorted by ascending minimum, so the first one inside the range is the
            // smallest stored minimum there.
            for (final int index : localPage) {
                if (startIndex <= index && endIndex >= index) {
                    closestIndex = index;
                    break;
                }
            }
            if (closestIndex != -1) {
                min = Math.min(mXY.minAt(closestIndex), min);
            }
            if (startIndex < pageStart || endIndex > pageEnd) {
                result[0] = this.pageSize / 2;
            }
            else {
                result[0] = this.pageSize;
            }
            result[1] = min;
            return result;
        }

        private synchronized double[] maxOfPage(int pageNum, int startIndex, int endIndex, double[] result) {
            int pageStart = pageNum * this.pageSize;
            // Same weights as minOfPage, with -Double.MAX_VALUE marking a page outside the range
            // and maxima in place of minima.
            result[0] = -Double.MAX_VALUE;
            if (endIndex < pageStart) {
                return result;
            }
            ArrayList<Integer> localPage = this.pages.get(pageNum);
            int pageEnd = pageStart + this.pageSize;
            if (startIndex > pageEnd)
                return result;

            if (startIndex <= pageStart && pageEnd <= endIndex) {
                result[0] = this.pageSize;
                result[1] = mXY.maxAt(localPage.get(0));
                return result;
            }
            double max = Math.max(mXY.maxAt(startIndex), mXY.maxAt(endIndex));
            int closestIndex = -1;
            for (final int index : localPage) {
                if (startIndex <= index && endIndex >= index) {
                    closestIndex = index;
                    break;
                }
            }
            if (closestIndex != -1) {
                max = Math.max(mXY.maxAt(closestIndex), max);
            }
            if (startIndex < pageStart || endIndex > pageEnd) {
                result[0] = this.pageSize / 2;
            }
            else {
                result[0] = this.pageSize;
            }
            result[1] = max;
            return result;
        }

        public synchronized double getMin(int startIndex, int endIndex) {
            // Pages touched since the last query are first re-placed in both page orders.
            if (dirtyPages.size() > 0) {
                for (Integer dirty : dirtyPages) {
                    insertMinPage(dirty);
                    insertMaxPage(dirty);
                }
                dirtyPages.clear();
            }
            minResult = Double.MAX_VALUE;
            scratch[0] = Double.MAX_VALUE;
            scratch[1] = Double.MAX_VALUE;

            // Pages are visited from the smallest first entry upward, and the loop stops after the
            // first page with weight pageSize. If no page overlaps the range, the result stays
            // Double.MAX_VALUE.
            for (Integer order : this.minPageOrder) {
                scratch = minOfPage(order, startIndex, endIndex, scratch);
                if (scratch[0] == Double.MAX_VALUE)
                    continue;
                minResult = Math.min(minResult, scratch[1]);
                if (scratch[0] == pageSize) {
                    break;
                }
            }
            return minResult;
        }

        public synchronized double getMax(int startIndex, int endIndex) {
            if (dirtyPages.size() > 0) {
                for (Integer dirty : dirtyPages) {
                    insertMinPage(dirty);
                    insertMaxPage(dirty);
                }
                dirtyPages.clear();
            }
            maxResult = -Double.MAX_VALUE;
            scratch[0] = -Double.MAX_VALUE;
            scratch[1] = -Double.MAX_VALUE;

            // Mirrors getMin over the descending page order; if no page overlaps the range, the
            // result stays -Double.MAX_VALUE.
            for (Integer order : this.maxPageOrder) {
                scratch = maxOfPage(order, startIndex, endIndex, scratch);
                if (scratch[0] == -Double.MAX_VALUE)
                    continue;
                maxResult = Math.max(maxResult, scratch[1]);
                if (scratch[0] == pageSize) {
                    break;
                }
            }
            return maxResult;
        }

        public synchronized void addIndex(Integer index) {
            int countForPage = this.count;
            int pageNum = index / this.pageSize;
            ArrayList<Integer> localPage;
            // At most one page is created per call, so positions must reach a new page in order.
            if (this.pages.size() <= pageNum) {
                localPage = new ArrayList<Integer>();
                this.pages.add(localPage);
            }
            else {
                localPage = this.pages.get(pageNum);
            }
            localPage.add(index);
            this.count++;
            dirtyPages.add(pageNum);
        }

        public synchronized void insertIndex(int index, Integer value) {
            int pageNum = index / this.pageSize;
            ArrayList<Integer> localPage;
            if (this.pages.size() <= pageNum) {
                localPage = new ArrayList<Integer>();
                this.pages.add(localPage);
            }
            else {
                localPage = this.pages.get(pageNum);
            }
            // Inserts at the offset within the position's page, shifting only that page's later
            // entries.
            localPage.add(index % this.pageSize, value);
            this.count++;
            dirtyPages.add(pageNum);
        }

        private synchronized void insertMaxPage(Integer pageNum) {
            ArrayList<Integer> localPage = this.pages.get(pageNum);
            // pageNum is an Integer, so remove deletes that value from the order rather than the
            // element at that position. An empty page then goes to the end; otherwise the binary
            // search places it before the first page whose first entry has a maximum not above its
            // own.
            maxPageOrder.remove(pageNum);
            int right = maxPageOrder.size() - 1;
            if (localPage.size() == 0) {
                maxPageOrder.add(pageNum);
            }
            else {
                double v = mXY.maxAt(localPage.get(0));
                if (right < 0) {
                    maxPageOrder.add(pageNum);
                }
                else {
                    int left = 0;
                    int pos = 0;
                    while (left <= right) {
                        pos = ((right - left) / 2) + left;
                        if (v < mXY.maxAt(pages.get(maxPageOrder.get(pos)).get(0))) {
                            pos++;
                            left = pos;
                        }
                        else {
                            right = pos - 1;
                        }
                    }
                    maxPageOrder.add(pos, pageNum);
                }
            }
        }

        private synchronized void insertMinPage(Integer pageNum) {
            ArrayList<Integer> localPage = this.pages.get(pageNum);
            // Same placement as insertMaxPage but ascending by minimum; remove again deletes by
            // value.
            minPageOrder.remove(pageNum);
            int right = minPageOrder.size() - 1;
            if (localPage.size() == 0) {
                minPageOrder.add(pageNum);
            }
            else {
                double v = mXY.minAt(localPage.get(0));
                if (right < 0) {
                    minPageOrder.add(pageNum);
                }
                else {
                    int left = 0;
                    int pos = 0;
                    while (left <= right) {
                        pos = ((right - left) / 2) + left;
                        if (v > mXY.minAt(pages.get(minPageOrder.get(pos)).get(0))) {
                            pos++;
                            left = pos;
                        }
                        else {
                            right = pos - 1;
                        }
                    }
                    minPageOrder.add(pos, pageNum);

                }
            }
        }

        public synchronized Integer getIndex(int index) {
            // Maps a flat position to page and offset; position 317 with pageSize 150 reads page
            // 2, offset 17.
            return this.pages.get(index / this.pageSize).get(index % this.pageSize);
        }

        public synchronized void removeIndex(int index) {
            int pageNum = index / this.pageSize;
            // Removes by position through the int overload, unlike removeIndexValue.
            this.pages.get(pageNum).remove(index % this.pageSize);
            dirtyPages.add(pageNum);
            this.count--;
        }

        public synchronized void removeIndexValue(Integer index) {
            int pageNum = index / this.pageSize;
            // index is an Integer here, so the entry equal to that row position is removed from
            // the page it maps to.
            this.pages.get(pageNum).remove(index);
            dirtyPages.add(pageNum);
            this.count--;
        }

        public synchronized int pageStart(int index) {
            // Rounds down to the page's first position; 317 gives 300 with pageSize 150.
            return index - index % this.pageSize;
        }

        public synchronized int pageEnd(int index) {
            // Last filled position of the page: with pageSize 150, position 317 gives 304 when
            // page 2 holds five entries, or 300 when page 2 has not been created yet.
            int offset = this.pages.size() == index / this.pageSize ? 0 : this.pages
                    .get(index / this.pageSize).size() - 1;
            return index - index % this.pageSize + offset;
        }
    }
}
