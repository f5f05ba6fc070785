/*
 * Computes a weighted moving average of one price array and feeds it into a single line series.
 * createSeries must run before setupSeries because it creates wmaSeries, which setupSeries reads
 * and updates. setupSeries works incrementally: it recomputes from the index reached last time and
 * then updates, rewrites or extends the series points. weightedMovingAverage is static and writes
 * into a reused destination array.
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

public class WeightedMovingAverageStudy extends AbstractStudy {

    XYSeries wmaSeries;

    public WeightedMovingAverageStudy(int c) {
        this.type = c;
        initDefaults();
    }

    public void initDefaults() {
        prefix = "WMA";
        suffix = BaseApplication.resources.getString(R.string.wmaStudyName);
        // The chosen value is kept as option.id, which setupSeries uses to pick the data array.
        option = new AbstractStudy.StudyOption(BaseApplication.resources.getString(R.string.priceFieldLabel), 104, new short[]{101, 102, 103, 104},
                BaseApplication.resources.getStringArray(R.array.priceFieldNames));
        seriesNames = BaseApplication.resources.getStringArray(R.array.periodParamNames);
        colors = new int[]{Color.DKGRAY};
        names = BaseApplication.resources.getStringArray(R.array.singleSeriesNames);
        params = new double[]{8D};
        maxValues = new double[]{999D};
        precisionValues = new double[]{1D};
        data = new double[1][];

        // With the default period of 8 this gives "WMA8".
        cachedName = prefix + (int) params[0];
    }

    @Override
    public synchronized void setupSeries(HistoricalChartSeries chartSeries) {
        double[] source = chartSeries.getDataArray(option.id);
        int l1 = chartSeries.mXY.getSize();
        int l2 = wmaSeries.getSize();
        // Recomputes from the last index done in the previous call, so a changed last bar is
        // redone; dataCount then marks the new last index.
        int calcStartPosition = dataCount;
        dataCount = l1 - 1;

        // A cleared study forces l2 to 0, so the whole series is rebuilt through setDataAt.
        if (data == null) {
            data = new double[1][];
            l2 = 0;
        }
        data[0] = weightedMovingAverage(source, calcStartPosition, (int) params[0], l1, data[0]);
        // Equal lengths mean the last point changed in place; otherwise every new value is
        // appended.
        if (l2 == 0) wmaSeries.setDataAt(l1, data);
        else if (l1 == l2) wmaSeries.insertPoint(dataCount, new double[]{data[0][dataCount]});
        else for (int i = l2; i < l1; i++) wmaSeries.appendPoint(new double[]{data[0][i]});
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
        if (!enabled) ms1.mYPointsLabeled = 0;
        // The renderer's start index is set to the period, like the index of the first computed
        // average.
        ms1.startIndex = (int) params[0];
        r.addSeriesRenderer(ms1);

        XYSeries s1 = new XYSeries(names[0], studyIndex);
        dataset.addSeries(s1);
        wmaSeries = s1;

        series = new XYChart[]{new LineChart(dataset, r)};
        // Runs after series is assigned, since the display mode applies to the new chart.
        applyDisplayMode(getDisplayMode());

        return series;
    }

    @Override
    public void resetColors() {
        // Clearing cachedName and reapplying color and start index to the existing renderer
        // requires createSeries to have run.
        cachedName = "";
        SimpleSeriesRenderer s = series[0].getRenderer().getSeriesRendererAt(0);
        s.setColor(colors[0]);
        s.startIndex = (int) params[0];
    }

    /**
     * Weights are 1 to period, the newest bar heaviest, and the sum is divided by
     * period*(period+1)/2. For period 3 over 1, 2, 3: (1 + 4 + 9) * 2 / 12 = 2.333.
     */
    public static double[] weightedMovingAverage(double[] source, int calcStart, int period, int calcEnd, double[] dest) {
        double lastWeightedSum, lastDivisor;
        dest = SeriesMath.extendWithNaN(source, dest, 0);

        // On a first or early call, slots 0 to period-1 (those below calcEnd) become NaN, and the
        // first value is at index period, averaging source[1..period].
        if (calcStart < period) {
            lastWeightedSum = 0;
            for (int i = 0; i < period && calcEnd > period; i++) {
                lastWeightedSum += (i + 1) * source[1 + i];
            }
            lastDivisor = period * (1 + period);
            if (calcEnd > period) dest[period] = 2 * lastWeightedSum / lastDivisor;
            for (int i = 0; i < period; i++) {
                if (i < calcEnd) dest[i] = Double.NaN;
            }

            calcStart = period;
        }

        // Each index sums its full window source[i-period+1..i], so the work per point grows with
        // the period.
        for (int i = calcStart; i < calcEnd; i++) {
            lastWeightedSum = 0;
            for (int j = 0; j < period; j++) {
                lastWeightedSum += (j + 1) * source[i - period + 1 + j];
            }
            lastDivisor = period * (1 + period);
            dest[i] = 2 * lastWeightedSum / lastDivisor;
        }

        return dest;
    }
}
