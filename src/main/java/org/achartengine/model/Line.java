/*
 * A drawn chart line between two Points, x0 and x1, with type, colour, rank and alert settings. It
 * is Serializable so it can be stored in SerializableChartBundle. addPoint moves one end or drags
 * the whole line. copy and copyTo make copies with new points, while isOnSameLine and
 * isEquivalentTo compare lines. compareTo orders lines by rank, highest first. getLabel caches a
 * type name read from resources in a transient field.
 */
package org.achartengine.model;

import com.veldefen.ui.BaseApplication;

import java.io.Serializable;

import unnamed.AppNavigator;
import unnamed.R;

/**
 * compareTo casts its argument to Line, so comparing with any other type throws
 * ClassCastException.
 */
public class Line implements Serializable, Comparable {


  private static final long serialVersionUID = 8444314507377751409L;
  public int id;
  public Point x0;

  public Point x1;

  public Point tmpx;


  /**
   * Transient fields are not serialized and return as false or null after deserialization.
   */
  public transient boolean visible;
  public transient String cachedLabel;

  public int type;
  public  int color;

  @Override
  public int compareTo(Object another) {
    return this.compareRank((Line) another);
  }


  public Line() {
    // The default colour comes from the quote cache, so AppNavigator must provide one before any
    // Line is built.
    color = AppNavigator.getQuoteCache().shadowY();
  }

  public Line(int mode) {
    this();
    this.type = mode;

  }

  public boolean getSelected() {
    return selected;
  }

  /**
   * Moves the selected end point, x0 first; with neither selected it drags the line. The first drag
   * call only records the anchor. x0 and x1 must be non-null.
   */
  public void addPoint(double mX, double mY, int period) {
    if (x0.selected) {
      x0.setPosition(mX, mY, period);
    } else if (x1.selected) {
      x1.setPosition(mX, mY, period);
    } else {
      if (tmpx == null) {
        tmpx = new Point(mX, mY);
        return;
      }

      // move both ends by the offset since the last drag position
      x0.mX += (int) mX - (int) tmpx.mX;
      x1.mX += (int) mX - (int) tmpx.mX;
      // Type 5 lines snap both ends to the pointer's y instead of shifting by the offset.
      if (isHorizontal()){
        x0.mY = mY;
        x1.mY = mY;
      }
      else
      {
        x0.mY += mY - tmpx.mY;
        x1.mY += mY - tmpx.mY;
      }
      // Storing the truncated x keeps the next offset whole. For example, tmpx 10 and mX 12.7
      // shift the ends by 2, and tmpx becomes 12.
      tmpx.mX = (int) mX;
      tmpx.mY = mY;
    }


  }


  public boolean isHorizontal() {
    return type == 5;
  }

  /**
   * Example: (0,0) and (2,4) give (0-4)/(0-2) = 2. Equal x values make the floating-point division
   * infinite or NaN.
   */
  public double getSlope() {

    return (x0.mY - x1.mY) / (x0.mX - x1.mX);
  }

  /**
   * Points are copied with copy(), but a null point here leaves b's own point in place. Rank,
   * selected, visible and cachedLabel are not copied.
   */
  public Line copyTo(Line b) {
    b.color = this.color;
    b.id = this.id;
    b.hasAlert = hasAlert;
    b.deviation = deviation;
    b.deviationSign = deviationSign;
    b.deviationType = deviationType;
    b.type = this.type;
    if (x0 != null) b.x0 = this.x0.copy();
    if (x1 != null) b.x1 = this.x1.copy();
    if (tmpx != null) b.tmpx = this.tmpx.copy();

    return b;
  }

  public Line copy() {
    return copyTo(new Line());
  }

  /**
   * Restores the alert fields to their initial values.
   */
  public Line reset() {
    hasAlert = false;
    deviation = 0;
    deviationType = -1;
    deviationSign = "+";
    return this;
  }


  /**
   * Checks each endpoint of line against this line's x and y ratios. Example: this (0,0)-(2,2) and
   * line (4,4)-(6,6) give 2-2 and 3-3, both 0, so the result is true. A horizontal line divides by
   * zero in y, so it falls to the slope check, which needs matching y.
   */
  public boolean isOnSameLine(Line line) {

    double a = Math.abs((line.x0.mX - x0.mX) / (x1.mX - x0.mX) - (line.x0.mY - x0.mY) / (x1.mY - x0.mY));
    double b = Math.abs((line.x1.mX - x0.mX) / (x1.mX - x0.mX) - (line.x1.mY - x0.mY) / (x1.mY - x0.mY));
    if ((a <= 1e-9) && (b <= 1e-9))
      return true;
    if (getSlope() == 0 && line.getSlope() == 0) {
      return (x0.mY == line.x0.mY) || (x0.mY == line.x1.mY);
    } else return false;

  }

  public int rank;
  public transient boolean selected;
  public boolean hasAlert = false;

  public float deviation = 0;
  public String deviationSign = "+";
  public int deviationType = -1;


  /**
   * Only the same type and the exact same runtime class count, so a subclass never matches its
   * base class.
   */
  public boolean isEquivalentTo(Line b) {
    if (b == null) return false;
    if (type != b.type) return false;
    if (!b.getClass().equals(this.getClass())) return false;
    if (this instanceof LineFibonacci) return ((LineFibonacci) this).isEquivalentTo(b);
    return true;
  }

  /**
   * The label stays cached until clearLabel. Changing type without clearing keeps the old text.
   */
  public String getLabel() {
    if (cachedLabel != null) return cachedLabel;
    cachedLabel = "" + getTypeName();
    return cachedLabel;
  }

  /**
   * Types without a case, such as 2 or 5, give an empty label.
   */
  public String getTypeName() {
    String label = "";
    switch (type) {
      case 0:
        label = BaseApplication.resources.getString(R.string.trendLineLabel);
        break;

      case 1:
        label = BaseApplication.resources.getString(R.string.fibonacciLabel);
        break;
      case 3:
        label = BaseApplication.resources.getString(R.string.horizontalLineLabel);
        break;
      case 4:
        label = BaseApplication.resources.getString(R.string.rayLabel);
        break;
      case 11:
        label = BaseApplication.resources.getString(R.string.multiFibonacciLabel);
        break;

    }
    return label;
  }

  public void clearLabel() {
    cachedLabel = null;

  }

  /**
   * A higher rank sorts first. For rank 5 against 3, the result is -2.
   */
  public int compareRank(Line b) {
    return b.rank - rank;
  }

  /**
   * Afterwards getSlope, addPoint and toString need points set again.
   */
  public Line detachPoints() {
    x0 = null;
    x1 = null;
    return this;
  }

  /**
   * Copies only label, colour, rank and type. Points and alert settings are untouched.
   */
  public void copyFrom(Line line) {
    if (line.cachedLabel != null) cachedLabel = new String(line.cachedLabel);
    color = line.color;
    rank = line.rank;
    type = line.type;

  }

  @Override
  public String toString() {
    // Prints x1 as p1 and x0 as p2. It calls getSlope, so both points must be non-null.
    return "{id=" + id + ", color=" + color + ", slope=" + getSlope() + ", p1=" + x1 + ", p2=" + x0 + "}" + "@" + hashCode();
  }
}
