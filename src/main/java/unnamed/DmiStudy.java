/*
 * Computes and plots the two directional movement lines, minus and plus, from the high, low and
 * close arrays, each in its own line chart. setupSeries decides from where recomputation starts
 * and passes the arrays to computeDmi. computeDmi first seeds running sums over the opening bars,
 * then smooths the directional moves and true range bar by bar, and writes 100 × smoothed move /
 * smoothed true range. The three running averages are kept in accumulators between calls, so a
 * later update resumes from them instead of rescanning history. They are zeroed by clearData and
 * whenever the history shrinks.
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

public class DmiStudy extends AbstractStudy
{
    /**
     * Carried smoothing state: [0] smoothed minus move, [1] smoothed plus move, [2] smoothed true
     * range. computeDmi saves these as they stand after bar series_size − 2.
     */
    private double[] accumulators = new double[3];

    /**
     * Minus line, held by series[0] and coloured colors[0]. plusSeries is held by series[1] and
     * coloured colors[1].
     */
    private XYSeries minusSeries;
    private XYSeries plusSeries;

    public DmiStudy(int style)
    {
        enabled = false;
        type = style;
        initDefaults();
    }

    public void initDefaults()
    {
        prefix = "DMI";

        suffix = BaseApplication.resources.getString(R.string.dmiName);

        seriesNames = BaseApplication.resources.getStringArray(R.array.dmiLineNames);
        colors = new int[] { Color.BLUE, Color.RED };
        names = BaseApplication.resources.getStringArray(R.array.dmiLabels);

        // The single parameter is the smoothing period. The default of 20 gives cachedName
        // "DMI20".
        params = new double[] { 20 };
        maxValues = new double[] { 999 };
        precisionValues = new double[] { 1 };

        // data[0] holds the minus line and data[1] the plus line, matching computeDmi's return
        // order.
        data = new double[2][];

        cachedName = prefix + ((int) params[0]);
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
        renderer1.mYPointsLabeled = 0;
        renderer.addSeriesRenderer(renderer1);
        XYSeries series = new XYSeries(seriesNames[0], studyIndex);
        dataset.addSeries(series);
        LineChart returnChart = new LineChart(dataset, renderer);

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
        XYSeries series2 = new XYSeries(seriesNames[1], studyIndex);
        dataset.addSeries(series2);

        // resetColors and the update code depend on this order: the minus chart first, then the
        // plus chart.
        this.series = new XYChart[] { returnChart, new LineChart(dataset, renderer) };
        minusSeries = series;
        plusSeries = series2;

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
        // close, high and low prices
        double[] closes = newData.getDataArray(104);
        // These price ids are fixed here; unlike the other studies, no price-source option is
        // consulted.
        double[] hi = newData.getDataArray(102);
        double[] lo = newData.getDataArray(103);

        int series_size = newData.mXY.getSize();
        int this_size = minusSeries.getSize();
        if (data == null)
        {
            data = new double[2][];
            this_size = 0;
        }

        int diff_size = series_size - this_size;
        if (diff_size < 0)
        {
            this_size = 0;
            // The saved averages belong to the longer history, so they are discarded along with
            // the full recompute.
            accumulators = new double[3];
        }

        int startIndex = 0;
        int period = (int) params[0];
        // Restarting at the last stored bar lines up with the saved state. For example, with 100
        // plotted points the accumulators hold the state after bar 98, and recomputation begins at
        // bar 99.
        int firstIndex = Math.max(0, this_size - 1);
        // The previous line arrays are handed back for reuse, and the returned pair becomes data.
        double[][] dataVals = computeDmi(closes, hi, lo, startIndex, firstIndex, series_size, period, accumulators, data[0], data[1]);
        data = dataVals;

        int lastIndex = series_size - 1;
        if (this_size == 0)
        {
            minusSeries.setDataAt(series_size, new double[][] { dataVals[0] });
            plusSeries.setDataAt(series_size, new double[][] { dataVals[1] });
        }
        else if (diff_size == 0)
        {
            double[] point = new double[] { dataVals[0][lastIndex] };
            minusSeries.insertPoint(lastIndex, point);

            point = new double[] { dataVals[1][lastIndex] };
            plusSeries.insertPoint(lastIndex, point);
        }
        else
        {
            while (diff_size > 0)
            {
                double[] point = new double[] { dataVals[0][series_size - diff_size] };
                minusSeries.appendPoint(point);
                point = new double[] { dataVals[1][series_size - diff_size] };
                plusSeries.appendPoint(point);

                diff_size--;
            }
        }
    }

    public static double[][] computeDmi(
            double[] closes,
            double[] his,
            double[] los,
            int startIndex,
            int firstIndex,
            int series_size,
            int period,
            double[] accumulators,
            double[] dataM,
            double[] dataP)
    {
        // Both output arrays are passed through extendWithNaN against closes, and the returned
        // arrays are the ones written.
        dataM = SeriesMath.extendWithNaN(closes, dataM, 0);
        dataP = SeriesMath.extendWithNaN(closes, dataP, 0);

        double AvgM = accumulators[0];

        double AvgP = accumulators[1];

        double AvgTR = accumulators[2];

        // start is the first bar that gets an output value; bars before it only seed the averages.
        int start = startIndex + period;
        if (firstIndex < start)
        {
            // Seeding begins one bar after startIndex because each step reads the previous bar.
            // For each bar, only the larger of the two directional moves is added (minus wins a
            // tie), and the true range is summed.
            for (int i = startIndex + 1; i < start; i++)
            {
                double p1 = PlusDM(his[i], los[i], his[i - 1], los[i - 1]);
                double m1 = MinusDM(his[i], los[i], his[i - 1], los[i - 1]);

                if (p1 > m1)
                {
                    {
                        AvgP += p1;
                    }
                }
                else
                {
                    {
                        AvgM += m1;
                    }
                }

                double tr1 = Math.abs(his[i] - los[i]);
                double tr2 = Math.abs(his[i] - closes[i - 1]);
                double tr3 = Math.abs(los[i] - closes[i - 1]);
                AvgTR += Math.max(tr1, Math.max(tr2, tr3));
            }
        }

        // Each step reads bar i − 1. With startIndex 0, a period of at least 1 keeps i at 1 or
        // more.
        for (int i = Math.max(start, firstIndex); i < series_size; i++)
        {
            double p1 = PlusDM(his[i], los[i], his[i - 1], los[i - 1]);
            double m1 = MinusDM(his[i], los[i], his[i - 1], los[i - 1]);

            // Only the larger move counts for this bar; the other is zeroed.
            if (p1 > m1)
            {
                m1 = 0;
            }
            else
            {
                p1 = 0;
            }

            double tr1 = Math.abs(his[i] - los[i]);
            double tr2 = Math.abs(his[i] - closes[i - 1]);
            double tr3 = Math.abs(los[i] - closes[i - 1]);

            // True range is the largest of high − low, |high − previous close| and |low − previous
            // close|.
            double TR2 = Math.max(tr1, Math.max(tr2, tr3));

            // Smoothing keeps (period − 1)/period of the old average and adds the new value. With
            // period 20, an average of 100 and an input of 5, the result is 95 + 5 = 100.
            AvgP = (AvgP * (period - 1) / (double) period) + p1;
            AvgM = (AvgM * (period - 1) / (double) period) + m1;
            AvgTR = (AvgTR * (period - 1) / (double) period) + TR2;

            // Magic Values - Divide by Zeros

            if (0 != AvgTR)
            {
                // Each output is a percentage of the smoothed true range; for example, AvgP 30
                // over AvgTR 120 gives 25. A zero true range writes 0 instead of dividing.
                dataP[i] = 100.0 * AvgP / AvgTR;
            }
            else
            {
                dataP[i] = 0;
            }

            if (AvgTR != 0)
            {
                dataM[i] = 100.0 * AvgM / AvgTR;
            }
            else
            {
                dataM[i] = 0;
            }

            // State is saved after the second-to-last bar, because the next call restarts at the
            // current last bar. Saving after the last bar would apply that bar twice when it is
            // recomputed.
            if (i == series_size - 2)
            {
                accumulators[0] = AvgM;
                accumulators[1] = AvgP;
                accumulators[2] = AvgTR;
            }

        }

        return new double[][] { dataM, dataP };
    }

    @Override
    synchronized public void clearData()
    {
        super.clearData();

        // The carried averages are zeroed together with the base data, so the next setupSeries
        // starts from scratch.
        accumulators = new double[3];
    }

    /**
     * The current bar is (h1, l1) and the previous one is (h2, l2). The result is the rise in
     * highs when the high went up and that rise exceeds the drop in lows; otherwise it is 0. For
     * example, h1 12, h2 10, l1 9, l2 9.5 gives a rise of 2 against a drop of 0.5, so the result
     * is 2.
     */
    static public double PlusDM(double h1, double l1, double h2, double l2)
    {
        double dPlusDM = 0;

        if (h1 > h2)
        {
            double dPlusMove1 = h1 - h2;
            double dMinusMove1 = l2 - l1;

            if (dPlusMove1 > dMinusMove1)
            {
                dPlusDM = dPlusMove1;
            }
        }

        return dPlusDM;
    }

    /**
     * This mirrors PlusDM: the result is the drop in lows when the low fell and that drop exceeds
     * the rise in highs; otherwise it is 0. With h1 12, h2 10, l1 9, l2 9.5 the drop of 0.5 is
     * smaller than the rise of 2, so the result is 0. Equal moves give 0 in both functions.
     */
    static public double MinusDM(double h1, double l1, double h2, double l2)
    {
        double dMinusDM = 0;

        if (l2 > l1)
        {
            double dPlusMove1 = h1 - h2;
            double dMinusMove1 = l2 - l1;

            if (dMinusMove1 > dPlusMove1)
            {
                dMinusDM = dMinusMove1;
            }
        }

        return dMinusDM;
    }
}
