/*
 * Plots, as bars, the difference between a 5-bar and a 35-bar rolling average of the selected
 * price field. setupSeries works out where recomputation starts and hands computeEwo the previous
 * buffers plus one carried state array per average. computeEwo fills both averages through
 * SmaStudy.rollingAverage and subtracts the longer from the shorter. The result goes into data[0],
 * and the bar series is then reloaded, has its last point replaced, or is extended, depending on
 * how the bar count changed.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Paint;

import com.veldefen.ui.BaseApplication;

import org.achartengine.chart.BarChart;
import org.achartengine.model.HistoricalChartSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.study.AbstractStudy;

public class EwoStudy extends AbstractStudy
{
    /**
     * The plotted bars. Their count decides how setupSeries updates them.
     */
    XYSeries ewoSeries;

    /**
     * Separate carried state for the 5-bar and the 35-bar averages. Both are zeroed when data is
     * cleared.
     */
    double[] sumAccumulator = new double[1];
    double[] prevAccumulator = new double[1];

    /**
     * Last result of computeEwo: [0] the difference, [1] the 5-bar average, [2] the 35-bar
     * average. The two averages are passed back on the next update.
     */
    private double[][] buffers;

    public EwoStudy(int style)
    {
        enabled = false;
        type = style;
        initDefaults();
    }

    public void initDefaults()
    {
        prefix = "EWO";

        suffix = BaseApplication.resources.getString(R.string.ewoName);

        // price source option: close (104) by default, open/high/low/close (101-104) selectable
        option = new AbstractStudy.StudyOption(BaseApplication.resources.getString(R.string.priceSourceLabel), 104, new short[] { 101, 102, 103, 104 },
                BaseApplication.resources.getStringArray(R.array.priceSourceNames));
        seriesNames = BaseApplication.resources.getStringArray(R.array.singleLineNames);
        colors = new int[] { Color.BLUE };

        // Only limits are set; no params array is assigned here, and the name carries no
        // parameter, so cachedName is just "EWO".
        maxValues = new double[] { 999 };
        precisionValues = new double[] { 1 };

        data = new double[1][];
        buffers = new double[3][];

        // Only the short-window state is zeroed here; prevAccumulator starts at zero from its
        // field initializer.
        sumAccumulator[0] = 0;

        cachedName = prefix;
    }

    @Override
    public XYChart[] createSeries(int studyIndex)
    {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex); // left
        renderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex); // right
        XYSeriesRenderer renderer1 = new XYSeriesRenderer();
        renderer1.setColor(colors[0]);
        renderer1.setViewableColumns(new int[] { 0 });
        // The start index is fixed at 35, matching the longer window, since there is no period
        // parameter to read.
        renderer1.startIndex = 35;
        renderer.addSeriesRenderer(renderer1);
        renderer1.mYPointsLabeled = 0;

        XYSeries series = new XYSeries("", studyIndex);
        dataset.addSeries(series);
        ewoSeries = series;

        // A bar chart rather than a line, with a single series.
        this.series = new XYChart[] { new BarChart(dataset, renderer, BarChart.Type.DEFAULT) };
        applyDisplayMode(getDisplayMode());

        return this.series;
    }

    @Override
    public void resetColors()
    {
        cachedName = "";
        SimpleSeriesRenderer renderer = series[0].getRenderer().getSeriesRendererAt(0);
        renderer.setColor(colors[0]);
        renderer.startIndex = 35;
    }

    @Override
    synchronized public void setupSeries(HistoricalChartSeries newData)
    {
        double[] prices = newData.getDataArray(option.id);
        int series_size = newData.mXY.getSize();
        int this_size = ewoSeries.getSize();

        // A null data means the study was cleared: buffers and carried state are reset and everything
        // is recomputed.
        if (this.data == null)
        {
            this.data = new double[1][];
            buffers = new double[3][];
            sumAccumulator[0] = 0;
            prevAccumulator[0] = 0;
            this_size = 0;
        }

        int diff_size = series_size - this_size;
        // A shrunken history is treated as empty, so the whole series is reloaded.
        if (diff_size < 0)
        {
            this_size = 0;
        }

        int startIndex = 0;
        // Starts at the last plotted bar so that a bar updated in place is redone. For example, 40
        // plotted points give 39.
        int firstKpIndex = Math.max(0, this_size - 1);
        // The previous three buffers are fed back; the returned triple replaces them and its first
        // array becomes data[0].
        buffers = computeEwo(prices, startIndex, firstKpIndex, sumAccumulator, prevAccumulator, series_size, buffers[0], buffers[1], buffers[2]);
        data[0] = buffers[0];

        // set new data
        int lastIndex = series_size - 1;
        if (this_size == 0)
        {
            ewoSeries.setDataAt(series_size, new double[][] { data[0] });
        }
        else if (diff_size == 0)
        {
            double[] point = new double[] { data[0][lastIndex] };
            ewoSeries.insertPoint(lastIndex, point);
        }
        else
        {
            while (diff_size > 0)
            {
                double[] point = new double[] { data[0][series_size - diff_size] };
                ewoSeries.appendPoint(point);

                diff_size--;
            }
        }
    }

    public static double[][] computeEwo(
            double[] prices,
            int startIndex,
            int firstIndex,
            double[] sumAcc,
            double[] prevAcc,
            int series_size,
            double[] dataEwo,
            double[] sumEma,
            double[] prevEma)
    {
        // All three arrays are passed through extendWithNaN against prices, and the returned
        // arrays are the ones used below.
        sumEma = SeriesMath.extendWithNaN(prices, sumEma, 0);
        prevEma = SeriesMath.extendWithNaN(prices, prevEma, 0);
        dataEwo = SeriesMath.extendWithNaN(prices, dataEwo, 0);

        // The window lengths 5 and 35 are fixed, and each average has its own carried state array,
        // so the two never share a running state.
        sumEma = SmaStudy.rollingAverage(prices, startIndex, firstIndex, sumAcc, series_size, 5, sumEma);

        prevEma = SmaStudy.rollingAverage(prices, startIndex, firstIndex, prevAcc, series_size, 35, prevEma);

        // The difference runs from startIndex rather than firstIndex, so every bar is rewritten on
        // each call. For example, averages of 102 and 100 give a bar of 2.
        for (int i = startIndex; i < series_size; ++i)
        {
            dataEwo[i] = (sumEma[i] - prevEma[i]);
        }

        // setupSeries depends on this order: the difference first, then the two averages it keeps
        // for reuse.
        return new double[][] { dataEwo, sumEma, prevEma };
    }
}
