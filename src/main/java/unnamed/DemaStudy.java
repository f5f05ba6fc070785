/*
 * Plots a double exponential moving average of one selectable price field as a single line.
 * setupSeries reads the chosen price array, hands it to computeDema together with the two EMA
 * buffers kept from the previous update, and stores the resulting DEMA line in data[0]. It then
 * pushes that line into the chart series in one of three ways: a full reload, a replacement of the
 * last point, or an append of new points. Which way is chosen depends on how the incoming bar
 * count compares with the points already plotted.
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

public class DemaStudy extends AbstractStudy
{
    /**
     * Last result of computeDema: slot 0 is the DEMA line, and slots 1 and 2 are the first and
     * second EMA passes, which the next update hands back to computeDema as seeds.
     */
    private double[][] emaBuffers;

    /**
     * The plotted series. Its point count is compared with the incoming bar count to decide how
     * setupSeries updates it.
     */
    private XYSeries dataSeries;

    public DemaStudy(int style)
    {
        type = style;
        initDefaults();
    }

    public void initDefaults()
    {
        prefix = "DEMA";

        suffix = BaseApplication.resources.getString(R.string.demaName);

        // price source option: close (104) by default, open/high/low/close (101-104) selectable
        option = new AbstractStudy.StudyOption(
                BaseApplication.resources.getString(R.string.priceSourceLabel), 104, new short[] { 101, 102, 103, 104 },
                BaseApplication.resources.getStringArray(R.array.priceSourceNames));
        seriesNames = BaseApplication.resources.getStringArray(R.array.singleLineNames);
        colors = new int[] { Color.BLUE };
        names = BaseApplication.resources.getStringArray(R.array.demaLabels);

        // params[0] is the EMA period. With the default of 10, cachedName becomes "DEMA10" and
        // setupSeries derives a smoothing factor of 2/11, about 0.18.
        params = new double[] { 10 };
        maxValues = new double[] { 999 };
        precisionValues = new double[] { 5 };

        data = new double[1][];
        // Three slots, one for each array computeDema returns, in the same order.
        emaBuffers = new double[3][];

        cachedName = prefix + ((int) params[0]);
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
        renderer1.startIndex = (int) params[0];
        renderer.addSeriesRenderer(renderer1);
        XYSeries series = new XYSeries(names[0], studyIndex);
        dataset.addSeries(series);
        dataSeries = series;
        this.series = new XYChart[] { new LineChart(dataset, renderer) };

        applyDisplayMode(getDisplayMode());

        return this.series;
    }

    @Override
    public void resetColors()
    {
        cachedName = "";
        SimpleSeriesRenderer renderer = series[0].getRenderer().getSeriesRendererAt(0);
        renderer.setColor(colors[0]);
        // The start index is re-read from params[0], so an edited period reaches the renderer.
        renderer.startIndex = (int) params[0];
    }

    @Override
    public void setupSeries(HistoricalChartSeries newData)
    {
        double[] prices = newData.getDataArray(option.id);
        int series_size = newData.mXY.getSize();

        int this_size = dataSeries.getSize();
        // A null data means the study was cleared, so new buffers are allocated and the whole series
        // is recomputed.
        if (data == null)
        {
            data = new double[1][];
            emaBuffers = new double[3][];
            this_size = 0;
        }

        // A positive difference means bars were appended, and zero means the count is unchanged
        // but the last bar may have moved. A negative difference means the history shrank, so it
        // is treated as empty and fully recomputed.
        int diff_size = series_size - this_size;
        if (diff_size < 0)
        {
            this_size = 0;
        }

        int startIndex = 0;
        int kPeriod = (int) params[0];
        // Recomputation begins at the last stored bar so that a bar updated in place is redone.
        // For example, 100 plotted points give a start of 99, and an empty series gives 0.
        int firstKpIndex = Math.max(0, this_size - 1);
        double emaK = 2.0f / (kPeriod + 1);
        // The EMA buffers from the previous run are passed back in, and the returned triple
        // replaces them.
        emaBuffers = computeDema(emaBuffers[1], emaBuffers[2], startIndex, firstKpIndex, series_size, emaK, prices, kPeriod, data[0]);
        data[0] = emaBuffers[0];
        double[] dataK = data[0];

        // set new data
        int lastIndex = series_size - 1;
        // Covers both the first load and a shrunken history: the whole DEMA array replaces the
        // series.
        if (this_size == 0)
        {
            dataSeries.setDataAt(series_size, new double[][] { dataK });
        }
        else if (diff_size == 0)
        {
            // Same bar count, so only the final value is replaced.
            double[] point = new double[] { dataK[lastIndex] };
            dataSeries.insertPoint(lastIndex, point);
        }
        else
        {
            while (diff_size > 0)
            {
                // Appends from the old size onward. For example, 100 plotted points and 102 bars
                // give diff_size 2, which appends indices 100 and 101.
                double[] point = new double[] { dataK[series_size - diff_size] };
                dataSeries.appendPoint(point);

                diff_size--;
            }
        }
    }

    public static double[][] computeDema(
            double[] initializers,
            double[] buffer2,
            int emaAlphaStartIndex,
            int firstKpIndex,
            int series_size,
            double emaK,
            double[] prices,
            int kPeriod,
            double[] dataK)
    {
        // dataK is passed through SeriesMath.extendWithNaN against prices, and the returned array
        // is the one written below.
        dataK = SeriesMath.extendWithNaN(prices, dataK, 0);

        // compute EMA(k)
        double[] emaBuffer1 = EmaStudy.computeEma(prices, emaAlphaStartIndex, firstKpIndex, series_size, emaK, kPeriod, initializers);

        // The second pass runs over the first pass's output rather than over prices, with its
        // start index offset by kPeriod.
        double[] emaBuffer2 = EmaStudy.computeEma(emaBuffer1, emaAlphaStartIndex + kPeriod, firstKpIndex, series_size, emaK, kPeriod, buffer2);

        for (int i = firstKpIndex; i < series_size; ++i)
        {
            // DEMA is 2 × EMA1 − EMA2; for example, 12 and 11 give 13. Only entries from
            // firstKpIndex onward are rewritten.
            dataK[i] = 2 * emaBuffer1[i] - emaBuffer2[i];
        }

        // setupSeries relies on this order: DEMA line first, then the two EMA passes it keeps for
        // the next call.
        return new double[][] { dataK, emaBuffer1, emaBuffer2 };
    }

    @Override
    synchronized public void clearData()
    {
        // Adds synchronization around the base class's clearing; nothing else is reset here.
        super.clearData();
    }


}
