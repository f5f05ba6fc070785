/*
 * Styles a preference category header after the superclass binds it. The background takes the
 * theme's grid() color, and the title gets the default typeface, the theme's margin() color and
 * the shared title size.
 */
package com.veldefen.ui.preferences;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;

import unnamed.AppNavigator;
import unnamed.R;
import unnamed.TextStyles;

public class CustomPreferenceCategory extends PreferenceCategory {

	public CustomPreferenceCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomPreferenceCategory(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		view.setBackgroundColor(AppNavigator.getQuoteCache().grid());
		TextView title = (TextView) view.findViewById(android.R.id.title);
		TextStyles.applyDefaultTypeface(title);
		// Category titles always use margin(), the color other rows use only when disabled,
		// whatever the enabled state of this header.
		title.setTextColor(AppNavigator.getQuoteCache().margin());
		title.setTextSize(BaseApplication.resources
				.getDimension(R.dimen.titleTextSize));
	}
}
