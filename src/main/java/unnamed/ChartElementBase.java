/*
 * Holds a chart drawing and, when it is an XYChart, that chart's multi-series renderer, so
 * subclasses can read an axis range and set an axis's visible X span and Y limits.
 */
package unnamed;

import org.achartengine.renderer.XYMultipleSeriesRenderer;

public abstract class ChartElementBase {

    protected ChartDrawingBase source;
    protected XYMultipleSeriesRenderer renderer;

    public ChartElementBase(ChartDrawingBase source) {
        this.source = source;
        // renderer stays null unless source is an XYChart, and every method below dereferences it.
        if (source instanceof XYChart) renderer = ((XYChart) source).getRenderer();
    }

    public double[] getRange(int axis) {
        return renderer.getRange(axis);
    }

    /**
     * Writes x as the X-axis minimum and y as the X-axis maximum; on a MainChart the pair is first
     * passed through clampRange and the clamped values are used.
     */
    protected void setPoint(double x, double y, int axis) {
        double[] p = {x, y};
        if (source instanceof MainChart) p = ((MainChart) source).clampRange(x, y);
        renderer.setXAxisMin(p[0], axis);
        renderer.setXAxisMax(p[1], axis);
    }

    /**
     * Both Y limits go to the same axis index, with no check that yMin is below yMax.
     */
    protected void setLimits(double yMin, double yMax, int axis) {
        renderer.setYAxisMin(yMin, axis);
        renderer.setYAxisMax(yMax, axis);
    }
}
