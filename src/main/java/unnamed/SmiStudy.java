/*
 * Computes the stochastic momentum index from three price arrays of a chart series and plots it as
 * two line charts: the index line and its exponential signal line. resetDefaults sets the periods,
 * colours and labels. createSeries builds both charts and keeps their XYSeries, which setupSeries
 * reads, so createSeries must run before the first setupSeries. setupSeries calls the static
 * computeSmi, keeps all ten returned arrays as reusable buffers, and then rebuilds, updates the
 * last point or appends points depending on how the source and plotted sizes compare.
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

public class SmiStudy extends AbstractStudy
{
  /**
   * Holds the ten arrays returned by computeSmi, in its return order; setupSeries() passes each
   * one back in as a buffer on the next pass.
   */
  double[][] smiValues;
  /**
   * Series of the index line, created in createSeries; its size tells setupSeries how many points
   * the study already holds.
   */
  private XYSeries smiSeries;
  /**
   * Series of the signal line, fed from computeSmi's second array in step with smiSeries.
   */
  private XYSeries signalSeries;

  public SmiStudy(int type)
  {
    this.enabled = false;
    this.type = type;
    resetDefaults();
  }

  public void resetDefaults()
  {
    this.constValue = 0;
    this.prefix = "SMI";
    this.suffix = BaseApplication.resources.getString(R.string.smiTitle);
    this.seriesNames = BaseApplication.resources.getStringArray(R.array.smiLabels);
    this.colors = new int[] { Color.BLUE, Color.RED };
    this.names = BaseApplication.resources.getStringArray(R.array.smiSeriesTitles);
    // Periods in order: channel window 13, first EMA 25, second EMA 2, signal EMA 9. setupSeries()
    // turns each EMA period p into the weight 2/(p+1).
    this.params = new double[] { 13.0D, 25.0D, 2.0D, 9.0D };
    // One maximum and one precision entry per entry of params.
    this.maxValues = new double[] { 999.0D, 999.0D, 999.0D, 999.0D };
    this.precisionValues = new double[] { 1.0D, 1.0D, 1.0D, 1.0D };
    // data has two rows, index then signal; the ten smiValues entries start null and are filled by
    // the first computeSmi pass.
    this.data = new double[2][];
    this.smiValues = new double[10][];
    // With the defaults this gives "SMI13;25;2;9"; the casts drop any fraction of a parameter.
    this.cachedName = this.prefix + (int)this.params[0] + ";" + (int)this.params[1] + ";" + (int)this.params[2] + ";" + (int)this.params[3];
  }

  @Override
  public XYChart[] createSeries(int studyIndex)
  {
    XYMultipleSeriesDataset smiDataset = new XYMultipleSeriesDataset();
    XYMultipleSeriesRenderer smiRenderer = new XYMultipleSeriesRenderer();
    smiRenderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
    smiRenderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
    smiRenderer.setYLabels(3);
    XYSeriesRenderer smiSeriesRenderer = new XYSeriesRenderer();
    smiSeriesRenderer.mYPointsLabeled = 0;
    smiSeriesRenderer.setColor(this.colors[0]);
    smiSeriesRenderer.setViewableColumns(new int[] { 0 });
    // The index renderer starts at params[1] and the signal renderer at params[2] (25 and 2 by
    // default); resetColors repeats this mapping, so the two places must agree.
    smiSeriesRenderer.startIndex = (int)this.params[1];
    // Only the index renderer gets constValue, which resetDefaults sets to 0.
    smiSeriesRenderer.constValue = this.constValue;
    smiRenderer.addSeriesRenderer(smiSeriesRenderer);
    XYSeries smiXYSeries = new XYSeries(this.names[0], studyIndex);
    smiDataset.addSeries(smiXYSeries);
    LineChart smiChart = new LineChart(smiDataset, smiRenderer);
    XYMultipleSeriesDataset signalDataset = new XYMultipleSeriesDataset();
    XYMultipleSeriesRenderer signalRenderer = new XYMultipleSeriesRenderer();
    signalRenderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
    signalRenderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
    signalRenderer.setYLabels(3);
    XYSeriesRenderer signalSeriesRenderer = new XYSeriesRenderer();
    signalSeriesRenderer.setColor(this.colors[1]);
    signalSeriesRenderer.setViewableColumns(new int[] { 0 });
    signalSeriesRenderer.startIndex = (int)this.params[2];
    signalRenderer.addSeriesRenderer(signalSeriesRenderer);
    XYSeries signalXYSeries = new XYSeries(this.names[1], studyIndex);
    signalDataset.addSeries(signalXYSeries);
    LineChart signalChart = new LineChart(signalDataset, signalRenderer);
    // Chart order is index then signal, matching data[0] and data[1]; resetColors reaches the
    // renderers through series[0] and series[1].
    this.series = new XYChart[] { smiChart, signalChart };
    this.smiSeries = smiXYSeries;
    this.signalSeries = signalXYSeries;
    int i = getDisplayMode();
    applyDisplayMode(i);
    return this.series;
  }

  @Override
  public void resetColors()
  {
    this.cachedName = "";
    // Reapplies the colours and the start indexes to the existing renderers instead of rebuilding the
    // charts, and clears cachedName.
    SimpleSeriesRenderer smiRenderer = this.series[0].getRenderer().getSeriesRendererAt(0);
    smiRenderer.setColor(this.colors[0]);
    smiRenderer.startIndex = (int)this.params[1];
    SimpleSeriesRenderer signalRenderer = this.series[1].getRenderer().getSeriesRendererAt(0);
    signalRenderer.setColor(this.colors[1]);
    signalRenderer.startIndex = (int)this.params[2];
  }

  @Override
  public synchronized void setupSeries(HistoricalChartSeries series)
  {
    // The three arrays are fetched by fixed numeric ids and passed to computeSmi as closePrices,
    // highPrices and lowPrices.
    double[] closePrices = series.getDataArray(104);
    double[] highPrices = series.getDataArray(102);
    double[] lowPrices = series.getDataArray(103);
    // i is the source point count and j the count already plotted; their difference k is the
    // number of new points.
    int i = series.mXY.getSize();
    int j = this.smiSeries.getSize();
    // A null data forces a full rebuild from index 0.
    if (this.data == null)
    {
      this.data = new double[2][];
      this.smiValues = new double[10][];
      j = 0;
    }
    int k = i - j;
    // A source that shrank (k < 0) forces the same full rebuild as j == 0.
    if (k < 0)
      j = 0;
    // Recomputation restarts one point before the previous end, so the last plotted bar, which may
    // have changed, is recalculated; 98 plotted of 100 available gives start 97.
    int start = Math.max(0, j - 1);
    // Integer periods for computeSmi in params order: channel window, first EMA, second EMA,
    // signal EMA.
    int i1 = (int)this.params[0];
    int i2 = (int)this.params[1];
    int i5 = (int)this.params[2];
    int i6 = (int)this.params[3];
    // With defaults the weights are 2/26 ≈ 0.077, 2/3 ≈ 0.667 and 2/10 = 0.2. The stored arrays go
    // back in as buffers in the same order computeSmi returns them.
    this.smiValues = computeSmi(closePrices, highPrices, lowPrices, 0, start, i, i1, 2.0D / (this.params[1] + 1.0D), i2, 2.0D / (this.params[2] + 1.0D), i5, 2.0D / (this.params[3] + 1.0D), i6, this.smiValues[0], this.smiValues[1], this.smiValues[2], this.smiValues[3], this.smiValues[4], this.smiValues[5], this.smiValues[6], this.smiValues[7], this.smiValues[8], this.smiValues[9]);
    this.data[0] = this.smiValues[0];
    this.data[1] = this.smiValues[1];
    int last = i - 1;
    // j == 0 replaces the whole series with the first i values of both arrays.
    if (j == 0)
    {
      this.smiSeries.setDataAt(i, new double[][] { this.data[0] });
      this.signalSeries.setDataAt(i, new double[][] { this.data[1] });
    }
    else if (k == 0)
    {
      // Equal sizes mean the last bar changed in place, so only index i - 1 is rewritten in both
      // series.
      this.smiSeries.insertPoint(last, new double[] { this.data[0][last] });
      this.signalSeries.insertPoint(last, new double[] { this.data[1][last] });
    }
    else
    {
      // Otherwise each new index from i - k to i - 1 is appended in order; with i = 100 and k = 2
      // these are 98 and 99.
      for (; k > 0; k--)
      {
        int index = i - k;
        this.smiSeries.appendPoint(new double[] { this.data[0][index] });
        this.signalSeries.appendPoint(new double[] { this.data[1][index] });
      }
    }
  }

  // Stochastic momentum index: the doubly smoothed distance of the close from the
  // midpoint of the high/low range, relative to half the doubly smoothed range.
  public static double[][] computeSmi(double[] closePrices, double[] highPrices, double[] lowPrices, int priceStart, int rangeStart, int rangeEnd, int kPeriod, double emaKW1, int emaKP1, double emaKW2, int emaKP2, double emaSW, int emaSP, double[] smiLine, double[] signal, double[] lowestLow, double[] highestHigh, double[] rangeBuffer, double[] relativeBuffer, double[] emaKBuffer1, double[] emaKBuffer2, double[] emaSBuffer1, double[] emaSBuffer2)
  {
    // The line, range and relative arrays come from extendWithNaN over closePrices and the passed
    // buffers; the other seven come from donchianChannel and computeEma.
    double[] smi = SeriesMath.extendWithNaN(closePrices, smiLine, 0);
    double[] range = SeriesMath.extendWithNaN(closePrices, rangeBuffer, 0);
    double[] relative = SeriesMath.extendWithNaN(closePrices, relativeBuffer, 0);
    double[][] channel = SeriesMath.donchianChannel(highPrices, lowPrices, priceStart, rangeStart, rangeEnd, kPeriod, lowestLow, highestHigh);
    double[] lowest = channel[0];
    double[] highest = channel[1];
    // i is the first index with a full channel window, priceStart + kPeriod - 1, which is 12 with
    // the default window of 13 and priceStart 0.
    int i = priceStart + kPeriod - 1;
    // Starting at the later of i and rangeStart lets an incremental pass recompute only the tail.
    for (int l = Math.max(i, rangeStart); l < rangeEnd; l++)
    {
      // relative is the close's distance from the channel midpoint and range the channel width:
      // high 110, low 100 and close 107 give relative 2 and range 10.
      relative[l] = closePrices[l] - (highest[l] + lowest[l]) / 2.0D;
      range[l] = highest[l] - lowest[l];
    }
    double[] smiEmaK1 = EmaStudy.computeEma(relative, i, rangeStart, rangeEnd, emaKW1, emaKP1, emaKBuffer1);
    // The second smoothing of each input starts at k = i + emaKP1 - 1, which is 36 with the
    // defaults.
    int m = i + emaKP1;
    int k = m - 1;
    double[] smiEmaK2 = EmaStudy.computeEma(smiEmaK1, k, rangeStart, rangeEnd, emaKW2, emaKP2, emaKBuffer2);
    double[] smiEmaD1 = EmaStudy.computeEma(range, i, rangeStart, rangeEnd, emaKW1, emaKP1, emaSBuffer1);
    double[] smiEmaD2 = EmaStudy.computeEma(smiEmaD1, k, rangeStart, rangeEnd, emaKW2, emaKP2, emaSBuffer2);
    // n = i + emaKP1 + emaKP2 - 2, which is 37 with the defaults, is where the index line is
    // written and where the signal EMA starts.
    int n = m + emaKP2 - 2;
    for (int j = Math.max(n, rangeStart); j < rangeEnd; j++)
    {
      // The doubly smoothed distance is divided by half the doubly smoothed range and scaled to
      // percent: 2 over 8 / 2 gives 50.
      double d2 = smiEmaD2[j] / 2.0D;
      smi[j] = smiEmaK2[j] / d2 * 100.0D;
    }
    // The signal is the emaSW-weighted EMA of the index line from n, written into the caller's
    // signal buffer.
    double[] ss = EmaStudy.computeEma(smi, n, rangeStart, rangeEnd, emaSW, emaSP, signal);
    // This order must match the buffer parameters smiLine through emaSBuffer2, because
    // setupSeries() passes the arrays back by index.
    double[][] ret = { smi, ss, lowest, highest, range, relative, smiEmaK1, smiEmaK2, smiEmaD1, smiEmaD2 };
    return ret;
  }

  @Override
  public synchronized void clearData()
  {
    super.clearData();
  }
}
