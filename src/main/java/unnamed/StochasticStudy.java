/*
 * Computes a full stochastic oscillator from three price arrays and plots it as two line charts:
 * the smoothed %K and its moving-average %D. createSeries builds the charts and keeps kSeries and
 * dSeries, which setupSeries reads, so it must run first. setupSeries calls computeStochastic,
 * which gets raw and smoothed %K from smoothValues and then averages %K into %D. The four returned
 * arrays are kept as buffers, and the rolling states kState and dState carry over between passes.
 * The plotted series are then rebuilt, updated at the last point or extended by comparing source
 * and plotted sizes.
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
 * Full stochastic: the first chart plots the smoothed %K, and the second plots %D with its
 * renderer's constValue taken from constValue (50 here).
 */
public class StochasticStudy extends AbstractStudy
{
  /**
   * Plotted series from createSeries; kSeries' size is what setupSeries compares with the source
   * size.
   */
  XYSeries dSeries;
  XYSeries kSeries;
  /**
   * One-element rolling states for the %D average and the %K smoothing; they are passed by
   * reference into SmaStudy.rollingAverage so they survive between calls, and resetDefaults zeroes
   * them.
   */
  double[] dState = new double[1];
  double[] kState = new double[1];
  /**
   * The four computeStochastic results in order %K, %D, raw %K, smoothed %K, fed back as buffers
   * on the next pass.
   */
  double[][] stochValues;

  public StochasticStudy(int type)
  {
    this.enabled = false;
    this.type = type;
    resetDefaults();
  }

  public void resetDefaults()
  {
    this.constValue = 50;
    this.prefix = "StochFull";
    this.suffix = BaseApplication.resources.getString(R.string.stochFullTitle);
    this.seriesNames = BaseApplication.resources.getStringArray(R.array.stochFullLabels);
    this.colors = new int[] { Color.GREEN, Color.RED };
    this.names = BaseApplication.resources.getStringArray(R.array.stochFullSeriesTitles);
    // Order is %K look-back 10, %K smoothing 8, %D period 3, as setupSeries reads them.
    this.params = new double[] { 10.0D, 8.0D, 3.0D };
    this.maxValues = new double[] { 999.0D, 999.0D, 999.0D };
    this.precisionValues = new double[] { 1.0D, 1.0D, 1.0D };
    this.data = new double[2][];
    this.stochValues = new double[4][];
    this.dState[0] = 0.0D;
    this.kState[0] = 0.0D;
    // Gives "StochFull10;8;3" with the defaults.
    this.cachedName = this.prefix + (int)this.params[0] + ";" + (int)this.params[1] + ";" + (int)this.params[2];
  }

  @Override
  public synchronized void setupSeries(HistoricalChartSeries series)
  {
    double[] closePrices = series.getDataArray(104);
    double[] highPrices = series.getDataArray(102);
    double[] lowPrices = series.getDataArray(103);
    int i = series.mXY.getSize();
    int j = this.kSeries.getSize();
    if (this.data == null)
    {
      this.data = new double[2][];
      this.stochValues = new double[4][];
      j = 0;
    }
    // k counts new source points; a shrunk source (k < 0) clears j so the whole series is rebuilt.
    int k = i - j;
    if (k < 0)
      j = 0;
    int kPeriod = (int)this.params[0];
    int kSmoothPeriod = (int)this.params[1];
    int dPeriod = (int)this.params[2];
    // Starting one point back recomputes the last plotted bar, which may have changed; 50 plotted
    // of 52 gives start 49.
    int start = Math.max(0, j - 1);
    if (this.data == null)
    {
      this.data = new double[2][];
      this.stochValues = new double[4][];
      this.dState[0] = 0.0D;
      this.kState[0] = 0.0D;
      j = 0;
    }
    // The argument order differs from params: dPeriod comes before kSmoothPeriod, matching
    // computeStochastic's signature.
    this.stochValues = computeStochastic(closePrices, highPrices, lowPrices, 0, start, kPeriod, dPeriod, kSmoothPeriod, i, this.kState, this.dState, this.stochValues[0], this.stochValues[1], this.stochValues[2], this.stochValues[3]);
    int i2 = i - 1;
    this.data[0] = this.stochValues[0];
    this.data[1] = this.stochValues[1];
    // j == 0 loads all i values; equal sizes rewrite only index i - 1; otherwise the k new indexes
    // from i - k are appended, so i = 52 and k = 2 append 50 and 51.
    if (j == 0)
    {
      this.kSeries.setDataAt(i, new double[][] { this.data[0] });
      this.dSeries.setDataAt(i, new double[][] { this.data[1] });
    }
    else if (k == 0)
    {
      this.kSeries.insertPoint(i2, new double[] { this.data[0][i2] });
      this.dSeries.insertPoint(i2, new double[] { this.data[1][i2] });
    }
    else
    {
      for (; k > 0; k--)
      {
        int index = i - k;
        this.kSeries.appendPoint(new double[] { this.data[0][index] });
        this.dSeries.appendPoint(new double[] { this.data[1][index] });
      }
    }
  }

  @Override
  public XYChart[] createSeries(int studyIndex)
  {
    XYMultipleSeriesDataset kDataset = new XYMultipleSeriesDataset();
    XYMultipleSeriesRenderer kRenderer = new XYMultipleSeriesRenderer();
    kRenderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
    kRenderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
    kRenderer.setYLabels(3);
    XYSeriesRenderer kSeriesRenderer = new XYSeriesRenderer();
    kSeriesRenderer.setColor(this.colors[0]);
    kSeriesRenderer.setViewableColumns(new int[] { 0 });
    kSeriesRenderer.mYPointsLabeled = 0;
    // Both renderers start at params[0], the %K look-back, and resetColors restores the same
    // value.
    kSeriesRenderer.startIndex = (int)this.params[0];
    kRenderer.addSeriesRenderer(kSeriesRenderer);
    XYSeries kXYSeries = new XYSeries(this.names[0], studyIndex);
    kDataset.addSeries(kXYSeries);
    LineChart kChart = new LineChart(kDataset, kRenderer);
    XYMultipleSeriesDataset dDataset = new XYMultipleSeriesDataset();
    XYMultipleSeriesRenderer dRenderer = new XYMultipleSeriesRenderer();
    dRenderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
    dRenderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
    dRenderer.setYLabels(3);
    XYSeriesRenderer dSeriesRenderer = new XYSeriesRenderer();
    dSeriesRenderer.setColor(this.colors[1]);
    dSeriesRenderer.setViewableColumns(new int[] { 0 });
    dSeriesRenderer.startIndex = (int)this.params[0];
    dRenderer.addSeriesRenderer(dSeriesRenderer);
    // Only the %D renderer receives constValue, 50 by default.
    dSeriesRenderer.constValue = this.constValue;
    XYSeries dXYSeries = new XYSeries(this.names[1], studyIndex);
    dDataset.addSeries(dXYSeries);
    LineChart dChart = new LineChart(dDataset, dRenderer);
    this.series = new XYChart[] { kChart, dChart };
    this.kSeries = kXYSeries;
    this.dSeries = dXYSeries;
    int i = getDisplayMode();
    applyDisplayMode(i);
    return this.series;
  }

  @Override
  public void resetColors()
  {
    this.cachedName = "";
    SimpleSeriesRenderer kRenderer = this.series[0].getRenderer().getSeriesRendererAt(0);
    kRenderer.setColor(this.colors[0]);
    kRenderer.startIndex = (int)this.params[0];
    SimpleSeriesRenderer dRenderer = this.series[1].getRenderer().getSeriesRendererAt(0);
    dRenderer.setColor(this.colors[1]);
    dRenderer.startIndex = (int)this.params[0];
  }

  // Computes the raw %K into rawK and smooths it into smoothedK
  // (averageType 0: simple average, 1: exponential average).
  public static void smoothValues(double[] closePrices, double[] highPrices, double[] lowPrices, int priceStart, int rangeStart, int kPeriod, int smoothPeriod, double[] smoothState, double smoothWeight, int rangeEnd, double[] rawK, double[] smoothedK, int averageType)
  {
    // j = priceStart + kPeriod is the first index given a raw %K on the full path, 10 with the
    // defaults; earlier indexes become NaN.
    int j = priceStart + kPeriod;
    // A start before j takes the full path with one channel computation; a later start computes
    // each index from its own window through highLowWindow.
    if (rangeStart < j)
    {
      double[][] channel = SeriesMath.donchianChannel(highPrices, lowPrices, priceStart, rangeStart, rangeEnd, kPeriod, null, null);
      double[] lowest = channel[0];
      double[] highest = channel[1];
      int l;
      for (l = 0; l < j && l < rangeEnd; l++)
      {
        rawK[l] = Double.NaN;
      }
      for (; l < rangeEnd; l++)
      {
        double d1 = closePrices[l] - lowest[l];
        double d2 = highest[l] - lowest[l];
        // Raw %K places the close within the window's range as a percentage: low 100, high 110 and
        // close 108 give 80; a flat range yields 50 instead of dividing by zero.
        rawK[l] = d2 == 0.0D ? 50.0D : d1 / d2 * 100.0D;
      }
    }
    else
    {
      for (int l = rangeStart; l < rangeEnd; l++)
      {
        double[] lowHigh = SeriesMath.highLowWindow(highPrices, lowPrices, priceStart, l, rangeEnd, kPeriod);
        double low = lowHigh[0];
        double high = lowHigh[1];
        double d3 = closePrices[l] - low;
        double d4 = high - low;
        rawK[l] = d4 == 0.0D ? 50.0D : d3 / d4 * 100.0D;
      }
    }
    // averageType 0 smooths with a rolling simple average from j that carries smoothState; 1 uses
    // computeEma from priceStart; any other value leaves smoothedK as it was passed.
    if (averageType == 0)
    {
      SmaStudy.rollingAverage(rawK, j, rangeStart, smoothState, rangeEnd, smoothPeriod, smoothedK);
    }
    else if (averageType == 1)
    {
      EmaStudy.computeEma(rawK, priceStart, rangeStart, rangeEnd, smoothWeight, smoothPeriod, smoothedK);
    }
  }

  public static double[][] computeStochastic(double[] closePrices, double[] highPrices, double[] lowPrices, int priceStart, int rangeStart, int kPeriod, int dPeriod, int kSmoothPeriod, int rangeEnd, double[] kState, double[] dState, double[] kLine, double[] dLine, double[] rawKBuffer, double[] smoothedKBuffer)
  {
    double[] k = SeriesMath.extendWithNaN(closePrices, kLine, 0);
    double[] d = SeriesMath.extendWithNaN(closePrices, dLine, 0);
    double[] smoothedK = SeriesMath.extendWithNaN(closePrices, smoothedKBuffer, 0);
    double[] rawK = SeriesMath.extendWithNaN(closePrices, rawKBuffer, 0);
    // Passes averageType 0, so %K is a simple moving average of raw %K over kSmoothPeriod, with
    // kState as its running state.
    smoothValues(closePrices, highPrices, lowPrices, priceStart, rangeStart, kPeriod, kSmoothPeriod, kState, dPeriod, rangeEnd, rawK, smoothedK, 0);
    // Copies the smoothed values from priceStart through rangeEnd - 1 into the %K output.
    System.arraycopy(smoothedK, priceStart, k, priceStart, rangeEnd - priceStart);
    // %D is a rolling simple average of %K over dPeriod that starts at priceStart + kPeriod +
    // kSmoothPeriod (18 with the defaults) and uses dState; the return order matches kLine, dLine,
    // rawKBuffer and smoothedKBuffer, which setupSeries passes back by index.
    return new double[][] { k, SmaStudy.rollingAverage(k, priceStart + kPeriod + kSmoothPeriod, rangeStart, dState, rangeEnd, dPeriod, d), rawK, smoothedK };
  }
}
