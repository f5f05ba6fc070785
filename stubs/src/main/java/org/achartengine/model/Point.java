package org.achartengine.model;

import java.io.Serializable;

/**
 * Stands in for AChartEngine's Point (org.achartengine.model), which no registry serves: a point
 * in data coordinates, used as a line end point (Line.x0, x1) and as the crosshair. Lines are
 * stored serialized, so the point is too.
 */
public class Point implements Serializable {
    private static final long serialVersionUID = 1L;

    public double mX;
    public double mY;

    /**
     * The time of the bar under mX, so a line can be placed again when the bars change.
     */
    public double mIdX;

    public boolean isDraggable = true;

    /**
     * Set on the end point being moved: Line.addPoint moves only a selected end point and drags
     * the whole line when neither is selected.
     */
    public boolean selected;

    public Point() {
    }

    public Point(double x, double y) {
        mX = x;
        mY = y;
    }

    /**
     * The scale is kept by CrosshairPoint; a plain point lives on the scale of its line.
     */
    public void setPosition(double x, double y, int scale) {
        mX = x;
        mY = y;
    }

    /**
     * True when (x, y) lies within the tolerances of this point, both in data units of the scale.
     */
    public boolean isNear(int scale, double x, double y, double xTolerance, double yTolerance) {
        return Math.abs(mX - x) <= xTolerance && Math.abs(mY - y) <= yTolerance;
    }

    public Point copy() {
        Point p = new Point(mX, mY);
        p.mIdX = mIdX;
        p.isDraggable = isDraggable;
        p.selected = selected;
        return p;
    }

    @Override
    public String toString() {
        return "(" + mX + ", " + mY + ")";
    }
}
