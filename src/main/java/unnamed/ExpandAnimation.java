/*
 * Animates a view's height by rewriting its layout height on every frame: expanding grows it from
 * 0 to the target, and collapsing shrinks it from the target to 0.
 */
package unnamed;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandAnimation extends Animation {
  private final View view;
  private final int targetHeight;
  private final boolean expanding;

  public ExpandAnimation(final View v, final int targetHeight, final boolean expanding) {
    this.view = v;
    this.targetHeight = targetHeight;
    this.expanding = expanding;
  }

  @Override
  protected void applyTransformation(final float interpolatedTime, final Transformation t) {
    final int newHeight;

    if (expanding) {
      // Example: with a target of 200 at interpolated time 0.25, the height is 50 when expanding
      // and 150 when collapsing; the int cast truncates fractions.
      newHeight = (int) (targetHeight * interpolatedTime);
    }
    else {
      newHeight = (int) (targetHeight * (1 - interpolatedTime));
    }

    view.getLayoutParams().height = newHeight;
    view.requestLayout();
  }

  @Override
  public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
    super.initialize(width, height, parentWidth, parentHeight);
  }

  @Override
  public boolean willChangeBounds() {
    return true;
  }
}
