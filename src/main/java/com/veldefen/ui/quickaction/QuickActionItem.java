/*
 * A LinearLayout row that can be checked. Changing the checked flag rebuilds its drawable state,
 * so selectors keyed on state_checked in its background or children redraw. The icon and title
 * setters look up child views by id, so they assume the inflated layout holds quickActionIcon and
 * quickActionTitle.
 */
package com.veldefen.ui.quickaction;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.R;

public class QuickActionItem extends LinearLayout implements Checkable {
  private final static int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
  
  private boolean checked;
  
  public QuickActionItem(Context context, AttributeSet attr) {
    super(context, attr);
  }

  @Override
  public int[] onCreateDrawableState(int extraSpace) {
    // One extra slot is asked for so that merging state_checked below has room in the array.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    if (isChecked()) {
        mergeDrawableStates(drawableState, CHECKED_STATE_SET);
    }
    return drawableState;
  }
  
  @Override
  public void toggle() {
    setChecked(!checked);
  }
  
  @Override
  public boolean isChecked() {
    return checked;
  }
  
  @Override
  public void setChecked(boolean value) {
    // Setting the same value again skips the drawable-state refresh.
    if (checked != value) {
      this.checked = value;
      refreshDrawableState();
    }
  }

  public void setIcon(Drawable drawable) {
    final ImageView icon = (ImageView) findViewById(R.id.quickActionIcon);
    icon.setImageDrawable(drawable);
  }
  
  public void setTitle(String title) {
    final TextView titleView = (TextView) findViewById(R.id.quickActionTitle);
    titleView.setText(title);
  }
  
  public void setTitleColor(int color) {
    final TextView titleView = (TextView) findViewById(R.id.quickActionTitle);
    titleView.setTextColor(color);
  }
  
}
