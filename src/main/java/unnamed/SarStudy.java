/*
 * Plots a parabolic stop-and-reverse dot series from the arrays passed as highs and lows,
 * recomputed in full on every setupSeries(HistoricalChartSeries) call. createSeries(int) builds
 * the DotChart and stores the XYSeries that setupSeries replaces with one setDataAt, so it must
 * run first. computeParabolicSar finds the first bar that shows a direction and seeds the SAR
 * there. It then walks forward writing each next bar's SAR, raising the acceleration on new
 * extremes up to a cap, and reverses when price crosses the SAR.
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

public class SarStudy extends AbstractStudy {
    XYSeries sarSeries;

    public SarStudy(int type) {
        this.type = type;
        initDefaults();
    }

    public void initDefaults() {
        prefix = "SAR";
        suffix = BaseApplication.resources.getString(R.string.sarTitle);
        seriesNames = BaseApplication.resources.getStringArray(R.array.singleSeriesLabels);
        colors = new int[]{Color.GREEN};
        names = BaseApplication.resources.getStringArray(R.array.sarSeriesNames);

        // params[0] is the acceleration step and params[1] its cap. The label keeps the decimals, e.g.
        // "SAR0.02;0.2".
        params = new double[]{0.02, 0.2};
        maxValues = new double[]{1, 1};
        precisionValues = new double[]{0.02, 0.1};
        data = new double[1][];
        this.cachedName = prefix + params[0] + ";" + params[1];
    }


    @Override
    public synchronized void setupSeries(HistoricalChartSeries series) {
        double[] closes = series.getDataArray(104);
        double[] highs = series.getDataArray(102);
        double[] lows = series.getDataArray(103);
        int pointNumber = series.mXY.getSize();
        if (this.data == null) {
            this.data = new double[1][];
        }
        // startIndex 0 and a null output array mean a new array and a full recomputation each
        // time, with no state kept between calls.
        data[0] = computeParabolicSar(closes, highs, lows, 0, pointNumber, params[0], params[1], null);
        sarSeries.setDataAt(pointNumber, data);
    }

    @Override
    public XYChart[] createSeries(int studyIndex) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();
        multiRenderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
        multiRenderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        seriesRenderer.setColor(this.colors[0]);
        seriesRenderer.setViewableColumns(new int[]{0});
        // The (int) cast turns the default 0.02 into 0.
        seriesRenderer.startIndex = (int) params[0];
        multiRenderer.addSeriesRenderer(seriesRenderer);
        XYSeries series = new XYSeries(names[0], studyIndex);
        dataset.addSeries(series);

        this.sarSeries = series;

        this.series = new XYChart[]{new DotChart(dataset, multiRenderer)};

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

    public static double[] computeParabolicSar(double[] closes, double[] highs, double[] lows, int startIndex, int pointNumber, double acceleration, double startAcceleration, double[] sarValues) {
        // Tolerance for the cap test. Once repeated additions of 0.02 land just under 0.2, curSA +
        // eps is no longer below the cap, so no extra step is added.
        double eps = 1.0E-6 * acceleration;
        if ((sarValues == null) || (sarValues.length < pointNumber)) {
            sarValues = new double[pointNumber];
        }
        // find the first bar that sets a trend direction
        int upTrend = 0;
        int a;
        // An up bar has both a higher high and a higher low. A down bar has a high below the
        // previous one and a low that did not rise. Bars that match neither are skipped.
        for (a = startIndex + 1; a < pointNumber; a++) {
            if ((highs[a] > highs[(a - 1)]) && (lows[a] > lows[(a - 1)])) {
                upTrend = 1;
                break;
            }
            if (!(highs[a] >= highs[(a - 1)]) && !(lows[a] > lows[(a - 1)])) {
                upTrend = -1;
                break;
            }
        }
        int periodAgo = a + 1;
        // If no bar qualifies, a ends at pointNumber, periodAgo lands past the end, and the array
        // is returned as it was. A bar found on the last index passes this test, but the walk
        // below then runs no iteration.
        if (periodAgo > pointNumber) {
            System.out.println("SAR periodAgo > pointNumber!");
            return sarValues;
        }
        // The extremes span index 0 and indices startIndex + 1 to a. The seed SAR is the highest
        // high for a down start and the lowest low for an up start.
        double maxHigh = highs[0];
        double minLows = lows[0];
        for (int a2 = startIndex + 1; a2 < periodAgo; a2++) {
            if (highs[a2] > maxHigh) {
                maxHigh = highs[a2];
            }
            if (lows[a2] < minLows) {
                minLows = lows[a2];
            }
        }

        if (upTrend < 0)
            sarValues[a] = maxHigh;
        else {
            sarValues[a] = minLows;
        }
        if (upTrend == 1) {
            maxHigh = minLows;
        }
        double prevSAR = sarValues[a];
        double prevMax = highs[a];
        double prevMin = lows[a];
        // withinBars marks the first bar of a trend, where the SAR is seeded from prevSAR. It
        // holds for the first bar after a and again after each reversal.
        boolean withinBars = true;
        double curSA = acceleration;
        double sar;
        while (periodAgo < pointNumber) {
            double maxCurrentHigh = highs[periodAgo];
            double currentLow = lows[periodAgo];
            // the price crossed the SAR: reverse the trend, restarting from the extreme point
            if (!withinBars) {
                // A reversal happens when this bar's SAR lies above the low in an up trend or
                // below the high in a down trend. The new trend starts from the old extreme point
                // held in maxHigh.
                if (((upTrend == 1) && (sarValues[periodAgo] > currentLow)) || ((upTrend == -1) && (sarValues[periodAgo] < maxCurrentHigh))) {
                    upTrend = -upTrend;
                    withinBars = true;
                    prevSAR = maxHigh;
                }
            }
            if (upTrend == 1) {
                if (withinBars) {
                    // For example, with SAR 10, high 12 and acceleration 0.02, the next SAR is 10
                    // + 2 * 0.02 = 10.04. It is lowered to the current low if it would reach it.
                    sarValues[periodAgo] = Math.min(prevSAR, currentLow);
                    sar = sarValues[periodAgo] + (maxCurrentHigh - sarValues[periodAgo]) * acceleration;
                    sar = sar >= currentLow ? currentLow : sar;
                    // The next bar's SAR is written one slot ahead, and nothing is written past
                    // the last index.
                    if (periodAgo < pointNumber - 1) {
                        sarValues[(periodAgo + 1)] = sar;
                    }
                    curSA = acceleration;
                    maxHigh = maxCurrentHigh;
                    withinBars = false;
                } else {
                    // A new high raises curSA by acceleration, capped by startAcceleration. The
                    // SAR may not reach the current or previous low, so it then takes the lower of
                    // the two.
                    if (maxCurrentHigh > maxHigh) {
                        curSA = (curSA + eps < startAcceleration) ? (curSA + acceleration) : curSA;
                        maxHigh = maxCurrentHigh;
                    }
                    sar = sarValues[periodAgo] + (maxHigh - sarValues[periodAgo]) * curSA;
                    sar = (sar >= currentLow) || (sar >= prevMin) ? ((currentLow <= prevMin) ? currentLow : prevMin) : sar;
                    if (periodAgo < pointNumber - 1) {
                        sarValues[(periodAgo + 1)] = sar;
                    }
                }
            } else if (withinBars) {
                sarValues[periodAgo] = Math.max(prevSAR, maxCurrentHigh);
                sar = sarValues[periodAgo] + (currentLow - sarValues[periodAgo]) * acceleration;
                sar = sar <= maxCurrentHigh ? maxCurrentHigh : sar;
                if (periodAgo < pointNumber - 1) {
                    sarValues[(periodAgo + 1)] = sar;
                }
                curSA = acceleration;
                // In a down trend maxHigh holds the lowest low, the extreme point.
                maxHigh = currentLow;
                withinBars = false;
            } else {
                if (currentLow < maxHigh) {
                    curSA = (curSA + eps < startAcceleration) ? (curSA + acceleration) : curSA;
                    maxHigh = currentLow;
                }
                sar = sarValues[periodAgo] + (maxHigh - sarValues[periodAgo]) * curSA;
                sar = (sar <= maxCurrentHigh) || (sar <= prevMax) ? ((maxCurrentHigh >= prevMax) ? maxCurrentHigh : prevMax) : sar;
                if (periodAgo < pointNumber - 1) {
                    sarValues[(periodAgo + 1)] = sar;
                }
            }
            prevMax = maxCurrentHigh;
            prevMin = currentLow;
            periodAgo++;
        }

        // bars before the first trend bar take its SAR value
        int firstValid = startIndex + a;
        for (periodAgo = 0; (periodAgo < firstValid) && (periodAgo < pointNumber); periodAgo++)
            sarValues[periodAgo] = sarValues[firstValid];
        return sarValues;
    }

    @Override
    public ParamTypes getParamType(int param) {
        return ParamTypes.DOUBLE;
    }

}
