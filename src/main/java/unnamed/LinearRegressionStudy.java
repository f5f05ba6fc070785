/*
 * Computes a linear regression value for each bar of a chosen price column and shows the result as
 * one line chart. createSeries(int) builds the chart and stores lriSeries, so it must run before
 * setupSeries(HistoricalChartSeries). That method recomputes data[0] with linearRegression and
 * copies it into the series, and resetColors() reapplies the color and start index to the same
 * chart.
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
 * Linear regression indicator: each point is the least-squares line over the last params[0] values,
 * evaluated at the newest of them.
 */
public class LinearRegressionStudy extends AbstractStudy {
    /**
     * Set by createSeries(int); setupSeries reads its size to decide where to resume.
     */
    XYSeries lriSeries;

    public LinearRegressionStudy(int id) {
        this.type = id;
        this.initParameters();
    }

    public void initParameters() {
        this.prefix = "LRI";//$NON-NLS-1$
        this.suffix = BaseApplication.resources.getString(R.string.lriSuffix);
        // 104 is the column the Ichimoku study reads as close. setupSeries(HistoricalChartSeries)
        // reads whichever column is chosen here.
        this.option = new AbstractStudy.StudyOption(BaseApplication.resources.getString(R.string.priceFieldLabel),
                104, new short[]{101, 102, 103, 104}, BaseApplication.resources.getStringArray(R.array.priceFieldNames));
        this.seriesNames = BaseApplication.resources.getStringArray(R.array.lriLabels);

        this.colors = new int[]{Color.BLUE};
        this.names = BaseApplication.resources.getStringArray(R.array.lriSeriesNames);


        this.params = new double[]{14d};
        this.maxValues = new double[]{999};
        this.precisionValues = new double[]{1d};
        this.data = new double[1][];
        // With the default this reads LRI14.
        this.cachedName = this.prefix + (int) this.params[0];
    }

    @Override
    public synchronized void setupSeries(HistoricalChartSeries historicalSeries) {
        int numElements;
        double dataArray[] = historicalSeries.getDataArray(this.option.id);
        int length = historicalSeries.mXY.getSize();
        numElements = this.lriSeries.getSize();
        if (this.data == null) {
            numElements = 0;
            this.data = new double[1][];
        }
        int newElements = length - numElements;
        if (newElements < 0)
            numElements = 0;

        int period = (int) this.params[0];
        int startIndex = Math.max(0, numElements - 1);
        this.data[0] = linearRegression(dataArray, 0, startIndex, length, period, this.data[0]);
        int rightIndex = length - 1;


        if (numElements == 0)
            this.lriSeries.setDataAt(length, new double[][]{this.data[0]});
        else if (newElements == 0) {
            this.lriSeries.insertPoint(rightIndex, new double[]{this.data[0][rightIndex]});
        } else
            while (newElements > 0) {
                this.lriSeries.appendPoint(new double[]{this.data[0][length - newElements]});
                newElements--;
            }
    }

    @Override
    public XYChart[] createSeries(int scaleNumber) {
        XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setYLabelsAlign(Paint.Align.LEFT, scaleNumber);
        renderer.setYAxisAlign(Paint.Align.RIGHT, scaleNumber);
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(this.colors[0]);
        r.setViewableColumns(new int[]{0});
        r.startIndex = (int) this.params[0];
        renderer.addSeriesRenderer(r);

        XYSeries lriSeries = new XYSeries(this.names[0], scaleNumber);
        dataSet.addSeries(lriSeries);
        this.lriSeries = lriSeries;

        this.series = new XYChart[]{new LineChart(dataSet, renderer)};

        this.applyDisplayMode(this.getDisplayMode());

        return this.series;
    }

    @Override
    public void resetColors() {
        this.cachedName = "";
        SimpleSeriesRenderer r = this.series[0].getRenderer().getSeriesRendererAt(0);
        r.setColor(this.colors[0]);
        r.startIndex = (int) this.params[0];
    }

    /**
     * Places the window i - period + 1 to i at x = 1 to n, so sumX and sumXSqr have closed forms.
     * Slope m and intercept b come from the least-squares equations, and b + m * n is the fitted
     * value at the newest x. Example: period 3 with values 1, 2, 4 gives sumY 7, sumXY 17 and
     * Divisor 6, so m = 1.5, b = -2/3, and the output is about 3.83.
     */
    public static double[] linearRegression(double inputValues[], int offset, int start, int length, int period, double linRegSeries[]) {
        linRegSeries = SeriesMath.extendWithNaN(inputValues, linRegSeries, 0);
        double n = period;
        double sumX = 0.5d * ((n + 1d) * n);
        // For n = 14: sumX = 105, sumXSqr = 1015, and Divisor = 14 * 1015 - 105 * 105 = 3185.
        double sumXSqr = (n + 1d) * n * (2d * n + 1d) / 6d;
        double Divisor = sumXSqr * n - sumX * sumX;
        // This is the first index with a full window: 13 for period 14 and offset 0.
        int startIdx = offset + period - 1;
        for (int i = Math.max(startIdx, start); i < length; i++) {
            double sumXY = 0;
            double sumY = 0;
            for (int x = 1; x <= period; x++) {
                double Val = inputValues[i - period + x];
                sumY += Val;
                sumXY += ((double) x) * Val;
            }
            double m = (sumXY * n - sumX * sumY) / Divisor;
            double b = (sumY - m * sumX) / n;
            linRegSeries[i] = b + m * n;
        }
        // Positions from start below startIdx have no full window and are set to NaN.
        for (int i = start; i < startIdx && i < length; i++)
            linRegSeries[i] = Double.NaN;
        return linRegSeries;
    }
}
