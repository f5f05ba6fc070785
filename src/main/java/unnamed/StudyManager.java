package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

import org.achartengine.model.HistoricalChartSeries;
import org.achartengine.model.XYSeries;
import org.achartengine.study.AbstractStudy;
import org.achartengine.study.SerializableStudyBundle;

/**
 * Keeps the list of studies and attaches each study's charts to the main chart.
 */
public class StudyManager
{
  MainChart chart;
  int nextDisplayMode = 1;
  public int studyCount;
  public ArrayList<AbstractStudy> studies = new ArrayList<>();
  int lastStudyId = 1;

  public StudyManager(MainChart chart)
  {
    this.chart = chart;
  }

  public void addStudy(AbstractStudy study)
  {
    // A null study is ignored.
    if (study == null)
    {
      return;
    }

    // An equal study already known is reused only if it has no series
    AbstractStudy abstractstudy;
    abstractstudy = findStudy(study);
    if (abstractstudy != null)
    {
      if (!abstractstudy.hasNoSeries())
        return;
      study = abstractstudy;
    }else{
      // A new study gets a fresh id unless enabled is set, in which case it gets 0. Ids start at 2
      // because newStudyId increments before returning.
      if (!study.enabled)
        study.selectedIndex = newStudyId();
      else
        study.selectedIndex = 0;
      this.studies.add(study);
      updateDataRange(study);
    }

    // Volume is hidden while the study's charts are added and shown again afterwards
    boolean bool = this.chart.isVolumeShown();
    if (bool)
      this.chart.hideVolume();

    // Counted even when an existing study is reused.
    this.studyCount = (1 + this.studyCount);

    // A display slot is assigned only once. Each chart is tagged with it, and removeStudy relies
    // on that tag in removeCharts(getDisplayMode()).
    if (study.getDisplayMode() == 0)
    {
      study.setDisplayMode(this.nextDisplayMode);
      this.nextDisplayMode = (1 + this.nextDisplayMode);
    }

    XYChart[] charts = study.createSeries(study.selectedIndex);
    int i = charts.length;

    for (int j = 0; ; j++)
    {
      if (j >= i)
      {
        HistoricalChartSeries series = this.chart.series;
        // Data is fed only when isSynchronized() holds and the last index reaches getMaxParam();
        // otherwise the study waits for the reload that updateDataRange may have requested.
        if ((series.isSynchronized()) && ((series.getSize() - 1 >= study.getMaxParam())))
        {
          study.setupSeries(series);
        }
        if (bool)
          this.chart.showVolume();

        this.chart.updatePanLimits();

        AbstractStudy.addToRecents(study);
        this.chart.lastState.redrawRequested = true;
        return;
      }
      XYChart xyChart = charts[j];
      xyChart.selectedIndex = study.getDisplayMode();
      this.chart.addChart(xyChart);
    }
  }

  public AbstractStudy findStudy(AbstractStudy study)
  {
    Iterator<AbstractStudy> iterator = this.studies.iterator();
    while (true)
    {
      if (!iterator.hasNext())
        return null;
      AbstractStudy candidate = iterator.next();
      if (candidate.equals(study))
        return candidate;
    }
  }

  public AbstractStudy findStudyByBundle(SerializableStudyBundle bundle)
  {
    Iterator<AbstractStudy> iterator = this.studies.iterator();
    while (iterator.hasNext())
    {
      AbstractStudy candidate = iterator.next();
      if (candidate.equals(bundle))
        return candidate;
    }
    return null;
  }

  public AbstractStudy findActiveStudy(SerializableStudyBundle bundle)
  {
    Iterator<AbstractStudy> iterator = this.studies.iterator();
    while (true)
    {
      if (!iterator.hasNext())
        return null;
      AbstractStudy candidate = iterator.next();
      if ((candidate.equals(bundle)) && (!candidate.hasNoSeries()))
        return candidate;
    }
  }

  public void removeStudy(AbstractStudy study)
  {
    this.studyCount = (-1 + this.studyCount);
    // Charts are removed by the study's display slot. The studies list itself is not changed here.
    this.chart.removeCharts(study.getDisplayMode());
    study.reset();
    this.chart.updatePanLimits();
    this.chart.lastState.redrawRequested = true;
  }

  public void removeAllStudies()
  {
    int i = -1 + this.studies.size();
    while (true)
    {
      if (i < 0)
        return;
      removeStudy(this.studies.get(i));
      i--;
    }
  }

  /**
   * Scans from the end, so the last study with selected set is returned.
   */
  public AbstractStudy getSelectedStudy()
  {
    for (int i = -1 + this.studies.size(); ; i--)
    {
      if (i < 0)
        return null;
      AbstractStudy candidate = this.studies.get(i);
      if (candidate.selected)
        return candidate;
    }
  }

  public void unselectAll()
  {
    for (int i = -1 + this.studies.size(); ; i--)
    {
      if (i < 0)
        return;
      this.studies.get(i).setSelected(false);
    }
  }

  public void removeSelectedStudies()
  {
    int i = -1 + this.studies.size();
    while (true)
    {
      if (i < 0)
        return;
      AbstractStudy candidate = this.studies.get(i);
      if (candidate.selected)
        removeStudy(candidate);
      i--;
    }
  }

  public void recomputeStudy(AbstractStudy study)
  {
    study.resetColors();
    this.chart.updatePanLimits();
    study.clearData();
    updateDataRange(study);
    HistoricalChartSeries series = this.chart.series;
    if (series.getSize() - 1 >= study.getMaxParam())
    {
      study.setupSeries(series);
    }
  }

  private void updateDataRange(AbstractStudy study)
  {
    HistoricalChartSeries series = this.chart.series;
    // Example: 50 points give last index 49. A study whose getMaxParam() is 60 raises wantedPointCount
    // to 60 and triggers a reload if isSynchronized() holds; padding already at 60 or more stops
    // here.
    int i = -1 + series.getSize();
    int j = study.getMaxParam();
    if ((j <= i) || (j <= this.chart.wantedPointCount))
      return;
    this.chart.wantedPointCount = j;
    if (!series.isSynchronized())
      return;
    InstanceHolder.getInstance().refreshSeries(series.reqId);
  }

  /**
   * Only studies whose selectedIndex equals seriesIndex and whose hasNoSeries() is false are checked.
   * Each matching study is added at most once.
   */
  public ArrayList<AbstractStudy> findStudiesNear(double xValue, double yValue, int seriesIndex, double xTolerance, double yTolerance)
  {
    ArrayList<AbstractStudy> result = new ArrayList<>();
    for (AbstractStudy candidate : this.studies)
    {
      if (candidate.selectedIndex != seriesIndex || candidate.hasNoSeries())
        continue;
      XYChart[] charts = candidate.series;
      boolean found = false;
      for (XYChart xyChart : charts)
      {
        if (found)
          break;
        XYSeries xySeries = xyChart.getDataset().getSeries(0);
        int k = xySeries.getSize();
        // The index window is [max(0, xValue - xTolerance), min(xValue +
        // xTolerance, count)), truncated. For 100.7 with width 2 it covers indexes 98..101, and
        // every value row is tested against yTolerance.
        int m = Math.max(0, (int)(xValue - xTolerance));
        int n = (int)Math.min(xValue + xTolerance, k);
        for (; m < n && !found; m++)
        {
          for (int i1 = 0; i1 < xySeries.mXY.data.length; i1++)
          {
            if (Math.abs(xySeries.mXY.data[i1][m] - yValue) <= yTolerance)
            {
              result.add(candidate);
              found = true;
              break;
            }
          }
        }
      }
    }
    return result;
  }

  private int newStudyId()
  {
    this.lastStudyId = (1 + this.lastStudyId);
    return this.lastStudyId;
  }
}
