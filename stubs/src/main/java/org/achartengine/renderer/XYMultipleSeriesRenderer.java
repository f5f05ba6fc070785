package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.model.CrosshairPoint;

/**
 * Stands in for AChartEngine's XYMultipleSeriesRenderer (org.achartengine.renderer), which no
 * registry serves: the settings of an XY chart with several scales (one per pane), the visible
 * range of each scale, pan and zoom limits, and the values the drawing code leaves for the touch
 * code (pixels per unit, bar width, offset). A scale is created the first time it is named.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
    /**
     * A range end that has not been set.
     */
    private static final double NULL_VALUE = Double.MAX_VALUE;

    public enum Orientation {
        HORIZONTAL(0), VERTICAL(90);

        private final int angle;

        Orientation(int angle) {
            this.angle = angle;
        }

        public int getAngle() {
            return angle;
        }
    }

    /**
     * One scale: its visible range, the range it started with, its title and labels.
     */
    private static class Scale {
        double minX = NULL_VALUE;
        double maxX = -NULL_VALUE;
        double minY = NULL_VALUE;
        double maxY = -NULL_VALUE;
        final double[] initialRange = { NULL_VALUE, -NULL_VALUE, NULL_VALUE, -NULL_VALUE };
        String title = "";
        int yLabels = 5;
        Paint.Align yLabelsAlign = Paint.Align.CENTER;
        Paint.Align yAxisAlign = Paint.Align.LEFT;
        final Map<Double, String> yTextLabels = new LinkedHashMap<Double, String>();
    }

    private final List<Scale> scales = new ArrayList<Scale>();

    public CrosshairPoint crosshair = new CrosshairPoint();
    public int labelsColor = TEXT_COLOR;
    public int pressedColor = Color.argb(0x80, 0x80, 0x80, 0x80);
    public PathEffect mAnnotationPath = new DashPathEffect(new float[] { 10, 5 }, 0);
    public String copyRightTxt = "";
    public String copyRightTxt1 = "";

    /**
     * Radius in pixels within which a touch hits a point, a line or a button.
     */
    public double touchArea;

    /**
     * Written by the drawing code on every frame: pixels per unit of x (axis 0) and of y per
     * scale, half the bar width, and the shift that keeps the last bar inside the plot.
     */
    public double ppuX;
    public double[] ppuY = new double[0];
    public float halfBar;
    public float offsetX;

    /**
     * Bars the view may pan past the last bar, for studies drawn ahead of the data.
     */
    public int panLimitsOffset;

    private Orientation orientation = Orientation.HORIZONTAL;
    private float axisTitleTextSize = 12;
    private float labelsTextSize = 10;
    private int textColor = TEXT_COLOR;
    private int axesColor = TEXT_COLOR;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private int marginsColor = Color.BLACK;
    private boolean showAxes = true;
    private boolean showGridX;
    private boolean showGridY;
    private boolean showDetails;
    private boolean fitYToVisible;
    private boolean xRoundedLabels = true;
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;
    private boolean interactive;
    private double[] panLimits;
    private double[] zoomLimits;
    private int xLabels = 5;
    private float xLabelsAngle;
    private float yLabelsAngle;
    private float xLabelSpacing = 60;
    private float yLabelSpacing = 30;
    private float pointSize = 3;
    private double barSpacing;
    private final PathEffect dashEffect = new DashPathEffect(new float[] { 5, 5 }, 0);

    public XYMultipleSeriesRenderer() {
        this(1);
    }

    public XYMultipleSeriesRenderer(int scaleNumber) {
        for (int i = 0; i < scaleNumber; i++) {
            scale(i);
        }
    }

    private Scale scale(int index) {
        while (scales.size() <= index) {
            scales.add(new Scale());
        }
        return scales.get(index);
    }

    public int getScalesCount() {
        return scales.size();
    }

    /**
     * Resets the range, title and labels of a scale.
     */
    public void initAxesRangeForScale(int index) {
        scale(index);
        scales.set(index, new Scale());
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public void setAxisTitleTextSize(float textSize) {
        axisTitleTextSize = textSize;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsTextSize(float textSize) {
        labelsTextSize = textSize;
    }

    /**
     * Line spacing of multi-line x labels.
     */
    public int getXLabelsLineSpacing() {
        return (int) labelsTextSize;
    }

    /**
     * The title of a scale is its legend line, written at the top of its pane.
     */
    public String getYTitle(int scale) {
        return scale(scale).title;
    }

    public void setYTitle(String title) {
        setYTitle(title, 0);
    }

    public void setYTitle(String title, int scale) {
        scale(scale).title = title;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public int getXLabelsColor() {
        return TEXT_COLOR;
    }

    public int getYLabelsColor(int scale) {
        return TEXT_COLOR;
    }

    /**
     * Colour of the box behind a y text label.
     */
    public int getYTextLabelsColor(int scale) {
        return Color.DKGRAY;
    }

    public PathEffect getDashEffect() {
        return dashEffect;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public void setShowAxes(boolean showAxes) {
        this.showAxes = showAxes;
    }

    public boolean isShowLabels() {
        return true;
    }

    /**
     * Grid lines at the x ticks.
     */
    public boolean isShowGridX() {
        return showGridX;
    }

    /**
     * Grid lines at the y ticks.
     */
    public boolean isShowGridY() {
        return showGridY;
    }

    public void setShowGrid(boolean showGrid) {
        showGridX = showGrid;
        showGridY = showGrid;
    }

    public boolean isShowCustomTextGrid() {
        return false;
    }

    /**
     * The name and values of the series in the chart's title line.
     */
    public boolean isShowDetails() {
        return showDetails;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    public boolean isAntialiasing() {
        return true;
    }

    /**
     * Fits each scale's y range to the values in the visible x window.
     */
    public boolean isFitYToVisible() {
        return fitYToVisible;
    }

    public void setFitYToVisible(boolean fit) {
        fitYToVisible = fit;
    }

    public boolean isXRoundedLabels() {
        return xRoundedLabels;
    }

    public void setXRoundedLabels(boolean rounded) {
        xRoundedLabels = rounded;
    }

    public double getXAxisMin() {
        return getXAxisMin(0);
    }

    public double getXAxisMax() {
        return getXAxisMax(0);
    }

    public void setXAxisMin(double min) {
        setXAxisMin(min, 0);
    }

    public void setXAxisMax(double max) {
        setXAxisMax(max, 0);
    }

    public double getXAxisMin(int scale) {
        return scale(scale).minX;
    }

    public double getXAxisMax(int scale) {
        return scale(scale).maxX;
    }

    public double getYAxisMin(int scale) {
        return scale(scale).minY;
    }

    public double getYAxisMax(int scale) {
        return scale(scale).maxY;
    }

    public boolean isMinXSet(int scale) {
        return scale(scale).minX != NULL_VALUE;
    }

    public boolean isMaxXSet(int scale) {
        return scale(scale).maxX != -NULL_VALUE;
    }

    public boolean isMinYSet(int scale) {
        return scale(scale).minY != NULL_VALUE;
    }

    public boolean isMaxYSet(int scale) {
        return scale(scale).maxY != -NULL_VALUE;
    }

    /**
     * The first value set for a range end is also kept as the initial range of the scale.
     */
    public void setXAxisMin(double min, int scale) {
        Scale s = scale(scale);
        if (!isMinXSet(scale)) {
            s.initialRange[0] = min;
        }
        s.minX = min;
    }

    public void setXAxisMax(double max, int scale) {
        Scale s = scale(scale);
        if (!isMaxXSet(scale)) {
            s.initialRange[1] = max;
        }
        s.maxX = max;
    }

    public void setYAxisMin(double min, int scale) {
        Scale s = scale(scale);
        if (!isMinYSet(scale)) {
            s.initialRange[2] = min;
        }
        s.minY = min;
    }

    public void setYAxisMax(double max, int scale) {
        Scale s = scale(scale);
        if (!isMaxYSet(scale)) {
            s.initialRange[3] = max;
        }
        s.maxY = max;
    }

    /**
     * {minX, maxX, minY, maxY} of the scale.
     */
    public double[] getRange(int scale) {
        Scale s = scale(scale);
        return new double[] { s.minX, s.maxX, s.minY, s.maxY };
    }

    public void setRange(double[] range) {
        setRange(range, 0);
    }

    public void setRange(double[] range, int scale) {
        setXAxisMin(range[0], scale);
        setXAxisMax(range[1], scale);
        setYAxisMin(range[2], scale);
        setYAxisMax(range[3], scale);
    }

    public boolean isInitialRangeSet() {
        return isInitialRangeSet(0);
    }

    public boolean isInitialRangeSet(int scale) {
        return scale < scales.size();
    }

    public double[] getInitialRange(int scale) {
        return scale(scale).initialRange.clone();
    }

    /**
     * {minX, maxX, minY, maxY} that panning may not leave.
     */
    public double[] getPanLimits() {
        return panLimits;
    }

    public void setPanLimits(double[] limits) {
        panLimits = limits;
    }

    /**
     * {minX, maxX, minY, maxY} that zooming out may not pass.
     */
    public double[] getZoomLimits() {
        return zoomLimits;
    }

    public void setZoomLimits(double[] limits) {
        zoomLimits = limits;
    }

    public boolean isPanEnabled() {
        return panXEnabled || panYEnabled;
    }

    public boolean isPanXEnabled() {
        return panXEnabled;
    }

    public boolean isPanYEnabled() {
        return panYEnabled;
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        panXEnabled = enabledX;
        panYEnabled = enabledY;
    }

    public boolean isZoomEnabled() {
        return zoomXEnabled || zoomYEnabled;
    }

    public boolean isZoomXEnabled() {
        return zoomXEnabled;
    }

    public boolean isZoomYEnabled() {
        return zoomYEnabled;
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        zoomXEnabled = enabledX;
        zoomYEnabled = enabledY;
    }

    /**
     * An interactive chart lets touches it has not used through to the view's click handling.
     */
    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setXLabels(int count) {
        xLabels = count;
    }

    public int getYLabels() {
        return getYLabels(0);
    }

    public int getYLabels(int scale) {
        return scale(scale).yLabels;
    }

    public void setYLabels(int count) {
        setYLabels(count, 0);
    }

    public void setYLabels(int count, int scale) {
        scale(scale).yLabels = count;
    }

    public void setXLabelsAngle(float angle) {
        xLabelsAngle = angle;
    }

    public void setYLabelsAngle(float angle) {
        yLabelsAngle = angle;
    }

    /**
     * Pixels between x ticks.
     */
    public float getXLabelSpacing() {
        return xLabelSpacing;
    }

    public void setXLabelSpacing(float spacing) {
        xLabelSpacing = spacing;
    }

    /**
     * Pixels between y ticks.
     */
    public float getYLabelSpacing() {
        return yLabelSpacing;
    }

    public void setYLabelSpacing(float spacing) {
        yLabelSpacing = spacing;
    }

    public Paint.Align getXLabelsAlign() {
        return Paint.Align.CENTER;
    }

    public Paint.Align getYLabelsAlign(int scale) {
        return scale(scale).yLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align, int scale) {
        scale(scale).yLabelsAlign = align;
    }

    public Paint.Align getYAxisAlign(int scale) {
        return scale(scale).yAxisAlign;
    }

    public void setYAxisAlign(Paint.Align align, int scale) {
        scale(scale).yAxisAlign = align;
    }

    public Double[] getXTextLabelLocations() {
        return new Double[0];
    }

    public String getXTextLabel(Double x) {
        return null;
    }

    /**
     * Labels written on the y axis at the given pixel height, such as a series' last value.
     */
    public void addYTextLabel(double y, String text, int scale) {
        scale(scale).yTextLabels.put(y, text);
    }

    public void clearYTextLabels(int scale) {
        scale(scale).yTextLabels.clear();
    }

    public Double[] getYTextLabelLocations(int scale) {
        return scale(scale).yTextLabels.keySet().toArray(new Double[0]);
    }

    public String getYTextLabel(Double y, int scale) {
        return scale(scale).yTextLabels.get(y);
    }

    public float getPointSize() {
        return pointSize;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    public void setBarSpacing(double spacing) {
        barSpacing = spacing;
    }

    /**
     * touchArea in x units, at the scale of the last frame.
     */
    public double getTouchToleranceX() {
        return touchArea / ppuX;
    }

    /**
     * touchArea in y units of the scale, at the scale of the last frame.
     */
    public double getTouchToleranceY(int scale) {
        return scale < ppuY.length ? touchArea / ppuY[scale] : 0;
    }
}
