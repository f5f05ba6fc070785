/*
 * Turns a category row into a blank separator band filled with the theme's inner() color. After
 * the superclass binds the row, it makes the title bold, sizes it from its own dimension and then
 * clears the title text.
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

public class CustomDelimitaryTopPreference extends PreferenceCategory {

	public CustomDelimitaryTopPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomDelimitaryTopPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		int c = AppNavigator.getQuoteCache().inner();
		// The color is set after super.onBindView so it overrides the default category background.
		view.setBackgroundColor(c);
		TextView title = (TextView) view.findViewById(android.R.id.title);
		TextStyles.applyBoldTypeface(title);
		title.setTextSize(BaseApplication.resources
				.getDimension(R.dimen.delimiterTopTextSize));
		// Only the styling is kept, because the title text is emptied here.
		title.setText("");
	}

}
