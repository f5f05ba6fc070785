/*
 * Makes a SlidingDrawer that never intercepts touches, so its handle cannot be dragged. Touches
 * reaching it are consumed only while it is open.
 */
package com.veldefen.ui.views.editableTabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SlidingDrawer;

public class EditableTabSlider extends SlidingDrawer {

	public EditableTabSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditableTabSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isOpened();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}

}
