package com.veldefen.ui.views.pagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Linear layout of the page indicators, drawing dividers between its children through the
 * platform's setDividerDrawable and setShowDividers.
 */
public class IcsLinearLayout extends LinearLayout {

  public IcsLinearLayout(Context context) {
    super(context);
  }

  public IcsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
