/*
 * Styles a plain preference row after the superclass has bound it. The title may wrap across
 * lines, and both views get the default typeface, an enabled or disabled theme color, left padding
 * and a fixed title size. When a click listener is held, it is attached to the summary view on
 * each bind.
 */
package com.veldefen.ui.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;

import unnamed.AppNavigator;
import unnamed.R;
import unnamed.TextStyles;

public class CustomPreference extends Preference {

	/**
	 * When this is non-null, it is put on the summary view in every onBindView call.
	 */
	private View.OnClickListener clickListener;

	public CustomPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomPreference(Context context) {
		super(context);
	}

	public CustomPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onBindView(View view) {
		// Unlike the list and check-box rows, the superclass binds first here, and the styling is
		// applied on top of it.
		super.onBindView(view);

		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		if (clickListener != null) {
			summary.setOnClickListener(clickListener);
		}
		TextStyles.applyDefaultTypeface(summary);
		TextView title = (TextView) view.findViewById(android.R.id.title);
		if (title != null)
			title.setSingleLine(false);
		TextStyles.applyDefaultTypeface(title);
		if (isEnabled()) {
			summary.setTextColor(AppNavigator.getQuoteCache().padding());
			title.setTextColor(AppNavigator.getQuoteCache().padding());
		} else {
			summary.setTextColor(AppNavigator.getQuoteCache().margin());
			title.setTextColor(AppNavigator.getQuoteCache().margin());
		}
		title.setPadding(10, 0, 0, 0);
		summary.setPadding(10, 0, 0, 0);
		title.setTextSize(BaseApplication.resources
				.getDimension(R.dimen.titleTextSize));

	}
}
