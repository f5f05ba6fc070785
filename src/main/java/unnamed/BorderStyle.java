package unnamed;

import android.graphics.Color;

/**
 * Holder for border width, corner radius and color. Setters store any int with no range checks.
 */
public class BorderStyle {

  private int width = 0; //no border by default
  private int radius = 0; // no rounding by default
  private int color = Color.BLACK; // black color by default

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getRadius() {
    return radius;
  }

  public void setRadius(int radius) {
    this.radius = radius;
  }

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
  }
}
