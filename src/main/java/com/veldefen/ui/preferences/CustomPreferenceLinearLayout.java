/*
 * A layout for preference rows that styles its own title and summary children once inflation is
 * done. Each child gets the default typeface and a color list, so the text color follows the
 * enabled state without being re-bound.
 */
package com.veldefen.ui.preferences;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.AppNavigator;
import unnamed.TextStyles;

public class CustomPreferenceLinearLayout extends LinearLayout {

	public CustomPreferenceLinearLayout(Context context) {
		super(context);
	}

	public CustomPreferenceLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomPreferenceLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		// Children are only reachable after inflation, which is why this is done in
		// onFinishInflate and not in a constructor.
		TextView title = (TextView) findViewById(android.R.id.title);
		TextView summary = (TextView) findViewById(android.R.id.summary);
		TextStyles.applyDefaultTypeface(title);
		TextStyles.applyDefaultTypeface(summary);
		// ColorStateList takes the first matching state set. A negated attribute means "not in
		// that state", so an enabled view gets padding() and a disabled view gets margin().
		ColorStateList colors = new ColorStateList(new int[][] 
		{ new int[] { android.R.attr.state_enabled }, new int[] { -android.R.attr.state_enabled } },
		new int[] { AppNavigator.getQuoteCache().padding(), AppNavigator.getQuoteCache().margin() });
		title.setTextColor(colors);
		summary.setTextColor(colors);
		super.onFinishInflate();
	}

}
