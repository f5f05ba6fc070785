/*
 * A serializable snapshot of one chart's settings: time scale, timeframe, chart type, point count,
 * volume flag, drawn lines per key, study bundles and scale proportions. The constructor turns
 * live studies into bundles. deepCopy clones the snapshot through a Base64 serialization round
 * trip. isDifferentFrom decides whether another snapshot differs in type, volume, lines or
 * studies.
 */
package org.achartengine.finchart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.achartengine.model.Line;
import org.achartengine.study.AbstractStudy;
import org.achartengine.study.SerializableStudyBundle;

import unnamed.AppUtils;
import unnamed.StringUtils;

public class SerializableChartBundle implements Serializable {
  private static final long serialVersionUID = -1673868945194721808L;
  public int type;
  public int timeframeIdx;
  public int timeScale;
  public int points;
  public boolean showVolume;
  public HashMap<Integer, ArrayList<Line>> lines;
  public SerializableStudyBundle[] studies;
  public double[] scaleProportions;
  
  public SerializableChartBundle() {
  }
  
  public SerializableChartBundle(int timeScale, int timeframeIdx, int chartType, int realTimePoints, ArrayList<AbstractStudy> actualStudies,
                                 int as, boolean showVolume, HashMap<Integer, ArrayList<Line>> lines, double[] proportions) {
    super();
    this.timeScale = timeScale;
    this.timeframeIdx = timeframeIdx;
    this.type = chartType;
    this.points = realTimePoints;
    this.showVolume = showVolume;
    this.lines = lines;
    this.scaleProportions = proportions;
    // The array is sized by as, not by the list. Studies without series are skipped, so unused
    // slots stay null. as must be at least the number of studies that have series, or the index
    // runs past the array.
    studies = new SerializableStudyBundle[as];
    int i = 0;
    for (AbstractStudy a : actualStudies) {
      if (a.hasNoSeries()) continue;
      studies[i++] = (a.toBundle());
    }
    
  }
  
  public SerializableChartBundle deepCopy() {
    // Everything reachable must be Serializable. Transient Line fields such as selected and
    // cachedLabel come back as defaults in the copy.
    return ((SerializableChartBundle) AppUtils.deserializeFromBase64(StringUtils.serializeToBase64(this)));
  }
  
  /**
   * Any non-empty line list in this bundle counts as a difference, whatever the other bundle
   * holds. Studies are compared slot by slot with equals.
   */
  public boolean isDifferentFrom(SerializableChartBundle bundle) {
    
    if (bundle == null || type != bundle.type) {
      return true;
    } else {
      if (showVolume != bundle.showVolume) return true;
    }
    if (lines == null) {
    } else {
      // Keys are probed as 0 to size-1. A map with keys 0 and 5 checks only keys 0 and 1.
      for (int i = 0; i < lines.size(); i++) {
        
        
        ArrayList<Line> l = lines.get(i);
        if ((l != null && l.size() > 0)) {
          return true;
        }
      }
    }
    if (studies == null) {
      return bundle.studies != null;
    } else {
      if (bundle.studies == null || studies.length != bundle.studies.length) return true;
      for (int i = 0; i < studies.length; i++) {
        if (!studies[i].equals(bundle.studies[i])) return true;
      }
    }
    return false;
  }
  
}
