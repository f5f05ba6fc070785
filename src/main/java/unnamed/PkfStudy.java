/*
 * Computes two indicator lines from three price arrays of a HistoricalChartSeries and shows each
 * in its own line chart. createSeries(int) must run first, because it builds both charts and
 * stores the XYSeries that setupSeries(HistoricalChartSeries) fills. Each setupSeries call
 * recomputes both lines through computeBands, which passes the work and the shared stateValue to
 * StochasticStudy.smoothValues. It then reloads the series, replaces their last point or appends
 * the new points.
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

public class PkfStudy extends AbstractStudy {

    /**
     * A one-element array so computeBands can carry state from one call to the next. It is cleared
     * in initDefaults and in clearData().
     */
    double[] stateValue = new double[1];

    public PkfStudy(int type) {
        enabled = false;
        this.type = type;
        initDefaults();
    }

    /**
     * Restores the default settings and drops the computed lines by replacing data with two empty
     * rows. With params {10, 3} the cached name becomes "PKF10;3"; the (int) casts drop any
     * fraction.
     */
    public void initDefaults() {
        constValue = 50;
        prefix = "PKF";
        suffix = BaseApplication.resources.getString(R.string.pkfTitle);
        seriesNames = BaseApplication.resources.getStringArray(R.array.twoSeriesLabels);
        colors = new int[]{Color.GREEN, Color.CYAN};
        names = BaseApplication.resources.getStringArray(R.array.pkfSeriesNames);
        params = new double[]{10.0, 3.0};
        maxValues = new double[]{999.0, 999.0};
        precisionValues = new double[]{1, 1};
        data = new double[2][];
        stateValue[0] = 0.0;
        this.cachedName = prefix + (int) params[0] + ";" + (int) params[1];
    }

    @Override
    public synchronized void setupSeries(HistoricalChartSeries series) {
        // The arrays under ids 104, 102 and 103 fill computeBands' closes, highs and lows
        // positions.
        double[] closes = series.getDataArray(104);
        double[] highs = series.getDataArray(102);
        double[] lows = series.getDataArray(103);
        int pointNumber = series.mXY.getSize();
        // The first series' size stands for both series, since every branch below writes the two
        // alike. It throws if createSeries(int) has not yet set firstSeries.
        int i = this.firstSeries.getSize();
        if (data == null) {
            data = new double[2][];
            i = 0;
        }
        // Count of source points not yet held. For example, 100 points against 98 held gives 2 to
        // append, and 100 against 100 gives 0, an update of the last bar. A negative count means
        // the source shrank, and i = 0 then forces a full reload.
        int periodAgo = pointNumber - i;
        if (periodAgo < 0)
            i = 0;
        int par1 = (int) params[0];
        int par2 = (int) params[1];
        // computeBands gets 0 as its pointNumber and i, and the held count minus one (never below
        // 0) as its periodAgo. It gets the source size as lastPeriod, and data[0] and data[1] as
        // the output arrays. The returned pair replaces data.
        data = computeBands(closes, highs, lows, 0, Math.max(0, i - 1), par1, 0, par2, pointNumber, this.stateValue, data[0], data[1], 0);
        int lastIndex = pointNumber - 1;
        // full reload, update of the last point, or append of the new points
        if (i == 0) {
            this.firstSeries.setDataAt(pointNumber, new double[][]{data[0]});
            this.secondSeries.setDataAt(pointNumber, new double[][]{data[1]});
        } else if (periodAgo == 0) {
            this.firstSeries.insertPoint(lastIndex, new double[]{data[0][lastIndex]});
            this.secondSeries.insertPoint(lastIndex, new double[]{data[1][lastIndex]});
        } else {
            // Appends indices i to pointNumber - 1 in order. With 100 points and 98 held,
            // periodAgo runs 2 then 1 and adds indices 98 and 99.
            for (; periodAgo > 0; periodAgo--) {
                this.firstSeries.appendPoint(new double[]{data[0][(pointNumber - periodAgo)]});
                this.secondSeries.appendPoint(new double[]{data[1][(pointNumber - periodAgo)]});
            }
        }
    }


    XYSeries secondSeries;
    XYSeries firstSeries;

    @Override
    public XYChart[] createSeries(int studyIndex) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer multiRenderer1 = new XYMultipleSeriesRenderer();
        multiRenderer1.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
        multiRenderer1.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
        multiRenderer1.setYLabels(3);

        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        seriesRenderer.setColor(colors[0]);
        seriesRenderer.setViewableColumns(new int[]{0});
        seriesRenderer.mYPointsLabeled = 0;
        seriesRenderer.startIndex = (int) params[0];
        multiRenderer1.addSeriesRenderer(seriesRenderer);
        XYSeries series = new XYSeries(names[0], studyIndex);
        dataset.addSeries(series);
        LineChart lineChart1 = new LineChart(dataset, multiRenderer1);


        dataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer multiRenderer2 = new XYMultipleSeriesRenderer();
        multiRenderer2.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
        multiRenderer2.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
        multiRenderer2.setYLabels(3);
        seriesRenderer = new XYSeriesRenderer();
        seriesRenderer.setColor(colors[1]);
        seriesRenderer.setViewableColumns(new int[]{0});
        seriesRenderer.startIndex = (int) params[0];
        // Only the second line's renderer gets constValue (50 by default), and only the first sets
        // mYPointsLabeled to 0.
        seriesRenderer.constValue = constValue;
        multiRenderer2.addSeriesRenderer(seriesRenderer);
        XYSeries series2 = new XYSeries(names[1], studyIndex);
        dataset.addSeries(series2);
        LineChart lineChart2 = new LineChart(dataset, multiRenderer2);


        this.series = new XYChart[]{lineChart1, lineChart2};

        // setupSeries(HistoricalChartSeries) writes through these references, so it must not run before
        // this method has set them.
        this.firstSeries = series;
        this.secondSeries = series2;

        applyDisplayMode(getDisplayMode());

        return this.series;
    }

    @Override
    public void resetColors() {
        // Re-applies colours from colors and start index params[0] to the existing renderers. Needs
        // series from createSeries(int).
        this.cachedName = "";
        SimpleSeriesRenderer renderer = this.series[0].getRenderer().getSeriesRendererAt(0);
        renderer.setColor(colors[0]);
        renderer.startIndex = (int) params[0];

        renderer = this.series[1].getRenderer().getSeriesRendererAt(0);
        renderer.setColor(colors[1]);
        renderer.startIndex = (int) params[0];
    }

    /**
     * The argument names do not follow what setupSeries passes; see the call there. Both output
     * arrays go through SeriesMath.extendWithNaN against closes and are handed with the other
     * arguments to StochasticStudy.smoothValues. They come back as row 0 and row 1, the order in
     * which firstSeries and secondSeries read them.
     */
    public static double[][] computeBands(double[] closes, double[] highs, double[] lows, int pointNumber, int periodAgo, int par1, int i, int par2, int lastPeriod, double[] stateValue, double[] upperLine, double[] lowerLine, int methodId) {
        upperLine = SeriesMath.extendWithNaN(closes, upperLine, 0);
        lowerLine = SeriesMath.extendWithNaN(closes, lowerLine, 0);

        StochasticStudy.smoothValues(closes, highs, lows, pointNumber, periodAgo, par1, par2, stateValue, i, lastPeriod, upperLine, lowerLine, methodId);
        return new double[][]{upperLine, lowerLine};
    }

    @Override
    public synchronized void clearData() {
        super.clearData();
        // Reset after super.clearData(), as in initDefaults, so the next computation starts the
        // carried value from 0.
        this.stateValue[0] = 0.0;
    }

}
