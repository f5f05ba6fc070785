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

  public StudyManager(MainChart paramMainChart)
  {
    this.chart = paramMainChart;
  }

  public void addStudy(AbstractStudy paramAbstractStudy)
  {
    // A null study is ignored.
    if (paramAbstractStudy == null)
    {
      return;
    }

    // An equal study already known is reused only if it has no series
    AbstractStudy abstractstudy;
    abstractstudy = findStudy(paramAbstractStudy);
    if (abstractstudy != null)
    {
      if (!abstractstudy.hasNoSeries())
        return;
      paramAbstractStudy = abstractstudy;
    }else{
      // A new study gets a fresh id unless enabled is set, in which case it gets 0. Ids start at 2
      // because newStudyId increments before returning.
      if (!paramAbstractStudy.enabled)
        paramAbstractStudy.selectedIndex = newStudyId();
      else
        paramAbstractStudy.selectedIndex = 0;
      this.studies.add(paramAbstractStudy);
      updateDataRange(paramAbstractStudy);
    }

    // Volume is hidden while the study's charts are added and shown again afterwards
    boolean bool = this.chart.isVolumeShown();
    if (bool)
      this.chart.hideVolume();

    // Counted even when an existing study is reused.
    this.studyCount = (1 + this.studyCount);

    // A display slot is assigned only once. Each chart is tagged with it, and removeStudy relies
    // on that tag in removeCharts(getDisplayMode()).
    if (paramAbstractStudy.getDisplayMode() == 0)
    {
      paramAbstractStudy.setDisplayMode(this.nextDisplayMode);
      this.nextDisplayMode = (1 + this.nextDisplayMode);
    }

    XYChart[] arrayOfXYChart = paramAbstractStudy.createSeries(paramAbstractStudy.selectedIndex);
    int i = arrayOfXYChart.length;

    for (int j = 0; ; j++)
    {
      if (j >= i)
      {
        HistoricalChartSeries localHistoricalChartSeries = this.chart.series;
        // Data is fed only when isSynchronized() holds and the last index reaches getMaxParam();
        // otherwise the study waits for the reload that updateDataRange may have requested.
        if ((localHistoricalChartSeries.isSynchronized()) && ((localHistoricalChartSeries.getSize() - 1 >= paramAbstractStudy.getMaxParam())))
        {
          paramAbstractStudy.setupSeries(localHistoricalChartSeries);
        }
        if (bool)
          this.chart.showVolume();

        this.chart.updatePanLimits();

        AbstractStudy.addToRecents(paramAbstractStudy);
        this.chart.lastState.redrawRequested = true;
        return;
      }
      XYChart localXYChart = arrayOfXYChart[j];
      localXYChart.selectedIndex = paramAbstractStudy.getDisplayMode();
      this.chart.addChart(localXYChart);
    }
  }

  public AbstractStudy findStudy(AbstractStudy paramAbstractStudy)
  {
    Iterator<AbstractStudy> localIterator = this.studies.iterator();
    while (true)
    {
      if (!localIterator.hasNext())
        return null;
      AbstractStudy localAbstractStudy = localIterator.next();
      if (localAbstractStudy.equals(paramAbstractStudy))
        return localAbstractStudy;
    }
  }

  public AbstractStudy findStudyByBundle(SerializableStudyBundle paramSerializableStudyBundle)
  {
    Iterator<AbstractStudy> localIterator = this.studies.iterator();
    while (localIterator.hasNext())
    {
      AbstractStudy localAbstractStudy = localIterator.next();
      if (localAbstractStudy.equals(paramSerializableStudyBundle))
        return localAbstractStudy;
    }
    return null;
  }

  public AbstractStudy findActiveStudy(SerializableStudyBundle paramSerializableStudyBundle)
  {
    Iterator<AbstractStudy> localIterator = this.studies.iterator();
    while (true)
    {
      if (!localIterator.hasNext())
        return null;
      AbstractStudy localAbstractStudy = localIterator.next();
      if ((localAbstractStudy.equals(paramSerializableStudyBundle)) && (!localAbstractStudy.hasNoSeries()))
        return localAbstractStudy;
    }
  }

  public void removeStudy(AbstractStudy paramAbstractStudy)
  {
    this.studyCount = (-1 + this.studyCount);
    // Charts are removed by the study's display slot. The studies list itself is not changed here.
    this.chart.removeCharts(paramAbstractStudy.getDisplayMode());
    paramAbstractStudy.reset();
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
      AbstractStudy localAbstractStudy = this.studies.get(i);
      if (localAbstractStudy.selected)
        return localAbstractStudy;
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
      AbstractStudy localAbstractStudy = this.studies.get(i);
      if (localAbstractStudy.selected)
        removeStudy(localAbstractStudy);
      i--;
    }
  }

  public void recomputeStudy(AbstractStudy paramAbstractStudy)
  {
    paramAbstractStudy.resetColors();
    this.chart.updatePanLimits();
    paramAbstractStudy.clearData();
    updateDataRange(paramAbstractStudy);
    HistoricalChartSeries localHistoricalChartSeries = this.chart.series;
    if (localHistoricalChartSeries.getSize() - 1 >= paramAbstractStudy.getMaxParam())
    {
      paramAbstractStudy.setupSeries(localHistoricalChartSeries);
    }
  }

  private void updateDataRange(AbstractStudy paramAbstractStudy)
  {
    HistoricalChartSeries localHistoricalChartSeries = this.chart.series;
    // Example: 50 points give last index 49. A study whose getMaxParam() is 60 raises wantedPointCount
    // to 60 and triggers a reload if isSynchronized() holds; padding already at 60 or more stops
    // here.
    int i = -1 + localHistoricalChartSeries.getSize();
    int j = paramAbstractStudy.getMaxParam();
    if ((j <= i) || (j <= this.chart.wantedPointCount))
      return;
    this.chart.wantedPointCount = j;
    if (!localHistoricalChartSeries.isSynchronized())
      return;
    InstanceHolder.getInstance().refreshSeries(localHistoricalChartSeries.reqId);
  }

  /**
   * Only studies whose selectedIndex equals paramInt and whose hasNoSeries() is false are checked.
   * Each matching study is added at most once.
   */
  public ArrayList<AbstractStudy> findStudiesNear(double paramDouble1, double paramDouble2, int paramInt, double paramDouble3, double paramDouble4)
  {
    ArrayList<AbstractStudy> localArrayList = new ArrayList<>();
    for (AbstractStudy localAbstractStudy : this.studies)
    {
      if (localAbstractStudy.selectedIndex != paramInt || localAbstractStudy.hasNoSeries())
        continue;
      XYChart[] arrayOfXYChart = localAbstractStudy.series;
      boolean found = false;
      for (XYChart localXYChart : arrayOfXYChart)
      {
        if (found)
          break;
        XYSeries localXYSeries = localXYChart.getDataset().getSeries(0);
        int k = localXYSeries.getSize();
        // The index window is [max(0, paramDouble1 - paramDouble3), min(paramDouble1 +
        // paramDouble3, count)), truncated. For 100.7 with width 2 it covers indexes 98..101, and
        // every value row is tested against paramDouble4.
        int m = Math.max(0, (int)(paramDouble1 - paramDouble3));
        int n = (int)Math.min(paramDouble1 + paramDouble3, k);
        for (; m < n && !found; m++)
        {
          for (int i1 = 0; i1 < localXYSeries.mXY.data.length; i1++)
          {
            if (Math.abs(localXYSeries.mXY.data[i1][m] - paramDouble2) <= paramDouble4)
            {
              localArrayList.add(localAbstractStudy);
              found = true;
              break;
            }
          }
        }
      }
    }
    return localArrayList;
  }

  private int newStudyId()
  {
    this.lastStudyId = (1 + this.lastStudyId);
    return this.lastStudyId;
  }
}
