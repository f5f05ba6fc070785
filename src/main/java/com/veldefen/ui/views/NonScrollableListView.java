package com.veldefen.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * List view that grows to fit all rows, for use inside a scrolling parent.
 */
public class NonScrollableListView extends ListView {
	public NonScrollableListView(Context context) {
		super(context);
	}

	public NonScrollableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NonScrollableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * MeasureSpec keeps the size in the low 30 bits; Integer.MAX_VALUE >> 2 (0x1FFFFFFF) fits
	 * there with AT_MOST.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure with a very large height limit so the list shows all rows instead of scrolling
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
		// Needs layout params set, that is, the view must be attached to a parent. The measured
		// height is written back so the parent gives the list its full height.
		ViewGroup.LayoutParams params = getLayoutParams();
		params.height = getMeasuredHeight();
	}
}
