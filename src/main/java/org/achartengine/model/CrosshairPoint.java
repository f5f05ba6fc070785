package org.achartengine.model;

public class CrosshairPoint extends Point {
  public boolean isEnabled;
  
  public boolean isDragging;
  
  public int type;
  
  public int mScale;
  
  private static final long serialVersionUID = 1L;
  
  
  /**
   * Stores the scale in mScale as well as passing it on to Point.
   */
  @Override
  public void setPosition(double x, double y, int scale) {
    super.setPosition(x, y, scale);
    
    mScale = scale;
  }
  
}
