/*
 * Restyles a list preference row before the superclass binds it. The title and summary get the
 * default typeface and a theme color that depends on whether the row is enabled. The title gets a
 * fixed size, and both views get the same left padding.
 */
package com.veldefen.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;

import unnamed.AppNavigator;
import unnamed.R;
import unnamed.TextStyles;

public class CustomListPreference extends android.preference.ListPreference {

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomListPreference(Context context) {
		super(context);
	}

	public CustomListPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onBindView(View view) {
		// Both views are looked up by the platform ids, so the row layout must contain
		// android.R.id.title and android.R.id.summary.
		TextView title = (TextView) view.findViewById(android.R.id.title);
		TextStyles.applyDefaultTypeface(title);
		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		TextStyles.applyDefaultTypeface(summary);
		if (isEnabled()) {
			title.setTextColor(AppNavigator.getQuoteCache().padding());
			summary.setTextColor(AppNavigator.getQuoteCache().padding());
		} else {
			title.setTextColor(AppNavigator.getQuoteCache().margin());
			summary.setTextColor(AppNavigator.getQuoteCache().margin());
		}
		title.setTextSize(BaseApplication.resources
				.getDimension(R.dimen.titleTextSize));
		// Both views are shifted 10 raw pixels, not density-scaled, so the summary lines up under
		// the title.
		title.setPadding(10, 0, 0, 0);
		summary.setPadding(10, 0, 0, 0);

		// The superclass call comes after the styling, and it is what fills in the title and
		// summary text.
		super.onBindView(view);
	}

}
