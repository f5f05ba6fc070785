package org.achartengine.renderer;

import android.graphics.Paint;

import java.io.Serializable;

/**
 * Stands in for AChartEngine's BasicStroke (org.achartengine.renderer), which no registry serves:
 * the cap, join, miter and dash pattern that XYChart.drawSeries applies to a series' paint.
 */
public class BasicStroke implements Serializable {
    private final Paint.Cap cap;
    private final Paint.Join join;
    private final float miter;
    private final float[] intervals;
    private final float phase;

    public BasicStroke(Paint.Cap cap, Paint.Join join, float miter, float[] intervals, float phase) {
        this.cap = cap;
        this.join = join;
        this.miter = miter;
        this.intervals = intervals;
        this.phase = phase;
    }

    public Paint.Cap getCap() {
        return cap;
    }

    public Paint.Join getJoin() {
        return join;
    }

    public float getMiter() {
        return miter;
    }

    /**
     * The dash pattern; null draws a solid line.
     */
    public float[] getIntervals() {
        return intervals;
    }

    public float getPhase() {
        return phase;
    }
}
