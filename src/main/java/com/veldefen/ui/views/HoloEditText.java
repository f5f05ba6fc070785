/*
 * Gives an EditText the theme text colour, the app typeface and one of four background drawables.
 * The drawable is chosen by the theme's dark flag and by an emphasized flag that starts false.
 * Every constructor applies this style unless in the layout editor. setEmphasized and refreshStyle
 * reapply it later using the stored flag.
 */
package com.veldefen.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.veldefen.ui.BaseApplication;

import unnamed.AppNavigator;
import unnamed.R;

public class HoloEditText extends EditText {

	Context context;
	private boolean emphasized = false;

	public HoloEditText(Context context) {
		super(context);
		this.context = context;
		if (!isInEditMode()) {
			applyStyle(emphasized);
		}
	}

	public HoloEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		if (!isInEditMode()) {
			applyStyle(emphasized);
		}
	}

	public HoloEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		if (!isInEditMode()) {
			applyStyle(emphasized);
		}
	}

	private void applyStyle(boolean focusedOrEmphasized) {
		if (AppNavigator.getQuoteCache() != null)
			setTextColor(AppNavigator.getQuoteCache().padding());

		if (BaseApplication.regularTypeface != null) {
			setTypeface(BaseApplication.regularTypeface);
		}
		if (AppNavigator.getQuoteCache() != null) {
			if (AppNavigator.getQuoteCache().isDark()) {
				setBackgroundResource(focusedOrEmphasized ? R.drawable.editTextEmphasizedDark : R.drawable.editTextDark);
			} else {
				setBackgroundResource(focusedOrEmphasized ? R.drawable.editTextEmphasizedLight : R.drawable.editTextLight);
			}
		} else {
			// With no theme object, the dark drawables are used whether or not the field is
			// emphasized.
			setBackgroundResource(focusedOrEmphasized ? R.drawable.editTextEmphasizedDark : R.drawable.editTextDark);
		}
	}

	/**
	 * Needed after the theme changes, since styling is otherwise applied only at construction or
	 * in setEmphasized.
	 */
	public void refreshStyle() {
		applyStyle(emphasized);
	}

	public void setEmphasized(boolean emphasized) {
		this.emphasized = emphasized;
		applyStyle(emphasized);
	}
}
