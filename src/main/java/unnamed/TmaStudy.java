/*
 * Computes a triangular moving average of one chosen input array and plots it as a single line
 * chart. resetDefaults sets the period, the source option and the rolling states. createSeries
 * builds the chart and stores tmaSeries, which setupSeries needs, so it must come first.
 * setupSeries reads the array for option.id, runs computeTma, which applies
 * SmaStudy.rollingAverage twice with separate states, and plots the second pass. Points are
 * rebuilt, updated at the last index or appended according to how the source and plotted sizes
 * compare.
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

public class TmaStudy extends AbstractStudy
{
  /**
   * Plotted series from createSeries; its size is the count setupSeries treats as already plotted.
   */
  XYSeries tmaSeries;
  /**
   * Holds the first and second averaging passes in that order; only the second is plotted.
   */
  double[][] tmaValues;
  /**
   * Rolling state for the two averaging passes, cleared in resetDefaults and in clearData().
   */
  double[] firstState = new double[1];
  double[] secondState = new double[1];

  public TmaStudy(int type)
  {
    this.type = type;
    resetDefaults();
  }

  public void resetDefaults()
  {
    this.prefix = "TMA";
    this.suffix = BaseApplication.resources.getString(R.string.tmaTitle);
    // The source option defaults to 104 out of 101..104. setupSeries() reads the input array for
    // option.id.
    this.option = new AbstractStudy.StudyOption(BaseApplication.resources.getString(R.string.sourceLabel), 104, new short[] { 101, 102, 103, 104 }, BaseApplication.resources.getStringArray(R.array.sourceOptions));
    this.seriesNames = BaseApplication.resources.getStringArray(R.array.tmaLabels);
    this.colors = new int[] { Color.BLUE };
    this.names = BaseApplication.resources.getStringArray(R.array.tmaSeriesTitles);
    // The single period of 10 is used for both passes.
    this.params = new double[] { 10.0D };
    this.maxValues = new double[] { 999.0D };
    this.precisionValues = new double[] { 1.0D };
    this.data = new double[1][];
    this.tmaValues = new double[2][];
    this.firstState[0] = 0.0D;
    this.secondState[0] = 0.0D;
    // Gives "TMA10" with the default period.
    this.cachedName = this.prefix + (int)this.params[0];
  }

  @Override
  public synchronized void setupSeries(HistoricalChartSeries series)
  {
    double[] values = series.getDataArray(this.option.id);
    int i = series.mXY.getSize();
    int j = this.tmaSeries.getSize();
    if (this.data == null)
    {
      this.data = new double[1][];
      this.tmaValues = new double[2][];
      j = 0;
    }
    // k is the number of new source points; a negative k clears j and forces a full rebuild.
    int k = i - j;
    if (k < 0)
      j = 0;
    int period = (int)this.params[0];
    // Starting one point before the previous end recomputes the last plotted value; 30 plotted of
    // 31 gives start 29.
    int start = Math.max(0, j - 1);
    this.tmaValues = computeTma(values, 0, start, i, period, this.firstState, this.secondState, this.tmaValues);
    this.data[0] = this.tmaValues[1];
    int i1 = i - 1;
    // j == 0 loads all i values; equal sizes rewrite index i - 1; otherwise indexes i - k through
    // i - 1 are appended, so i = 31 and k = 2 append 29 and 30.
    if (j == 0)
    {
      this.tmaSeries.setDataAt(i, new double[][] { this.data[0] });
    }
    else if (k == 0)
    {
      this.tmaSeries.insertPoint(i1, new double[] { this.data[0][i1] });
    }
    else
    {
      for (; k > 0; k--)
      {
        this.tmaSeries.appendPoint(new double[] { this.data[0][(i - k)] });
      }
    }
  }

  @Override
  public XYChart[] createSeries(int studyIndex)
  {
    XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    renderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
    renderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
    seriesRenderer.setColor(this.colors[0]);
    seriesRenderer.setViewableColumns(new int[] { 0 });
    // The renderer starts at the period index, and resetColors restores the same value after
    // parameters change.
    seriesRenderer.startIndex = (int)this.params[0];
    renderer.addSeriesRenderer(seriesRenderer);
    XYSeries xySeries = new XYSeries(this.names[0], studyIndex);
    dataset.addSeries(xySeries);
    LineChart lineChart = new LineChart(dataset, renderer);
    this.tmaSeries = xySeries;
    this.series = new XYChart[] { lineChart };
    applyDisplayMode(getDisplayMode());
    return this.series;
  }

  @Override
  public void resetColors()
  {
    this.cachedName = "";
    SimpleSeriesRenderer renderer = this.series[0].getRenderer().getSeriesRendererAt(0);
    renderer.setColor(this.colors[0]);
    renderer.startIndex = (int)this.params[0];
  }

  // Triangular moving average: a simple moving average of a simple moving average.
  public static double[][] computeTma(double[] values, int firstIndex, int start, int count, int period, double[] firstState, double[] secondState, double[][] buffers)
  {
    // buffers must have at least two entries, since index 1 is read.
    double[] firstBuffer = buffers[0];
    double[] secondBuffer = buffers[1];
    // The first pass averages values from firstIndex, with firstState as its running state.
    double[] firstPass = SmaStudy.rollingAverage(values, firstIndex, start, firstState, count, period, firstBuffer);
    // The second pass starts one period later, at firstIndex + period, which is 10 with the
    // default period.
    double[] secondPass = SmaStudy.rollingAverage(firstPass, firstIndex + period, start, secondState, count, period, secondBuffer);
    // Results are stored back into the caller's array, so setupSeries() keeps the new arrays as
    // buffers for the next pass.
    buffers[0] = firstPass;
    buffers[1] = secondPass;
    return buffers;
  }

  @Override
  public synchronized void clearData()
  {
    super.clearData();
    // Clears both rolling states together with super.clearData(), so the next pass does not start
    // from stale state.
    this.firstState[0] = 0.0D;
    this.secondState[0] = 0.0D;
  }
}
