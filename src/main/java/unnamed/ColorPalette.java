/*
 * Holds six ARGB color ints with defaults, three of them parsed from #AARRGGBB strings by
 * Color.parseColor when the object is created.
 */
package unnamed;

import android.graphics.Color;

public class ColorPalette {
  private int dividerColor = Color.parseColor("#99cccccc");
  private int titleColor = Color.parseColor("#99333333");
  private int shadowColor = Color.parseColor("#55666666");
  private int timeColor = 0xffaaaaaa;
  private int textColor = 0xff101010;
  private int backgroundColor = Color.BLACK;

  public int getDividerColor() {
    return dividerColor;
  }

  public void setDividerColor(int dividerColor) {
    this.dividerColor = dividerColor;
  }

  public int getTitleColor() {
    return titleColor;
  }

  public void setTitleColor(int titleColor) {
    this.titleColor = titleColor;
  }

  public int getShadowColor() {
    return shadowColor;
  }

  public void setShadowColor(int shadowColor) {
    this.shadowColor = shadowColor;
  }

  /**
   * A stored value of 0 counts as unset and yields the default, so setTimeColor(0) followed by
   * getTimeColor() returns 0xffaaaaaa; the getters without this check return whatever was stored,
   * including 0.
   */
  public int getTimeColor() {
    if (timeColor != 0) {
      return timeColor;
    }
    return 0xffaaaaaa;
  }

  public void setTimeColor(int timeColor) {
    this.timeColor = timeColor;
  }

  /**
   * Same zero fallback: after setTextColor(0) this returns 0xff101010.
   */
  public int getTextColor() {
    if (textColor != 0) {
      return textColor;
    }
    return 0xff101010;
  }

  public void setTextColor(int textColor) {
    this.textColor = textColor;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
  }
}
