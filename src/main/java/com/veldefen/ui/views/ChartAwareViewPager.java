package com.veldefen.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import unnamed.ChartView;

/**
 * The app's pager. Drags that start on the chart view set as listener move the chart instead of
 * turning the page.
 */
public class ChartAwareViewPager extends ViewPager {
	public ChartView listener;

	public ChartAwareViewPager(Context context) {
		super(context);
	}

	public ChartAwareViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// ViewPager asks this for the view under the touch and each of its children, so the chart
		// is found wherever it sits in the page.
		return (listener != null && v == listener) || super.canScroll(v, checkV, dx, x, y);
	}
}
