/*
 * Computes Williams %R over a period, default 14, from the close, high and low arrays and feeds it
 * into one line series. williamsRange gets rolling channel lows and highs from
 * SeriesMath.donchianChannel. It keeps those channel arrays in buffers, so later calls reuse them
 * and recompute channels only from the last known index. createSeries must run before setupSeries,
 * which reads williamsRSeries, and the renderer gets constValue 0. The study starts disabled.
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

public class WilliamsRStudy extends AbstractStudy {

    XYSeries williamsRSeries;
    double[][] buffers;

    public WilliamsRStudy(int c) {
        enabled = false;
        this.type = c;
        initDefaults();
    }

    public void initDefaults() {
        constValue = 0;
        prefix = "William's %R";
        suffix = "";
        seriesNames = BaseApplication.resources.getStringArray(R.array.periodParamNames);
        colors = new int[]{Color.CYAN};
        names = BaseApplication.resources.getStringArray(R.array.singleSeriesNames);
        params = new double[]{14D};
        maxValues = new double[]{999D};
        precisionValues = new double[]{1D};
        data = new double[1][];
        // Follows williamsRange's result order: %R values, channel lows, channel highs.
        buffers = new double[3][];
        cachedName = prefix + (int) params[0];
    }

    @Override
    public synchronized void setupSeries(HistoricalChartSeries chartSeries) {
        double[] close = chartSeries.getDataArray(104);
        double[] high = chartSeries.getDataArray(102);
        double[] low = chartSeries.getDataArray(103);
        int l1 = chartSeries.mXY.getSize();
        int l2 = williamsRSeries.getSize();

        if (data == null) {
            data = new double[1][];
            buffers = new double[3][];
            l2 = 0;
        }
        int delta = l1 - l2; // how many points have been added
        // If the input shrank, l2 becomes 0, which means a full recompute and a rebuild of the
        // series.
        if (delta < 0) l2 = 0;

        int period = (int) params[0];
        // Starts at the last known index because that bar may have changed, e.g. l2 = 100
        // recomputes channels from 99.
        int start = Math.max(0, l2 - 1);
        // Passing buffers[1] and buffers[2] back in lets donchianChannel reuse them and keep
        // channel values before start.
        buffers = williamsRange(close, high, low, buffers[1], buffers[2], 0, start, l1, period, data[0]);
        data[0] = buffers[0];

        int i = l1 - 1;
        if (l2 == 0) williamsRSeries.setDataAt(l1, new double[][]{data[0]});
        else if (delta == 0) williamsRSeries.insertPoint(i, new double[]{data[0][i]});
        // added new points to the end
        else {
            // Appends indices l1-delta through l1-1, e.g. l1 102 and l2 100 append 100 and 101.
            for (int d = delta; d > 0; d--) {
                int e = l1 - d;
                williamsRSeries.appendPoint(new double[]{data[0][e]});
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
        ms1.mYPointsLabeled = 0;
        // Passes the study's constValue, set to 0 in initDefaults, to the series renderer.
        ms1.constValue = constValue;
        ms1.setColor(colors[0]);
        ms1.setViewableColumns(new int[]{0});
        ms1.startIndex = (int) params[0];
        r.addSeriesRenderer(ms1);

        XYSeries s1 = new XYSeries(names[0], studyIndex);
        dataset.addSeries(s1);
        williamsRSeries = s1;

        series = new XYChart[]{new LineChart(dataset, r)};
        applyDisplayMode(getDisplayMode());

        return series;
    }

    @Override
    public void resetColors() {
        cachedName = "";
        SimpleSeriesRenderer s = series[0].getRenderer().getSeriesRendererAt(0);
        s.setColor(colors[0]);
        s.startIndex = (int) params[0];
    }

    // Returns {%R values, channel lows, channel highs}.
    public static double[][] williamsRange(double[] close, double[] high, double[] low, double[] channelLow, double[] channelHigh, int dataStart, int calcStart, int dataCount, int period, double[] willRng) {
        willRng = SeriesMath.extendWithNaN(close, willRng, 0);

        double[][] ch = SeriesMath.donchianChannel(high, low, dataStart, calcStart, dataCount, period, channelLow, channelHigh);
        channelLow = ch[0];
        channelHigh = ch[1];

        // The %R loop covers every index from dataStart+period-1 on each call, not only from
        // calcStart.
        int start = dataStart + period - 1;
        for (int i = start; i < dataCount; i++) {
            double p1 = channelHigh[i] - close[i];
            double p2 = channelHigh[i] - channelLow[i];
            double p3;
            // A flat window (highest equals lowest) gives 0.5, so -50; otherwise high 10, low 5,
            // close 8 gives -100 * 2 / 5 = -40, and values stay within -100 to 0.
            if (p2 == 0) p3 = 0.5;
            else p3 = p1 / p2;
            willRng[i] = -100 * p3;
        }

        return new double[][]{willRng, channelLow, channelHigh};
    }

    /**
     * Being synchronized, clearing cannot interleave with a running setupSeries on the same study.
     */
    @Override
    public synchronized void clearData() {
        super.clearData();
    }
}
