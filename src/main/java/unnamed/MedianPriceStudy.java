/*
 * Draws one line whose value at each bar is the midpoint of that bar's high and low, and keeps it
 * in step as the chart's data grows. createSeries builds the line chart and the medianSeries that
 * setupSeries writes into, so createSeries must run before setupSeries. Each setupSeries call
 * recomputes the values from the last plotted bar on. It then fills the whole series, rewrites its
 * last point or appends the new points, depending on how the source length changed.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Paint;

import com.veldefen.ui.BaseApplication;

import org.achartengine.model.HistoricalChartSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.study.AbstractStudy;

/**
 * Median price over the price chart: (high + low) / 2 of each bar. It takes no parameters.
 */
public class MedianPriceStudy extends AbstractStudy {

    XYSeries medianSeries;

    public MedianPriceStudy(int type) {
        this.type = type;
        initialize();
    }

    public void initialize() {
        prefix = "Median";
        suffix = "";
        seriesNames = BaseApplication.resources.getStringArray(R.array.singleLineLabels);
        colors = new int[]{Color.MAGENTA};
        data = new double[1][];
        cachedName = prefix;
    }

    @Override
    public synchronized void setupSeries(HistoricalChartSeries chartSeries) {
        double[] high = chartSeries.getDataArray(102);
        double[] low = chartSeries.getDataArray(103);
        int l1 = chartSeries.mXY.getSize();
        // Plotted length before this update; this throws NullPointerException if createSeries has
        // not yet set medianSeries.
        int l2 = medianSeries.getSize();

        // Without a value buffer nothing can be reused, so l2 drops to 0 and the whole series is
        // rebuilt.
        if (data == null) {
            data = new double[1][];
            l2 = 0;
        }
        // Counts the bars added since the last update, e.g. 105 source bars over 100 plotted gives
        // 5.
        int delta = l1 - l2;
        // A shrunk source series forces a full rebuild.
        if (delta < 0) l2 = 0;

        // Restarts at the last plotted index because that bar may have changed.
        data[0] = SeriesMath.shiftMidpoint(high, low, data[0], l1, 0, 0, Math.max(0, l2 - 1));

        int i = l1 - 1;
        if (l2 == 0) medianSeries.setDataAt(l1, new double[][]{data[0]});
        else if (delta == 0) medianSeries.insertPoint(i, new double[]{data[0][i]});
        else {
            // Appends oldest first: with l1 of 105 and delta of 5 this writes indices 100 to 104.
            for (int d = delta; d > 0; d--) {
                medianSeries.appendPoint(new double[]{data[0][l1 - d]});
            }
        }
    }

    @Override
    public XYChart[] createSeries(int studyIndex) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer r = new XYMultipleSeriesRenderer();
        r.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
        r.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
        XYSeriesRenderer ms1 = new XYSeriesRenderer();
        ms1.setColor(colors[0]);
        ms1.setViewableColumns(new int[]{0});
        r.addSeriesRenderer(ms1);

        medianSeries = new XYSeries(seriesNames[0], studyIndex);
        dataset.addSeries(medianSeries);

        series = new XYChart[]{new LineChart(dataset, r)};
        applyDisplayMode(getDisplayMode());

        return series;
    }

    @Override
    public void resetColors() {
        cachedName = "";
        SimpleSeriesRenderer s = series[0].getRenderer().getSeriesRendererAt(0);
        s.setColor(colors[0]);
    }
}
