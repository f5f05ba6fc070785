/*
 * Plots several chart kinds in one chart by giving each series its own sub-chart. The constructor
 * builds one sub-chart per type name, each with a dataset and renderer that hold only the matching
 * series and series renderer, and sets the sub-chart's parent to this chart. Drawing and marker
 * calls for series i go to sub-chart i with index 0, because each sub-chart holds its series at
 * position 0. addChart, replaceChart and the removal methods keep the sub-chart list, the shared
 * dataset and the renderer in step, and lay the chart out again where needed.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class CombinedChart extends XYChart {

    /**
     * Position i belongs to series i of the combined dataset; drawSeries, getMarkerWidth and
     * drawMarker index it directly.
     */
    private ArrayList<XYChart> charts=new ArrayList<XYChart>();

    /**
     * createChart tries these classes in this order and takes the first one whose getChartType
     * equals the requested name.
     */
    private Class[] chartClasses={
            TimeChart.class,
            LineChart.class,
            org.achartengine.chart.BarChart.class,
            BarChart.class,
            CandlestickChart.class,
            OhlcRenderer.class,
            HeikinAshiChart.class,
            DotChart.class,
            LineDotRenderer.class,
            HlcChart.class,
            BarForestChart.class
    };


    public CombinedChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String types[]) {
        super(dataset, renderer);
        int length=types.length;
        charts=new ArrayList<XYChart>(length);
        for (int i = 0; i < length; i++) {
            try {
                charts.add(createChart(types[i]));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
            // For an unknown name createChart returns null, which is added to the list and then
            // rejected here.
            if (charts.get(i)==null) throw new IllegalArgumentException("Unknown chart type "+types[i]);
            // The sub-chart dataset holds only series i. It stays empty when dataset.getSeries(i)
            // gives null.
            XYMultipleSeriesDataset d=new XYMultipleSeriesDataset();
            XYSeries s=dataset.getSeries(i);
            if (s!=null) {
                d.addSeries(s);
            }
            // Only bar spacing and point size are copied from the shared renderer; every other
            // setting keeps the new renderer's default.
            XYMultipleSeriesRenderer r=new XYMultipleSeriesRenderer();
            r.setBarSpacing(renderer.getBarSpacing());
            r.setPointSize(renderer.getPointSize());
            SimpleSeriesRenderer sr=renderer.getSeriesRendererAt(i);
            if (sr!=null) {
                r.addSeriesRenderer(sr);
            }
            charts.get(i).setData(d, r);
            // The bar-style sub-charts write their bar half-width into parent.renderer while
            // drawing.
            charts.get(i).parent=this;
        }
    }

    /**
     * Makes a fresh instance of each candidate with its no-argument constructor and compares type
     * names until one matches. Returns null when no class reports the given name.
     */
    private XYChart createChart(String type) throws IllegalAccessException, InstantiationException {
        XYChart chart=null;
        for (int i = 0, length=chartClasses.length; i < length && chart==null; i++) {
            XYChart candidate = (XYChart)chartClasses[i].newInstance();
            if (type.equals(candidate.getChartType())) chart=candidate;
        }
        return chart;
    }

    @Override
    protected void drawSeries(XYSeries series, Canvas canvas, Paint paint, float[] points, float[] scaled, SimpleSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex, int count) {
        // The sub-chart's dataset holds only this series, at position 0, so 0 is passed as the
        // series index.
        charts.get(seriesIndex).drawSeriesPath(canvas, paint, points, scaled, seriesRenderer, yAxisValue, 0, startIndex, count);
    }


    @Override
    public int getMarkerWidth(int i) {
        return charts.get(i).getMarkerWidth(0);
    }


    /**
     * Left empty on purpose: the combined chart draws through drawSeries, which delegates to the
     * sub-charts.
     */
    @Override
    public void drawSeriesPath(Canvas canvas, Paint paint, float[] points, float[] scaled, SimpleSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex, int count) {

    }


    @Override
    public void drawMarker(Canvas canvas, SimpleSeriesRenderer render, float x, float y, int index, Paint paint) {
        // index selects the sub-chart, and the sub-chart is given marker index 0 for its single
        // series.
        charts.get(index).drawMarker(canvas, render, x, y, 0, paint);
    }

    @Override
    public String getChartType() {
        return "Combined";
    }


    public XYChart getChart(int i) {
        return charts.get(i);
    }


    /**
     * Replaces the sub-chart at index with a new one of the given type, which takes over the old
     * sub-chart's dataset and renderer. Returns null if instantiation throws. The method is
     * synchronized against concurrent replacements on the same chart.
     */
    public synchronized XYChart replaceChart(String type, int index) {
        XYChart chart=null;
        try {
            chart= createChart(type);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        }
        XYMultipleSeriesRenderer r=charts.get(index).getRenderer();
        chart.setData(charts.get(index).getDataset(), r);
        chart.parent=this;
        charts.set(index, chart);
        return chart;
    }

    /**
     * Adds a chart that is already built and moves its series and series renderers into this
     * chart's dataset and renderer.
     */
    public XYChart addChart(XYChart chart) {
        XYMultipleSeriesDataset d2 = chart.getDataset();
        XYMultipleSeriesRenderer r2 = chart.getRenderer();
        XYMultipleSeriesRenderer r1 = getRenderer();
        charts.add(chart);
        chart.parent = this;
        for (int i = 0; i < d2.size(); i++) {
            XYSeries s = d2.getSeries(i);
            // id keys the scale settings checked against the layout's keys.
            int id = s.getScaleNumber();
            getDataset().addSeries(s);
            // The series renderer at i is paired with the series at i, so the added chart's
            // dataset and renderer must be in the same order.
            r1.addSeriesRenderer(r2.getSeriesRendererAt(i));
            // first series on this scale: copy the scale settings over
            if (!layout.getKeys().contains(id)) {
                r1.initAxesRangeForScale(id);
                r1.setYLabels(r2.getYLabels(), id);
                r1.setYLabelsAlign(r2.getYLabelsAlign(id), id);
                r1.setYAxisAlign(r2.getYAxisAlign(id), id);
                layout.layoutRects(layout.getBounds());
            }
        }
        return chart;
    }

    /**
     * Same as removeChartsOf, followed by the layout update.
     */
    public void removeCharts(int seriesIndex) {
        removeChartsOf(seriesIndex, false);
    }

    /**
     * Removes every sub-chart whose selectedIndex equals seriesIndex, together with its first
     * series and series renderer. intermidiate true skips the layout update, so several removals
     * can be followed by one.
     */
    public void removeChartsOf(int seriesIndex, boolean intermidiate) {
        XYMultipleSeriesDataset d1 = getDataset();
        XYMultipleSeriesRenderer r1 = getRenderer();
        // Matches are collected first and removed after the loop, because removing from charts
        // during the for-each would throw ConcurrentModificationException.
        ArrayList<XYChart> toRemove=new ArrayList<XYChart>();
        for (XYChart cr : charts) {
            if (cr.selectedIndex==seriesIndex) {
                // Only each matching sub-chart's first series and series renderer are taken out of
                // the shared dataset and renderer.
                d1.removeSeries(cr.getDataset().getSeries(0));
                r1.removeSeriesRenderer(cr.getRenderer().getSeriesRendererAt(0));
                toRemove.add(cr);
            }
        }
        for (XYChart cr : toRemove) charts.remove(cr);
        if (!intermidiate)
            layout.layoutRects(layout.getBounds());
    }

}
