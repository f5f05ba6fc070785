/*
 * Draws a band a fixed percentage above and below a rolling average of the selected price field,
 * as two separate line charts. setupSeries picks the recomputation start, then calls
 * computeEnvelope with the shared state array and the previous band arrays. computeEnvelope gets
 * the average from SmaStudy.rollingAverage and scales each value from the start index on into the
 * upper and lower bands. The chart series are then reloaded, get their last point replaced, or
 * receive appended points, depending on how the bar count changed.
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

public class EnvelopeStudy extends AbstractStudy
{
    /**
     * The lower band is held by series[0] and the upper band by series[1]. The colours are
     * colors[0] and colors[1] respectively.
     */
    private XYSeries lowerSeries;
    private XYSeries upperSeries;

    /**
     * Carried state passed to rollingAverage between updates. It is zeroed whenever data is cleared.
     */
    double[] state = new double[1];

    public EnvelopeStudy(int style)
    {
        type = style;
        initDefaults();
    }

    public void initDefaults()
    {
        prefix = "ETB";

        suffix = BaseApplication.resources.getString(R.string.envelopeName);

        // price source option: close (104) by default, open/high/low/close (101-104) selectable
        option = new AbstractStudy.StudyOption(
                BaseApplication.resources.getString(R.string.priceSourceLabel), 104, new short[] { 101, 102, 103, 104 },
                BaseApplication.resources.getStringArray(R.array.priceSourceNames));
        seriesNames = BaseApplication.resources.getStringArray(R.array.envelopeLineNames);
        colors = new int[] { Color.GREEN, Color.RED };
        names = BaseApplication.resources.getStringArray(R.array.envelopeLabels);

        // params[0] is the averaging period and params[1] is the band width in percent. The
        // defaults give cachedName "ETB20;0.1".
        params = new double[] { 20, 0.1 };
        // Caps the period at 999 and the percentage at 100; at 100 percent the lower band is zero.
        maxValues = new double[] { 999, 100 };
        precisionValues = new double[] { 1, 0.1 };

        data = new double[2][];

        cachedName = prefix + ((int) params[0]) + ";" + params[1];

    }

    @Override
    public XYChart[] createSeries(int studyIndex)
    {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex); // left
        renderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex); // right
        renderer.setYLabels(3);
        XYSeriesRenderer renderer1 = new XYSeriesRenderer();
        renderer1.setColor(colors[0]);
        renderer1.setViewableColumns(new int[] { 0 });
        renderer1.startIndex = (int) params[0];
        renderer1.constValue = constValue;
        renderer.addSeriesRenderer(renderer1);
        XYSeries series = new XYSeries(names[0], studyIndex);
        dataset.addSeries(series);
        LineChart lowerChart = new LineChart(dataset, renderer);

        renderer = new XYMultipleSeriesRenderer();
        renderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex); // left
        renderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex); // right
        renderer.setYLabels(3);
        dataset = new XYMultipleSeriesDataset();
        XYSeriesRenderer renderer2 = new XYSeriesRenderer();
        renderer2.setColor(colors[1]);
        renderer2.setViewableColumns(new int[] { 0 });
        renderer2.startIndex = (int) params[0];
        renderer.addSeriesRenderer(renderer2);
        XYSeries series2 = new XYSeries(names[1], studyIndex);
        dataset.addSeries(series2);

        // This order (lower, then upper) is the one resetColors indexes into.
        this.series = new XYChart[] { lowerChart, new LineChart(dataset, renderer) };
        lowerSeries = series;
        upperSeries = series2;
        applyDisplayMode(getDisplayMode());

        return this.series;
    }

    @Override
    public void resetColors()
    {
        cachedName = "";
        SimpleSeriesRenderer renderer = series[0].getRenderer().getSeriesRendererAt(0);
        renderer.setColor(colors[0]);
        renderer.startIndex = (int) params[0];

        SimpleSeriesRenderer renderer2 = series[1].getRenderer().getSeriesRendererAt(0);
        renderer2.setColor(colors[1]);
        renderer2.startIndex = (int) params[0];
    }

    @Override
    synchronized public void setupSeries(HistoricalChartSeries newData)
    {
        double[] prices = newData.getDataArray(option.id);
        int series_size = newData.mXY.getSize();
        int this_size = lowerSeries.getSize();
        if (data == null)
        {
            data = new double[2][];
            // Zeroing the carried average state together with the data makes the rolling average
            // restart from the first bar.
            state[0] = 0;
            this_size = 0;
        }

        int diff_size = series_size - this_size;
        if (diff_size < 0)
        {
            // A shrunken history is reloaded from scratch, like a first load.
            this_size = 0;
        }

        int kPeriod = (int) params[0];
        double multi = params[1];

        // Starts at the last plotted bar so that a bar updated in place is recomputed. For
        // example, 50 plotted points give 49, and none gives 0.
        int firstKpIndex = Math.max(0, this_size - 1);
        // The previous lower and upper arrays are passed back as buffers, and the returned pair
        // replaces data.
        double[][] dataBands = computeEnvelope(prices, 0, firstKpIndex, state, series_size, kPeriod, multi, data[0], data[1]);
        data = dataBands;

        // set new data
        int lastIndex = series_size - 1;
        if (this_size == 0)
        {
            lowerSeries.setDataAt(series_size, new double[][] { dataBands[0] });
            upperSeries.setDataAt(series_size, new double[][] { dataBands[1] });
        }
        else if (diff_size == 0)
        {
            double[] point = new double[] { dataBands[0][lastIndex] };
            lowerSeries.insertPoint(lastIndex, point);

            point = new double[] { dataBands[1][lastIndex] };
            upperSeries.insertPoint(lastIndex, point);
        }
        else
        {
            while (diff_size > 0)
            {
                double[] point = new double[] { dataBands[0][series_size - diff_size] };
                lowerSeries.appendPoint(point);
                point = new double[] { dataBands[1][series_size - diff_size] };
                upperSeries.appendPoint(point);

                diff_size--;
            }
        }
    }

    public static double[][] computeEnvelope(double[] prices, int startIndex, int firstIndex, double[] previousComputedPrices, int series_size, int kPeriod, double multi, double[] loBandBuffer, double[] upBand)
    {
        // upBand is passed through extendWithNaN against prices, and the returned array is the one
        // written.
        upBand = SeriesMath.extendWithNaN(prices, upBand, 0);
        // The average is written into the lower-band buffer. The loop below then overwrites it in
        // place, so the returned lower array holds band values, not averages.
        double[] loBand = SmaStudy.rollingAverage(prices, startIndex, firstIndex, previousComputedPrices, series_size, kPeriod, loBandBuffer);

        // bands
        for (int i = firstIndex; i < series_size; ++i)
        {
            double sma = loBand[i];

            // multi is a percentage. With an average of 50 and multi 0.1 the factor is 0.001, so
            // the upper band is 50.05 and the lower band 49.95.
            upBand[i] = sma * (1 + (multi / 100));
            loBand[i] = sma * (1 - (multi / 100));
        }

        return new double[][] { loBand, upBand };
    }

    @Override
    public ParamTypes getParamType(int index)
    {
        // The period is edited as a whole number; every other index, which here means the band
        // percentage, is a decimal.
        if (index == 0)
        {
            return ParamTypes.INTEGER;
        }

        return ParamTypes.DOUBLE;
    }

}
