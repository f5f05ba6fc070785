/*
 * Holds price bars for one symbol and time scale. The four price rows sit in the inherited mXY in
 * the order low, high, open, close. Times in milliseconds and volumes sit as two rows of mX, with
 * a parallel volumeSerie. appendData, insertData, removeData and setData keep the three stores
 * aligned by index. updateFromSource merges a fetched batch by comparing its timestamps with the
 * stored ends, then replaces, extends or prepends. All data methods are synchronized on the
 * instance.
 */
package org.achartengine.model;

import unnamed.ArrayUtils;
import unnamed.Bar;
import unnamed.SeriesBuffer;
import unnamed.SeriesSource;

public class HistoricalChartSeries extends XYSeries {
  private static final long serialVersionUID = 1L;
  public String symbol;
  public String provider;
  public final SeriesBuffer mX = new SeriesBuffer();
  private boolean isNoDataAvailable;
  public XYSeries volumeSerie = new XYSeries("VOL", 1);
  private boolean isSynchronized;
  public int reqId;

  /**
   * Builds a key from symbol and time scale, for example "ABC|60". It returns null while no symbol
   * is set.
   */
  public String recomputeBounds() {
    if (symbol == null) return null;
    return symbol + "|" + timeScale;
  }

  public int timeScale; 
  
  /**
   * The volume series has its minimum pinned to 0.
   */
  public HistoricalChartSeries(Integer i) {
    super("", 0);
    this.reqId = i;
    volumeSerie.constMin = 0;
  }
  
  /**
   * Indexes outside the data are extrapolated by timeScale seconds per step. Example: first time
   * 1,000,000, scale 60, position -2 gives 880,000. Past the end, the offset counts from mX's
   * size, so with 5 points and last time 1,000,000, position 6 gives 1,060,000.
   */
  @Override
  public double getX(int position) {
    synchronized (this) {
      if (position < 0) {
        return mX.data[0][0] + timeScale * 1000.0 * position;
      } else if (position >= mXY.getSize()) {
        return mX.data[0][mX.getSize() - 1] + (position - mX.getSize()) * timeScale * 1000;
      } else {
        return mX.data[0][position];
      }
      
    }
  }
  
  /**
   * The caller's values order decides which price row each value lands in. x is the time in
   * milliseconds.
   */
  public synchronized void appendData(double[] values, double x, double vol) {
    super.appendPoint(values);
    mX.appendRow(new double[]{x, vol});
    volumeSerie.appendPoint(new double[]{vol});
  }
  
  /**
   * Price and volume are inserted at position. The time and volume pair is written into mX's row
   * at that index with setRow.
   */
  public synchronized void insertData(int position, double[] values, double x, double vol) {
    super.insertPoint(position, values);
    mX.setRow(position, new double[]{x, vol});
    volumeSerie.insertPoint(position, new double[]{vol});
  }
  
  @Override
  public synchronized void removeData(int position) {
    mX.removeRow(position);
    volumeSerie.removeData(position);
    super.removeData(position);
  }
  
  /**
   * x and vol become mX's two rows, volumeSerie gets vol, and values replaces the price rows
   * wholesale.
   */
  public synchronized void setData(double[] x, double[] vol, double[][] values) {
    mX.setAll(new double[][]{x, vol});
    mXY.setMinSeries(0);
    mXY.setMaxSeries(1);
    volumeSerie.setData(new double[][]{vol});
    super.setData(values);
  }
  
  /**
   * Codes map to rows as follows: 100 time, 101 open, 102 high, 103 low, 104 close, 105 volume.
   * The row arrays are returned directly, so writes into them change the series.
   */
  public synchronized double[] getDataArray(int type) {
    if (mXY == null || mXY.data == null) return null;
    switch (type) {
      case 104:
        return mXY.data[3];
      case 103:
        return mXY.data[0];
      case 102:
        return mXY.data[1];
      case 101:
        return mXY.data[2];
      case 105:
        return volumeSerie.mXY.data[0];
      case 100:
        return mX.data[0];
    }
    return null;
  }
  
  public synchronized void setSynchronized(boolean isSynchronized) {
    this.isSynchronized = isSynchronized;
  }
  
  public synchronized boolean isSynchronized() {
    return isSynchronized;
  }
  
  public synchronized void setNoDataAvailable(boolean bool) {
    this.isNoDataAvailable = bool;
  }
  
  public synchronized boolean isNoDataAvailable() {
    return isNoDataAvailable;
  }
  
  /**
   * Returns true when data changed, or when no match is found. It returns false when the batch is
   * already covered. A one-point batch that overlaps at the end or start also returns false.
   */
  public synchronized boolean updateFromSource(SeriesSource sd) {
    
    
    double openArr[] = sd.getSeriesValues(101);
    double closeArr[] = sd.getSeriesValues(104);
    double highArr[] = sd.getSeriesValues(102);
    double lowArr[] = sd.getSeriesValues(103);
    double timeArr[] = sd.getSeriesValues(100);
    
    double volArr[] = sd.getSeriesValues(105);
    // With no time row, nothing changes. Times are then scaled from seconds to milliseconds in
    // place in timeArr.
    if (timeArr == null) return true;
    if (volArr == null) volArr = new double[timeArr.length];
    int i = 0;
    // convert the times to milliseconds
    for (double time : timeArr) {
      timeArr[i++] = time * 1000;
    }
    int adjustedStartTime = mX.getSize();
    int tempLen = timeArr.length;
    
    
    if (tempLen == 0) return true;
    i = 0;
    
    // Tries offsets 0 to 2. Each pass compares the stored last time with the batch's i-th time,
    // and the stored first time with the batch's i-th time from the end.
    while (i < 3 && i < tempLen) {
      
      double old_start = adjustedStartTime != 0 ? mX.data[0][adjustedStartTime - 1] : Double.NaN;
      double tmp_new_start = timeArr[i];
      double old_end = adjustedStartTime != 0 ? mX.data[0][0] : Double.NaN;
      double tmp_new_end = timeArr[timeArr.length - 1 - i];
      
      
      // An empty store, or a batch whose i-th time is after the stored last time, replaces
      // everything. Example: stored last 5000, batch [6000, 7000] gives a store of exactly the
      // batch. Time scale 0 fills all four rows with close.
      if ((adjustedStartTime != 0 && old_start < tmp_new_start) || adjustedStartTime == 0) { // new data arrived
        if (timeScale == 0) {
          setData(timeArr, volArr, new double[][]{closeArr, closeArr, closeArr, closeArr});
        } else {
          
          setData(timeArr, volArr, new double[][]{lowArr, highArr, openArr, closeArr});
          
        }
        isSynchronized = true;
        
        return true;
      }
      
      // The stored last time equals the batch's i-th time. This removes i+1 trailing stored points
      // and appends the whole batch. Example: stored ..., 9000, 10000 and batch [10000, 11000]
      // drop 10000 and append both, returning true.
      if (old_start == tmp_new_start) {
        int j = 0;
        // adjustedStartTime stays fixed, so the same index is removed i+1 times. Later points
        // shift into it, which clears the tail.
        while (j <= i && adjustedStartTime > i) {
          removeData(adjustedStartTime - 1 - i);
          j++;
        }
        
        if (timeScale == 0) {
          for (int k = 0; k < timeArr.length; k++)
            appendData(new double[]{closeArr[k], closeArr[k], closeArr[k], closeArr[k]}, timeArr[k], volArr[k]);
        } else {
          for (int k = 0; k < timeArr.length; k++)
            appendData(new double[]{lowArr[k], highArr[k], openArr[k], closeArr[k]}, timeArr[k], volArr[k]);
        }
        
        
        isSynchronized = true;
        return tempLen != 1;
        
      } else if (tmp_new_end == old_end) {
        
        // New data ends where stored data begins. Length is stored+new-1-i, e.g. 5 stored, 4 new
        // and i=0 give 8: 3 new points, then 5 stored.
        double[] newClose = new double[adjustedStartTime + tempLen - 1 - i];
        double[] newLow = new double[adjustedStartTime + tempLen - 1 - i];
        double[] newOpen = new double[adjustedStartTime + tempLen - 1 - i];
        double[] newHigh = new double[adjustedStartTime + tempLen - 1 - i];
        double[] newTimes = new double[adjustedStartTime + tempLen - 1 - i];
        double[] newVolume = new double[adjustedStartTime + tempLen - 1 - i];
        
        
        // Each new array takes the first tempLen-i-1 batch values, then every stored value.
        System.arraycopy(volArr, 0, newVolume, 0, tempLen - i - 1);
        System.arraycopy(getDataArray(105), 0, newVolume, tempLen - i - 1, adjustedStartTime);
        
        System.arraycopy(timeArr, 0, newTimes, 0, tempLen - 1);
        System.arraycopy(getDataArray(100), 0, newTimes, tempLen - i - 1, adjustedStartTime);
        
        System.arraycopy(closeArr, 0, newClose, 0, tempLen - i - 1);
        System.arraycopy
                (getDataArray(104), 0, newClose, tempLen - i - 1, adjustedStartTime);
        
        // With time scale 0, close fills all four rows, so low, high and open are only built
        // otherwise.
        if (timeScale == 0) {
          setData(newTimes, newVolume, new double[][]{newClose, newClose, newClose, newClose});
        } else {
          System.arraycopy(lowArr, 0, newLow, 0, tempLen - i - 1);
          System.arraycopy(getDataArray(103), 0, newLow, tempLen - i - 1, adjustedStartTime);
          
          System.arraycopy(highArr, 0, newHigh, 0, tempLen - i - 1);
          System.arraycopy
                  (getDataArray(102), 0, newHigh, tempLen - i - 1, adjustedStartTime);
          
          System.arraycopy(openArr, 0, newOpen, 0, tempLen - i - 1);
          System.arraycopy
                  (getDataArray(101), 0, newOpen, tempLen - i - 1, adjustedStartTime);
          
          setData(newTimes, newVolume, new double[][]{newLow, newHigh, newOpen, newClose});
          
          
        }
        return tempLen != 1;
      } else if (tmp_new_start >= old_end && tmp_new_end <= old_start) {
        
        isSynchronized = true; // no changes.... that's fine
        return false;
      }
      // No case matched at this offset. After the last offset the method returns true without
      // changing data.
      i++;
      
    }
    return true;
    
  }
  
  /**
   * Bullish bars are appended, and other bars are inserted before the current last point. The
   * bar's body, range, change percent and average fill the four price rows. getClose()*1000
   * becomes the time, and getChange() becomes the volume. Time scale 0 repeats the average in
   * every row, but only for appended bars.
   */
  public synchronized void addBar(Bar bar) {
    if (bar.isBullish()) {
      if (timeScale == 0) {
        appendData(new double[]{bar.getAverage(), bar.getAverage(), bar.getAverage(), bar.getAverage()}, bar.getClose() * 1000, bar.getChange());
      } else {
        
        appendData(new double[]{bar.getBody(), bar.getRange(), bar.getChangePercent(), bar.getAverage()}, bar.getClose() * 1000, bar.getChange());
      }
    } else {
      insertData(getSize() - 1, new double[]{bar.getBody(), bar.getRange(), bar.getChangePercent(), bar.getAverage()}, bar.getClose() * 1000, bar.getChange());
    }
    
  }
  
  /**
   * Searches only the first getSize() times of mX, so unused capacity in the row is ignored.
   */
  public synchronized int findIndex(double indexValue) {
    
    return ArrayUtils.binarySearch(mX.data[0], 0, mX.getSize(), indexValue);
  }
  
  
}
