/*
 * Plots one line: each bar's value as a percentage of the value params[0] bars earlier, taken from
 * the source array chosen by option. createSeries(int) stores the XYSeries that
 * setupSeries(HistoricalChartSeries) fills, so it must run first. Each update recomputes from the
 * previous call's last index through computeRateOfChange, then reloads the series, replaces its
 * last point or appends the new points.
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

public class RocStudy extends AbstractStudy {
    /**
     * Result when the earlier value is 0, so a zero base gives 100 rather than a division by zero.
     */
    static double zeroDivisionValue = 100.0;
    XYSeries rocSeries;

    public RocStudy(int type) {
        enabled = false;
        this.type = type;

        initDefaults();
    }

    public void initDefaults() {
        constValue = 100;

        prefix = "ROC";
        suffix = BaseApplication.resources.getString(R.string.rocTitle);
        // The source defaults to id 104, with ids 101 to 104 on offer.
        option = new AbstractStudy.StudyOption(BaseApplication.resources.getString(R.string.sourceFieldLabel), 104, new short[]{101, 102, 103, 104}, BaseApplication.resources.getStringArray(R.array.sourceFieldNames));
        seriesNames = BaseApplication.resources.getStringArray(R.array.singleSeriesLabels);
        colors = new int[]{Color.GREEN};
        names = BaseApplication.resources.getStringArray(R.array.oscillatorSeriesNames);

        params = new double[]{10.0};
        maxValues = new double[]{999.0};
        precisionValues = new double[]{1};
        data = new double[1][];
        this.cachedName = prefix + (int) params[0];
    }

    @Override
    public synchronized void setupSeries(HistoricalChartSeries series) {
        double[] closes = series.getDataArray(option.id);
        int pointNumber = series.mXY.getSize();
        int i = this.rocSeries.getSize();
        // prevDataCount is the last index of the previous call. Recomputing from it refreshes that
        // bar, which an update may have changed, as well as every newer bar.
        int prevDataCount = this.dataCount;
        this.dataCount = (pointNumber - 1);
        int lastIndex = pointNumber - 1;
        if (data == null) {
            data = new double[1][];
            i = 0;
        }
        data[0] = computeRateOfChange(closes, prevDataCount, pointNumber, (int) params[0], data[0]);

        // A full reload when the series is empty or data was cleared, a replacement of the last
        // point when the count is unchanged, otherwise an append of indices i to pointNumber - 1.
        if (i == 0) {
            this.rocSeries.setDataAt(pointNumber, data);
        } else if (pointNumber == i) {
            this.rocSeries.insertPoint(lastIndex, new double[]{data[0][lastIndex]});
        } else {
            for (int k = i; k < pointNumber; k++)
                this.rocSeries.appendPoint(new double[]{data[0][k]});
        }
    }

    @Override
    public XYChart[] createSeries(int studyIndex) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();
        multiRenderer.setYLabels(3);
        multiRenderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
        multiRenderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        seriesRenderer.setColor(this.colors[0]);
        seriesRenderer.setViewableColumns(new int[]{0});
        seriesRenderer.mYPointsLabeled = 0;
        seriesRenderer.constValue = constValue;
        seriesRenderer.startIndex = (int) params[0];
        multiRenderer.addSeriesRenderer(seriesRenderer);
        XYSeries series = new XYSeries(names[0], studyIndex);
        dataset.addSeries(series);

        this.rocSeries = series;

        this.series = new XYChart[]{new LineChart(dataset, multiRenderer)};

        applyDisplayMode(getDisplayMode());

        return this.series;
    }

    @Override
    public void resetColors() {
        this.cachedName = "";
        SimpleSeriesRenderer renderer = this.series[0].getRenderer().getSeriesRendererAt(0);
        renderer.setColor(this.colors[0]);
        renderer.startIndex = (int) params[0];
    }

    /**
     * Its pointNumber argument is the first index to compute and i is the exclusive end. Each
     * value is closes[k] / closes[k - period] * 100. For example, 110 against 100 ten bars earlier
     * gives 110, so 100 means no change.
     */
    public static double[] computeRateOfChange(double[] closes, int pointNumber, int i, int period, double[] rateOfChange) {
        rateOfChange = SeriesMath.extendWithNaN(closes, rateOfChange, 0);
        int i3;
        // not enough history yet: blank the warm-up range and start at the first full period
        if (pointNumber < period) {
            // With a start of 3 and period 10, indices 0 to 12 become NaN, and the loop below then
            // overwrites 10 to 12. The blanking never goes past i.
            for (i3 = 0; (i3 < pointNumber + period) && (i3 < i); i3++)
                rateOfChange[i3] = Double.NaN;
            pointNumber = period;
        }
        for (i3 = pointNumber; i3 < i; i3++) {
            if (closes[(i3 - period)] != 0.0)
                rateOfChange[i3] = (closes[i3] / closes[(i3 - period)] * 100.0);
            else {
                rateOfChange[i3] = zeroDivisionValue;
            }
        }
        return rateOfChange;
    }

}
