package org.achartengine.chart;

/**
 * Stands in for AChartEngine's PointStyle (org.achartengine.chart), which no registry serves: the
 * marker style of an XY series. The project's charts only know the plain point.
 */
public enum PointStyle {
    POINT
}
