package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * Stands in for AChartEngine's XYSeriesRenderer (org.achartengine.renderer), which no registry
 * serves: a series renderer with a point style and a line width.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private PointStyle pointStyle = PointStyle.POINT;
    private float lineWidth = 1;

    public float maxBarWidth;

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
