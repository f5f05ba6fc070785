package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for AChartEngine's DefaultRenderer (org.achartengine.renderer), which no registry
 * serves: the chart-wide settings (title, background, legend, margins) and the series renderers,
 * one per series of the dataset, in the same order.
 */
public class DefaultRenderer implements Serializable {
    public static final int TEXT_COLOR = Color.LTGRAY;

    private String chartTitle = "";
    private float chartTitleTextSize = 15;
    private int backgroundColor = Color.BLACK;
    private boolean applyBackgroundColor;
    private boolean showLegend = true;
    private float legendTextSize = 12;
    private boolean inScroll;
    private int[] margins = new int[] { 20, 30, 10, 20 };
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();

    public String getChartTitle() {
        return chartTitle;
    }

    public void setChartTitle(String title) {
        chartTitle = title;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public void setChartTitleTextSize(float textSize) {
        chartTitleTextSize = textSize;
    }

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.remove(renderer);
    }

    /**
     * Null past the last renderer, so a series without one is skipped.
     */
    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return index < renderers.size() ? renderers.get(index) : null;
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public SimpleSeriesRenderer[] getSeriesRenderers() {
        return renderers.toArray(new SimpleSeriesRenderer[renderers.size()]);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    /**
     * A chart in a scrolling parent is drawn over its whole measured size, not its clip.
     */
    public boolean isInScroll() {
        return inScroll;
    }

    public void setInScroll(boolean inScroll) {
        this.inScroll = inScroll;
    }

    /**
     * Top, left, bottom and right, in pixels.
     */
    public int[] getMargins() {
        return margins;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }
}
