/*
 * Sets a RadioButton's check graphic to the dark or light radio drawable, according to the current
 * theme's dark flag.
 */
package com.veldefen.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import unnamed.AppNavigator;
import unnamed.R;

public class HoloRadioButton extends RadioButton {

	public HoloRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			updateButtonDrawable();
		}
	}

	public HoloRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			updateButtonDrawable();
		}
	}

	/**
	 * Unlike the other two constructors, this one applies the drawable even in the layout editor.
	 */
	public HoloRadioButton(Context context) {
		super(context);
		updateButtonDrawable();
	}

	private void updateButtonDrawable() {
		if (AppNavigator.getQuoteCache().isDark()) {
			setButtonDrawable(R.drawable.radioButtonDark);
		} else {
			setButtonDrawable(R.drawable.radioButtonLight);
		}
	}
}
