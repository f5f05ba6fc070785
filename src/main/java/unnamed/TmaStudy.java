package unnamed;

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
 * Single-line triangular average with a selectable input array.
 */
public class TmaStudy extends AbstractStudy
{
  XYSeries tmaSeries;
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
    AbstractStudy.StudyOption localStudyOption = new AbstractStudy.StudyOption(BaseApplication.resources.getString(R.string.sourceLabel), 104, new short[] { 101, 102, 103, 104 }, BaseApplication.resources.getStringArray(R.array.sourceOptions));
    this.option = localStudyOption;
    this.seriesNames = BaseApplication.resources.getStringArray(R.array.tmaLabels);
    int[] arrayOfInt = new int[1];
    arrayOfInt[0] = -16776961;
    this.colors = arrayOfInt;
    this.names = BaseApplication.resources.getStringArray(R.array.tmaSeriesTitles);
    double[] arrayOfDouble1 = new double[1];
    arrayOfDouble1[0] = 10.0D;
    this.params = arrayOfDouble1;
    double[] arrayOfDouble2 = new double[1];
    arrayOfDouble2[0] = 999.0D;
    this.maxValues = arrayOfDouble2;
    double[] arrayOfDouble3 = new double[1];
    arrayOfDouble3[0] = 1.0D;
    this.precisionValues = arrayOfDouble3;
    this.data = new double[1][];
    this.tmaValues = new double[2][];
    this.firstState[0] = 0.0D;
    this.secondState[0] = 0.0D;
    // Key such as "TMA10".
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
    int k = i - j;
    if (k < 0)
      j = 0;
    int period = (int)this.params[0];
    // Recompute from the last plotted point, since it may have changed.
    int start = Math.max(0, j - 1);
    this.tmaValues = computeTma(values, 0, start, i, period, this.firstState, this.secondState, this.tmaValues);
    // Only the second averaging pass is plotted.
    this.data[0] = this.tmaValues[1];
    int i1 = i - 1;
    // j == 0 replaces the series. k == 0 overwrites the last point. Otherwise the k new points are
    // appended from index i - k.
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
    XYMultipleSeriesDataset localXYMultipleSeriesDataset_ = new XYMultipleSeriesDataset();
    XYMultipleSeriesRenderer localXYMultipleSeriesRenderer = new XYMultipleSeriesRenderer();
    localXYMultipleSeriesRenderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
    localXYMultipleSeriesRenderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
    XYSeriesRenderer localXYSeriesRenderer = new XYSeriesRenderer();
    localXYSeriesRenderer.setColor(this.colors[0]);
    int[] arrayOfInt = new int[1];
    arrayOfInt[0] = 0;
    localXYSeriesRenderer.setViewableColumns(arrayOfInt);
    localXYSeriesRenderer.startIndex = (int)this.params[0];
    localXYMultipleSeriesRenderer.addSeriesRenderer(localXYSeriesRenderer);
    XYSeries localXYSeries_ = new XYSeries(this.names[0], studyIndex);
    localXYMultipleSeriesDataset_.addSeries(localXYSeries_);
    LineChart localLineChart = new LineChart(localXYMultipleSeriesDataset_, localXYMultipleSeriesRenderer);
    this.tmaSeries = localXYSeries_;
    XYChart[] arrayOfXYChart = new XYChart[1];
    arrayOfXYChart[0] = localLineChart;
    this.series = arrayOfXYChart;
    applyDisplayMode(getDisplayMode());
    return this.series;
  }

  @Override
  public void resetColors()
  {
    this.cachedName = "";
    SimpleSeriesRenderer localSimpleSeriesRenderer = this.series[0].getRenderer().getSeriesRendererAt(0);
    localSimpleSeriesRenderer.setColor(this.colors[0]);
    localSimpleSeriesRenderer.startIndex = (int)this.params[0];
  }

  // Triangular moving average: a simple moving average of a simple moving average.
  public static double[][] computeTma(double[] paramArrayOfDouble, int paramInt1, int paramInt2, int paramInt3, int paramInt4, double[] paramArrayOfDouble1, double[] paramArrayOfDouble2, double[][] buffers)
  {
    double[] arrayOfDouble1 = buffers[0];
    double[] arrayOfDouble2 = buffers[1];
    double[] firstPass = SmaStudy.rollingAverage(paramArrayOfDouble, paramInt1, paramInt2, paramArrayOfDouble1, paramInt3, paramInt4, arrayOfDouble1);
    // The second pass starts one period later, at paramInt1 + paramInt4, which is 10 with the
    // default period.
    double[] secondPass = SmaStudy.rollingAverage(firstPass, paramInt1 + paramInt4, paramInt2, paramArrayOfDouble2, paramInt3, paramInt4, arrayOfDouble2);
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
