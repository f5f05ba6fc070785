package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;

/**
 * Stands in for AChartEngine's SimpleSeriesRenderer (org.achartengine.renderer), which no registry
 * serves: how one series is drawn (colour, stroke, which data rows, where it starts and stops).
 */
public class SimpleSeriesRenderer implements Serializable {
    private int color = Color.BLUE;
    private BasicStroke stroke;
    private float chartValuesTextSize = 10;
    private int[] viewableColumns = new int[] { 0 };

    /**
     * First point drawn; the studies leave out the points their periods need.
     */
    public int startIndex;

    /**
     * Bars the series reaches past the last bar (a shifted study); the chart lets the view pan
     * that far.
     */
    public int stopIndex;

    public boolean isSelected;

    /**
     * Row whose last visible value is written on the y axis; -1 writes none.
     */
    public int mYPointsLabeled = -1;

    /**
     * Value of a constant line drawn across the series' scale; -1 draws none.
     */
    public double constValue = -1;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Null keeps the paint's own stroke.
     */
    public BasicStroke getStroke() {
        return stroke;
    }

    public float getChartValuesTextSize() {
        return chartValuesTextSize;
    }

    /**
     * The rows of the series' data that are drawn, in drawing order: {0} for a line, {0, 1, 2, 3}
     * for open, high, low and close.
     */
    public int[] getViewableColumns() {
        return viewableColumns;
    }

    public void setViewableColumns(int[] columns) {
        viewableColumns = columns;
    }
}
