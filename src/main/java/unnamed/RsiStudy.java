/*
 * Plots one relative strength line from the source array chosen by option, using up and down moves
 * averaged over params[0] bars. createSeries(int) stores the XYSeries that
 * setupSeries(HistoricalChartSeries) fills, so it must run first. Each call recomputes from the
 * previous last index and continues from the averages kept in avgGain and avgLoss. It then reloads
 * the series, replaces its last point or appends new ones.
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

public class RsiStudy extends AbstractStudy {

    public RsiStudy(int type) {
        enabled = false;
        this.type = type;

        initDefaults();
    }

    public void initDefaults() {
        constValue = 50;
        prefix = "RSI";
        suffix = BaseApplication.resources.getString(R.string.rsiTitle);
        option = new AbstractStudy.StudyOption(BaseApplication.resources.getString(R.string.sourceFieldLabel), 104, new short[]{101, 102, 103, 104}, BaseApplication.resources.getStringArray(R.array.sourceFieldNames));
        seriesNames = BaseApplication.resources.getStringArray(R.array.singleSeriesLabels);
        colors = new int[]{Color.MAGENTA};
        names = BaseApplication.resources.getStringArray(R.array.oscillatorSeriesNames);

        params = new double[]{14.0};
        maxValues = new double[]{999.0};
        precisionValues = new double[]{1};
        data = new double[1][];
        this.cachedName = prefix + (int) params[0];
    }

    /**
     * Smoothed averages at index dataCount - 1 from the last call. An incremental call continues from
     * them. They are cleared in clearData().
     */
    double avgGain;
    double avgLoss;

    @Override
    public synchronized void setupSeries(HistoricalChartSeries series) {
        double[] closes = series.getDataArray(this.option.id);
        int pointNumber = series.mXY.getSize();
        int i = this.rsiSeries.getSize();
        // a is the previous call's last index. dataCount must change before computeRsi runs,
        // because computeRsi saves the averages at this.dataCount - 1, the bar before the new last
        // one. The next call can then resume at that last index with matching averages.
        int a = this.dataCount;
        this.dataCount = (pointNumber - 1);
        int lastIndex = pointNumber - 1;
        if (data == null) {
            data = new double[1][];
            i = 0;
        }
        data = computeRsi(closes, a, pointNumber, (int) params[0], data[0]);

        if (i == 0)
            this.rsiSeries.setDataAt(pointNumber, new double[][]{data[0]});
        else if (pointNumber == i)
            this.rsiSeries.insertPoint(lastIndex, new double[]{data[0][lastIndex]});
        else {
            for (int k = i; k < pointNumber; k++)
                this.rsiSeries.appendPoint(new double[]{data[0][k]});
        }
    }

    XYSeries rsiSeries;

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

        this.rsiSeries = series;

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
     * i is the first index to compute and par2 is the period. Below the period, it seeds the
     * averages from the first par2 moves. Otherwise it takes the saved ones. Each bar then updates
     * avg = ((par2 - 1) * avg + move) / par2 and gets 100 - 100 / (gain / loss + 1). For example,
     * gain 2 and loss 1 give 66.67.
     */
    public double[][] computeRsi(double[] closes, int i, int pointNumber, int par2, double[] rsiLine) {
        rsiLine = SeriesMath.extendWithNaN(closes, rsiLine, 0);
        double localGain = 0.0;
        double localLoss = 0.0;
        double gain;
        double loss;
        if (i < par2) {
            // warm-up: average the gains and losses over the first period
            double gainSum = 0.0;
            double lossSum = 0.0;
            int i3 = i + 1;
            while (i3 <= i + par2) {
                // The last bar is left out of the sums, and a sum cut short is still divided by
                // par2.
                if (i3 >= pointNumber - 1) break;
                if (closes[i3] >= closes[(i3 - 1)]) {
                    localGain = closes[i3] - closes[(i3 - 1)];
                    gainSum += localGain;
                    localLoss = 0.0;
                }
                if (closes[i3] <= closes[(i3 - 1)]) {
                    localLoss = closes[(i3 - 1)] - closes[i3];
                    lossSum += localLoss;
                    localGain = 0.0;
                }
                i3++;
            }
            gain = gainSum / par2;
            loss = lossSum / par2;

            for (i3 = 0; i3 <= i + par2 && i3 < pointNumber; i3++)
                rsiLine[i3] = Double.NaN;
            // Smoothing resumes after the blanked range. On a call with i = 0 and period 14, moves
            // 1 to 14 are averaged, indices 0 to 14 are NaN, and the loop starts at 15.
            i = i3;
        } else {
            gain = this.avgGain;
            loss = this.avgLoss;
        }
        for (int i3 = i; i3 < pointNumber; i3++) {
            if (closes[i3] >= closes[(i3 - 1)]) {
                localGain = closes[i3] - closes[(i3 - 1)];
                localLoss = 0.0;
            }
            // An unchanged close passes both tests, and this second one leaves both gain and loss
            // at 0 for that bar.
            if (closes[i3] <= closes[(i3 - 1)]) {
                localLoss = closes[(i3 - 1)] - closes[i3];
                localGain = 0.0;
            }
            gain = ((par2 - 1) * gain + localGain) / par2;

            loss = ((par2 - 1) * loss + localLoss) / par2;

            if (loss != 0.0) {
                rsiLine[i3] = (100.0 - 100.0 / (gain / loss + 1.0));
            } else {
                // With no average loss the value is set to 100, which also avoids dividing by
                // zero.
                rsiLine[i3] = 100.0;
            }

            // keep the averages before the last point so it can be recomputed on update
            if (i3 == this.dataCount - 1) {
                this.avgGain = gain;
                this.avgLoss = loss;
            }
        }
        return new double[][]{rsiLine};
    }

    @Override
    public synchronized void clearData() {
        // Zeroed along with the study's data, so a later call that takes the saved-average branch
        // does not resume from old averages.
        this.avgGain = 0.0;
        this.avgLoss = 0.0;
        super.clearData();
    }

}
