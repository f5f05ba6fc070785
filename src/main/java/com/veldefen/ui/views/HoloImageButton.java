/*
 * Picks a light or dark button background for an ImageButton at construction, unless in the layout
 * editor, based on the theme's start colour.
 */
package com.veldefen.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageButton;

import unnamed.AppNavigator;
import unnamed.R;

public class HoloImageButton extends ImageButton {

	public HoloImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			applyTheme(context);
		}
	}

	public HoloImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			applyTheme(context);
		}
	}

	public HoloImageButton(Context context) {
		super(context);
		if (!isInEditMode()) {
			applyTheme(context);
		}
	}

	private void applyTheme(Context context) {
		// Compares the packed ARGB int of startColor() numerically with that of #888888; a null
		// theme falls through to the dark background.
		if (AppNavigator.getQuoteCache() != null && AppNavigator.getQuoteCache().startColor() > Color.parseColor("#888888")) {
			setBackgroundResource(R.drawable.holoButtonLight);
		} else {
			setBackgroundResource(R.drawable.holoButtonDark);
		}
	}
}
