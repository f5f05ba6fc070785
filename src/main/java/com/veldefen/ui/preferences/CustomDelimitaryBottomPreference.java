/*
 * Turns a category row into a blank separator band. After the superclass binds the row, it
 * replaces the background with a theme gradient, makes the title bold and sizes it from a
 * dimension, then empties the title text.
 */
package com.veldefen.ui.preferences;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;

import unnamed.DrawableUtils;
import unnamed.R;
import unnamed.TextStyles;

public class CustomDelimitaryBottomPreference extends PreferenceCategory {

	public CustomDelimitaryBottomPreference(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomDelimitaryBottomPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The background is replaced after super.onBindView so the gradient overrides whatever
		// background the superclass set.
		view.setBackgroundDrawable(DrawableUtils.createThemeGradient(false));
		TextView title = (TextView) view.findViewById(android.R.id.title);
		TextStyles.applyBoldTypeface(title);
		title.setTextSize(BaseApplication.resources
				.getDimension(R.dimen.delimiterBottomTextSize));
		// The text is cleared last, so the row shows no words while keeping the text size set
		// above.
		title.setText("");
	}

}
