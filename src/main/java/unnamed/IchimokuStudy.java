/*
 * Computes the Ichimoku indicator from a price history and feeds it into four charts: three lines
 * and one cloud chart whose single series carries two columns. createSeries(int) builds the charts
 * and keeps their series in the fields, so it must run before setupSeries(HistoricalChartSeries).
 * setupSeries recomputes five arrays through computeIchimoku and the static midpoint helpers, then
 * fills, rewrites or extends each series. resetColors() reapplies colors and start and stop
 * indices to the same charts by position, mirroring createSeries. The five arrays stay in data,
 * which getValueLabels(int) reads for one bar.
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

public class IchimokuStudy extends AbstractStudy {
    /**
     * These four series are created by createSeries(int) and written by
     * setupSeries(HistoricalChartSeries); senkouSpanSeries holds span A and span B as the two
     * values of each point.
     */
    XYSeries tenkanSeries;
    XYSeries kijunSeries;
    XYSeries chikouSeries;
    XYSeries senkouSpanSeries;

    public IchimokuStudy(int id) {
        // Unlike the linear regression study, this one starts enabled; the id is kept as the study
        // type.
        this.enabled = true;
        this.type = id;
        this.initParameters();
    }

    public void initParameters() {
        this.prefix = "Ichimoku";//$NON-NLS-1$
        this.suffix = "";//$NON-NLS-1$
        this.seriesNames = BaseApplication.resources.getStringArray(R.array.ichimokuLabels);
        // There are seven colors. Entries 0-2 color the tenkan, kijun and chikou lines, and entries
        // 5, 6, 3 and 4 go to the four cloud renderers in that order. getValueLabels(int) also
        // sizes its output from this length.
        this.colors = new int[]{Color.MAGENTA, Color.BLUE, Color.CYAN, Color.YELLOW, Color.LTGRAY, Color.GREEN, Color.RED};
        this.names = BaseApplication.resources.getStringArray(R.array.ichimokuSeriesNames);


        // setupSeries(HistoricalChartSeries) reads these as the tenkan, kijun and senkou periods.
        this.params = new double[]{9d, 26d, 52d};
        this.maxValues = new double[]{999, 999, 999};
        this.precisionValues = new double[]{1d, 1d, 1d};
        // One slot for each array computeIchimoku returns, in the order tenkan, kijun, chikou,
        // span A, span B.
        this.data = new double[5][];
        // With the defaults this reads Ichimoku9;26;52.
        this.cachedName = this.prefix + (int) this.params[0] + ";" + (int) this.params[1] + ";" + (int)this.params[2];//$NON-NLS-1$//$NON-NLS-2$
    }

    @Override
    public XYChart[] createSeries(int scaleNumber) {
        XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setYLabelsAlign(Paint.Align.LEFT, scaleNumber);
        renderer.setYAxisAlign(Paint.Align.RIGHT, scaleNumber);
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(this.colors[0]);
        // midPrice leaves positions below params[0] as NaN and writes its first value at
        // params[0], which is where this line starts.
        r.startIndex = (int) this.params[0];
        renderer.addSeriesRenderer(r);
        XYSeries tenkanSeries = new XYSeries(names[0], scaleNumber);
        dataSet.addSeries(tenkanSeries);
        XYChart lineChart1 = new LineChart(dataSet, renderer);

        dataSet = new XYMultipleSeriesDataset();
        renderer = new XYMultipleSeriesRenderer();
        renderer.setYLabelsAlign(Paint.Align.LEFT, scaleNumber);
        renderer.setYAxisAlign(Paint.Align.RIGHT, scaleNumber);
        XYSeriesRenderer r2 = new XYSeriesRenderer();
        r2.setColor(this.colors[1]);
        // Likewise, the kijun line starts at the first index midPrice fills for params[1].
        r2.startIndex = (int) this.params[1];
        renderer.addSeriesRenderer(r2);
        XYSeries kijunSeries = new XYSeries(names[1], scaleNumber);
        dataSet.addSeries(kijunSeries);
        XYChart lineChart2 = new LineChart(dataSet, renderer);

        dataSet = new XYMultipleSeriesDataset();
        renderer = new XYMultipleSeriesRenderer();
        renderer.setYLabelsAlign(Paint.Align.LEFT, scaleNumber);
        renderer.setYAxisAlign(Paint.Align.RIGHT, scaleNumber);
        XYSeriesRenderer r3 = new XYSeriesRenderer();
        r3.setColor(this.colors[2]);
        // Chikou is the close shifted back by the kijun period, so its last params[1] positions are
        // left out; with the defaults stopIndex is -26.
        r3.stopIndex = -(int) this.params[1];
        renderer.addSeriesRenderer(r3);
        XYSeries chikouSeries = new XYSeries(names[2], scaleNumber);
        dataSet.addSeries(chikouSeries);
        XYChart lineChart3 = new LineChart(dataSet, renderer);

        dataSet = new XYMultipleSeriesDataset();
        renderer = new XYMultipleSeriesRenderer();
        renderer.setYLabelsAlign(Paint.Align.LEFT, scaleNumber);
        renderer.setYAxisAlign(Paint.Align.RIGHT, scaleNumber);
        XYSeriesRenderer r4 = new XYSeriesRenderer();
        r4.setColor(this.colors[5]);
        r4.setViewableColumns(new int[]{0, 1});
        // With the defaults max(52, 26, 9) + 26 = 78. resetColors() repeats this formula, so both
        // places must stay in step.
        r4.startIndex = (int) Math.max(Math.max(this.params[2], this.params[1]), (int) this.params[0]) + (int) this.params[1];
        // The spans are shifted forward by params[1], so they run that many positions past the last
        // bar.
        r4.stopIndex = (int) this.params[1];
        renderer.addSeriesRenderer(r4);

        XYSeriesRenderer r5 = new XYSeriesRenderer();
        r5.setColor(this.colors[6]);
        r5.startIndex = (int) Math.max(Math.max(this.params[2], this.params[1]), (int) this.params[0]) + (int) this.params[1];
        r5.stopIndex = (int) this.params[1];
        renderer.addSeriesRenderer(r5);

        XYSeriesRenderer r6 = new XYSeriesRenderer();
        r6.setColor(this.colors[3]);
        // With the defaults 26 + max(9, 26) = 52. This uses the same two terms that
        // computeIchimoku passes to SeriesMath.shiftMidpoint for span A: the larger period and the
        // kijun shift.
        r6.startIndex = (int) this.params[1] + Math.max((int) this.params[0], (int) this.params[1]);
        r6.stopIndex = (int) this.params[1];
        renderer.addSeriesRenderer(r6);

        XYSeriesRenderer r7 = new XYSeriesRenderer();
        r7.setColor(this.colors[4]);
        // 52 + 26 = 78, which is also the first index midPriceShifted writes for span B, since its
        // source index starts at p and is stored shift positions later.
        r7.startIndex = (int) this.params[2] + (int) this.params[1];
        r7.stopIndex = (int) this.params[1];
        renderer.addSeriesRenderer(r7);

        // A single series carries both spans, so setupSeries supplies two values per point.
        XYSeries senkouSpanSeries = new XYSeries(names[2], scaleNumber);
        dataSet.addSeries(senkouSpanSeries);
        KumoRenderer senkouSeries = new KumoRenderer(dataSet, renderer);

        // resetColors() looks these charts up by position, so this order must not change.
        this.series = new XYChart[]{lineChart1, lineChart2, lineChart3, senkouSeries};
        // The locals above shadow these fields; copying them here lets setupSeries reach the new
        // series.
        this.tenkanSeries = tenkanSeries;
        this.kijunSeries = kijunSeries;
        this.chikouSeries = chikouSeries;
        this.senkouSpanSeries = senkouSpanSeries;

        this.applyDisplayMode(this.getDisplayMode());

        return this.series;
    }

    @Override
    public synchronized void setupSeries(HistoricalChartSeries historicalSeries) {
        int numElements;
        // These are the columns the code uses as high, low and close.
        double highDataArray[] = historicalSeries.getDataArray(102);
        double lowDataArray[] = historicalSeries.getDataArray(103);
        double closeDataArray[] = historicalSeries.getDataArray(104);
        int length = historicalSeries.mXY.getSize();
        // The tenkan series size stands for the count of bars already processed in all four
        // series.
        numElements = tenkanSeries.getSize();
        if (data == null) {
            numElements = 0;
            data = new double[5][];
        }
        int newElements = length - numElements;
        // A history shorter than the series forces a full rebuild. newElements stays negative, but
        // the numElements == 0 branch is tested first.
        if (newElements < 0)
            numElements = 0;
        int tenkanPeriod = (int) params[0];
        int kijunPeriod = (int) params[1];
        int senkouPeriod = (int) params[2];
        // For example, 100 stored points give startIndex 99.
        int startIndex = Math.max(0, numElements - 1);
        data = computeIchimoku(length, startIndex, highDataArray, lowDataArray, closeDataArray, data[0], data[1], data[2], data[3], data[4], tenkanPeriod, kijunPeriod, senkouPeriod);
        int rightIndex = length - 1;
        if (numElements == 0) {
            tenkanSeries.setDataAt(length, new double[][]{data[0]});
            kijunSeries.setDataAt(length, new double[][]{data[1]});
            // With length 100 and kijunPeriod 26, chikou gets 74 points and the spans get 126.
            chikouSeries.setDataAt(length - kijunPeriod, new double[][]{data[2]});
            senkouSpanSeries.setDataAt(length + kijunPeriod, new double[][]{data[3], data[4]});
        }
        else if (newElements == 0) {
            tenkanSeries.insertPoint(rightIndex, new double[]{data[0][rightIndex]});
            kijunSeries.insertPoint(rightIndex, new double[]{data[1][rightIndex]});
            chikouSeries.insertPoint(rightIndex - kijunPeriod, new double[]{data[2][rightIndex - kijunPeriod]});
            senkouSpanSeries.insertPoint(rightIndex + kijunPeriod, new double[]{data[3][rightIndex + kijunPeriod], data[4][rightIndex + kijunPeriod]});
        }
        else
            while (newElements > 0) {
                tenkanSeries.appendPoint(new double[]{data[0][length - newElements]});
                kijunSeries.appendPoint(new double[]{data[1][length - newElements]});
                chikouSeries.appendPoint(new double[]{data[2][length - kijunPeriod - newElements]});
                senkouSpanSeries.appendPoint(new double[]{data[3][length + kijunPeriod - newElements], data[4][length + kijunPeriod - newElements]});
                newElements--;
            }
    }

    /**
     * Span A needs tenkan and kijun, so those two are computed first. The numElements argument is
     * the index to restart from, and each helper receives the previous array for its output.
     * Chikou is the close shifted by minus kijunPeriod, span A is built from tenkan and kijun with
     * shift kijunPeriod, and span B is the senkouPeriod midpoint moved forward by kijunPeriod.
     * setupSeries and getValueLabels both rely on the order of the returned arrays.
     */
    public double[][] computeIchimoku(int length, int numElements, double[] highDataArray, double[] lowDataArray,
                                      double[] closeArray, double tenkanSen[], double kijunSen[], double chikouSpan[],
                                      double senkouSpanA[], double senkouSpanB[], int tenkanPeriod, int kijunPeriod, int senkouPeriod) {
        tenkanSen = midPrice(highDataArray, lowDataArray, tenkanSen, tenkanPeriod, length, numElements);
        kijunSen = midPrice(highDataArray, lowDataArray, kijunSen, kijunPeriod, length, numElements);
        chikouSpan = SeriesMath.shiftSeries(closeArray, chikouSpan, length, -kijunPeriod, numElements);
        senkouSpanA = SeriesMath.shiftMidpoint(tenkanSen, kijunSen, senkouSpanA, length, Math.max(tenkanPeriod, kijunPeriod), kijunPeriod, numElements);
        senkouSpanB = midPriceShifted(highDataArray, lowDataArray, senkouSpanB, senkouPeriod, length, kijunPeriod, numElements);
        return new double[][]{tenkanSen, kijunSen, chikouSpan, senkouSpanA, senkouSpanB};
    }

    @Override
    public void resetColors() {
        cachedName = "";
        SimpleSeriesRenderer r = series[0].getRenderer().getSeriesRendererAt(0);
        r.setColor(this.colors[0]);
        r.startIndex = (int) this.params[0];

        r = series[1].getRenderer().getSeriesRendererAt(0);
        r.setColor(this.colors[1]);
        r.startIndex = (int) this.params[1];

        r = series[2].getRenderer().getSeriesRendererAt(0);
        r.setColor(this.colors[2]);
        r.stopIndex = (int) -this.params[1];

        XYMultipleSeriesRenderer senkouSeries = series[3].getRenderer();
        r = senkouSeries.getSeriesRendererAt(0);
        r.setColor(this.colors[5]);
        r.setViewableColumns(new int[]{0, 1});
        r.startIndex = (int) Math.max(Math.max(this.params[2], this.params[1]), (int) this.params[0]) + (int) this.params[1];
        r.stopIndex = (int) this.params[1];

        r = senkouSeries.getSeriesRendererAt(1);
        r.setColor(this.colors[6]);
        r.startIndex = (int) Math.max(Math.max(this.params[2], this.params[1]), (int) this.params[0]) + (int) this.params[1];
        r.stopIndex = (int) this.params[1];

        r = senkouSeries.getSeriesRendererAt(2);
        r.setColor(this.colors[3]);
        r.startIndex = (int) (this.params[1] + Math.max((int) this.params[0], (int) this.params[1]));
        r.stopIndex = (int) this.params[1];

        r = senkouSeries.getSeriesRendererAt(3);
        r.setColor(this.colors[4]);
        r.startIndex = (int) this.params[2] + (int) this.params[1];
        r.stopIndex = (int) this.params[1];
    }

    /**
     * Computes, for each position i from max(startIndex, p) up to size, the average of
     * RangeStats.maxInRange over high and RangeStats.minInRange over low, both called with start i
     * - p and count p. The first window therefore starts at 0. Positions from startIndex below p
     * get NaN; for example, p = 9 leaves 0 to 8 as NaN and writes the first value at 9.
     */
    public static double[] midPrice(double high[], double low[], double out[], int p, int size, int startIndex) {
        int i;
        out = SeriesMath.extendWithNaN(high, out, 0);
        for (i = startIndex; i < p; i++)
            out[i] = Double.NaN;

        for (i = Math.max(startIndex, p); i < size; i++)
            out[i] = (RangeStats.maxInRange(high, i - p, p) + RangeStats.minInRange(low, i - p, p)) / 2;
        return out;
    }

    /**
     * Works like midPrice, but i is the source bar and out[i + shift] the target, so out must
     * reach size + shift. setupSeries reads span B up to index length + kijunPeriod - 1.
     */
    public static double[] midPriceShifted(double high[], double low[], double out[], int p, int size, int shift, int startIndex) {
        out = SeriesMath.extendWithNaN(high, out, shift);

        int i = Math.max(p, startIndex);
        // For a negative shift, this raises i to -shift, capped at size, so the first target index
        // is 0 rather than negative.
        if (i + shift < 0)
            i = Math.min(size, i - (i + shift));
        // Positions before the first shifted result have no value
        if (shift > 0)
            for (int j = startIndex; j < p + shift; j++)
                out[j] = Double.NaN;
        if (shift < 0)
            for (int j = Math.max(size - shift, startIndex); j < size; j++)
                out[j] = Double.NaN;

        for (; i < size; i++)
            // Store each midpoint moved forward by the shift value
            out[i + shift] = (RangeStats.maxInRange(high, i - p, p) + RangeStats.minInRange(low, i - p, p)) / 2;
        return out;
    }

    @Override
    public String[] getValueLabels(int index) {
        // Output is in label and value pairs. Slot 0 holds the study name and slot 1 is null. With
        // seven colors the size is (7 - 2) * 2 + 2 = 12.
        String[] aRet = new String[(this.colors.length - 2) * 2 + 2];

        StringBuilder strb = new StringBuilder();
        strb.append(" ").append(getName());//$NON-NLS-1$
        aRet[0] = strb.toString();
        aRet[1] = null;
        int row = 1;
        for (String name : this.seriesNames) {
            // Row r fills slots 2r and 2r + 1 and stops once r reaches seriesNames.length - 1.
            // With seven names, rows 1 to 5 take the first five names.
            if (row >= this.seriesNames.length - 1)
                break;
            strb.delete(0, strb.length());
            strb.append("    ").append(name);//$NON-NLS-1$
            aRet[row * 2] = strb.toString();
            aRet[row * 2 + 1] = AxisTicks.formatValue(Double.NaN) + " ";//$NON-NLS-1$
            row++;
        }

        double[][] data = this.data;
        if (data == null)
            return aRet;
        // Replaces the placeholder in row i + 1 with data[i][index] when that array is long
        // enough, so tenkan goes to slot 3 and span B to slot 11. A bar past an array's end keeps
        // the NaN placeholder.
        for (int i = 0; i < data.length && aRet.length > i * 2 + 1; i++) {
            if (data[i] != null && data[i].length > index)
                aRet[(i + 1) * 2 + 1] = AxisTicks.formatValue(data[i][index]) + " ";//$NON-NLS-1$
        }
        return aRet;
    }
}
