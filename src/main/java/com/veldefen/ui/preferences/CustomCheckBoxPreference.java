/*
 * Restyles a stock check-box preference row each time it is bound. The title and summary get the
 * app's default typeface, a color from the current theme object chosen by enabled state, a fixed
 * title size and left padding. Below Lollipop the check box's button drawable is also replaced
 * with one looked up by theme name. All styling runs before the superclass binds the view, which
 * then fills in the text and checked state.
 */
package com.veldefen.ui.preferences;

import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;

import unnamed.AppNavigator;
import unnamed.R;
import unnamed.TextStyles;

public class CustomCheckBoxPreference extends CheckBoxPreference {

	public CustomCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckBoxPreference(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		TextView title = (TextView) view.findViewById(android.R.id.title);
		TextStyles.applyDefaultTypeface(title);
		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		TextStyles.applyDefaultTypeface(summary);
		if (isEnabled()) {
			// Enabled rows use the theme's padding() color and disabled rows use margin(), the
			// same pairing the other custom rows use.
			title.setTextColor(AppNavigator.getQuoteCache().padding());
			summary.setTextColor(AppNavigator.getQuoteCache().padding());
		} else {
			title.setTextColor(AppNavigator.getQuoteCache().margin());
			summary.setTextColor(AppNavigator.getQuoteCache().margin());
		}
		title.setTextSize(BaseApplication.resources
				.getDimension(R.dimen.titleTextSize));
		// The padding is 10 raw pixels and is not scaled for screen density.
		title.setPadding(10, 0, 0, 0);

		// The platform check box is kept from API 21 on; only older versions get the themed
		// drawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CheckBox c = (CheckBox) view.findViewById(android.R.id.checkbox);
			c.setButtonDrawable(null);
			c.setButtonDrawable(resolveCheckDrawable());
		}

		super.onBindView(view);
	}

	// Looks up the theme's own check drawable, falling back to the bundled ones
	private int resolveCheckDrawable() {
		int dr = 0;
		if (AppNavigator.getQuoteCache().isDark()) {
			// The resource name is the lower-cased theme name plus a dark or light suffix. For
			// example, a theme named "Ocean" in dark mode looks for "ocean_btn_check_holo_dark".
			dr = BaseApplication.resources.getIdentifier(AppNavigator.getQuoteCache().getName().toLowerCase()+"_btn_check_holo_dark",  "drawable", getContext().getPackageName());
		} else {
			dr = BaseApplication.resources.getIdentifier(AppNavigator.getQuoteCache().getName().toLowerCase()+"_btn_check_holo_light",  "drawable", getContext().getPackageName());
		}
		// getIdentifier returns 0 when no such resource exists. In that case the bundled holo
		// drawable that matches the dark flag is used instead.
		if (dr == 0) {
			if (AppNavigator.getQuoteCache().isDark()) {
				return R.drawable.checkHoloDark;
			} else {
				return R.drawable.checkHoloLight;
			}
		} else {
			return dr;
		}
	}
}
