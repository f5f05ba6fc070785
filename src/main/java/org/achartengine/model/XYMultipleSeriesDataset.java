/*
 * Holds an ordered list of series; every method is synchronized on the dataset.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset implements Serializable {
    private List<XYSeries> mSeries = new ArrayList<XYSeries>();

    public synchronized void setSeries(int i, XYSeries series) {
        mSeries.set(i, series);
    }

    public synchronized void addSeries(XYSeries series) {
        // A null series is ignored rather than stored.
        if (series == null)
            return;
        mSeries.add(series);
    }

    public synchronized void removeSeries(XYSeries series) {
        mSeries.remove(series);
    }

    public synchronized XYSeries getSeries(int index) {
        // An index at or past the end yields null instead of throwing.
        return mSeries.size() <= index ? null : mSeries.get(index);
    }

    public synchronized int size() {
        return mSeries.size();
    }

    public synchronized XYSeries[] getAllSeries() {
        // Returns a new array, so adding or removing series later does not change it.
        return mSeries.toArray(new XYSeries[] {});
    }
}
