/*
 * A single-line marquee TextView for spinner rows. Its text colour follows the STYLE_THEME
 * setting, read at construction from the preferences stored for the current data source's email
 * value.
 */
package com.veldefen.ui.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.widget.TextView;

import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.QuoteListSaver;

public class HoloSpinnerItem extends TextView {

	Context context;

	public HoloSpinnerItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		applyTheme();
	}

	public HoloSpinnerItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		applyTheme();
	}

	public HoloSpinnerItem(Context context) {
		super(context);
		this.context = context;
		applyTheme();
	}

	private void applyTheme() {
		SharedPreferences settings = QuoteListSaver.getPreferencesFor(context, AppContext.getInstance().getDataSource().getEmailValue());
		// 1 is used when the key is absent. Any value other than 0 or 1 leaves the colour,
		// ellipsize and line mode at their defaults.
		switch (settings.getInt("STYLE_THEME", 1)) {
		case 0:
			setTextColor(Color.BLACK);
			this.setEllipsize(TruncateAt.MARQUEE);
			this.setSingleLine(true);
			break;
		case 1:
			// A null theme keeps the default text colour but still gets the marquee and
			// single-line settings.
			if (AppNavigator.getQuoteCache() != null) {
				setTextColor(AppNavigator.getQuoteCache().padding());
			}
			this.setEllipsize(TruncateAt.MARQUEE);
			this.setSingleLine(true);
		}
	}
}
