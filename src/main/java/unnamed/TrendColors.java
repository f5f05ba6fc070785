/*
 * Pair of ARGB ints for up and down trends; the constructor starts both at Color.GREEN until their
 * setters change them.
 */
package unnamed;

import android.graphics.Color;

public class TrendColors {
  private int upColor;
  private int downColor;

  public TrendColors() {
    upColor = Color.GREEN;
    downColor = Color.GREEN;
  }

  public int getUpColor() {
    return upColor;
  }

  public void setUpColor(int upColor) {
    this.upColor = upColor;
  }

  public int getDownColor() {
    return downColor;
  }

  public void setDownColor(int downColor) {
    this.downColor = downColor;
  }

}
