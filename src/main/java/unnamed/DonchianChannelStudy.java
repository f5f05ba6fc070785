/*
 * Computes a price channel for a chart and keeps two line series, upper and lower, in step with
 * it. createSeries builds one line chart per line and must run before setupSeries, which reads
 * upperSeries's size. setupSeries recomputes the channel through SeriesMath.donchianChannel, keeps
 * the results in data and pushes only changed points into the series.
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
 * Price channel over the price chart: the highest high and the lowest low of the last period
 * bars, drawn as an upper and a lower line.
 */
public class DonchianChannelStudy extends AbstractStudy {

    XYSeries upperSeries;
    XYSeries lowerSeries;

    public DonchianChannelStudy(int type) {
        this.type = type;
        initialize();
    }

    /**
     * One parameter, the period of 20 bars, limited to 999 in steps of 1; colors and data hold one
     * slot per line, upper first.
     */
    public void initialize() {
        prefix = "Donchian";
        suffix = "";
        seriesNames = BaseApplication.resources.getStringArray(R.array.overlayOptions);
        colors = new int[]{Color.BLUE, Color.RED};
        names = BaseApplication.resources.getStringArray(R.array.singleLineSeriesNames);
        params = new double[]{20D};
        maxValues = new double[]{999D};
        precisionValues = new double[]{1D};
        data = new double[2][];
        // The default gives "Donchian20".
        cachedName = prefix + (int) params[0];
    }

    @Override
    public synchronized void setupSeries(HistoricalChartSeries chartSeries) {
        double[] high = chartSeries.getDataArray(102);
        double[] low = chartSeries.getDataArray(103);
        int l1 = chartSeries.mXY.getSize();
        int l2 = upperSeries.getSize();

        // With no stored results, the whole channel is rebuilt from bar 0.
        if (data == null) {
            data = new double[2][];
            l2 = 0;
        }
        // delta counts the bars the chart has beyond the plotted series; a negative delta, a
        // shorter chart, forces a full rebuild.
        int delta = l1 - l2;
        if (delta < 0) l2 = 0;

        // Restarts at the last plotted index because that bar may have changed.
        double[][] channel = SeriesMath.donchianChannel(high, low, 0, Math.max(0, l2 - 1), l1, (int) params[0],
                data[1], data[0]);
        // The returned pair comes back in the reverse order of the data slots, so it is swapped:
        // data[0] feeds upperSeries and data[1] lowerSeries.
        data[0] = channel[1];
        data[1] = channel[0];

        int i = l1 - 1;
        // A full rebuild replaces both series, an unchanged bar count rewrites only the last
        // point, and otherwise new points are appended. For example, with l1 = 105 and l2 = 100,
        // the channel is recomputed from index 99 and points 100 to 104 are appended.
        if (l2 == 0) {
            upperSeries.setDataAt(l1, new double[][]{data[0]});
            lowerSeries.setDataAt(l1, new double[][]{data[1]});
        } else if (delta == 0) {
            upperSeries.insertPoint(i, new double[]{data[0][i]});
            lowerSeries.insertPoint(i, new double[]{data[1][i]});
        } else {
            for (int d = delta; d > 0; d--) {
                int e = l1 - d;
                upperSeries.appendPoint(new double[]{data[0][e]});
                lowerSeries.appendPoint(new double[]{data[1][e]});
            }
        }
    }

    @Override
    public XYChart[] createSeries(int studyIndex) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer r = new XYMultipleSeriesRenderer();
        r.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
        r.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
        XYSeriesRenderer upper = new XYSeriesRenderer();
        upper.setColor(colors[0]);
        upper.setViewableColumns(new int[]{0});
        upper.startIndex = (int) params[0];
        r.addSeriesRenderer(upper);
        upperSeries = new XYSeries(seriesNames[0], studyIndex);
        dataset.addSeries(upperSeries);
        XYChart upperChart = new LineChart(dataset, r);

        dataset = new XYMultipleSeriesDataset();
        r = new XYMultipleSeriesRenderer();
        r.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
        r.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
        XYSeriesRenderer lower = new XYSeriesRenderer();
        lower.setColor(colors[1]);
        lower.setViewableColumns(new int[]{0});
        lower.startIndex = (int) params[0];
        r.addSeriesRenderer(lower);
        lowerSeries = new XYSeries(seriesNames[1], studyIndex);
        dataset.addSeries(lowerSeries);

        // The series order matches colors, upper then lower, which resetColors relies on.
        series = new XYChart[]{upperChart, new LineChart(dataset, r)};
        applyDisplayMode(getDisplayMode());

        return series;
    }

    @Override
    public void resetColors() {
        cachedName = "";
        // startIndex follows params[0], so a changed period reaches the existing renderers.
        for (int k = 0; k < series.length; k++) {
            SimpleSeriesRenderer s = series[k].getRenderer().getSeriesRendererAt(0);
            s.setColor(colors[k]);
            s.startIndex = (int) params[0];
        }
    }
}
