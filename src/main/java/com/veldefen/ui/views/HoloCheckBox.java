/*
 * Replaces the CheckBox's own button graphic with a themed checkbox drawable shown as a left
 * compound drawable, and takes its text colour from the current theme.
 */
package com.veldefen.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;

import unnamed.AppNavigator;
import unnamed.R;

public class HoloCheckBox extends CheckBox {

	public HoloCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAppearance();
	}

	public HoloCheckBox(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HoloCheckBox(Context context) {
		this(context, null);
	}

	private void initAppearance() {
		setClickable(true);
		setButtonDrawable(null); // 去除默认样式，这样就没有原系统的图标了
		setBackgroundDrawable(null);
		setTextColor(AppNavigator.getQuoteCache().padding());
		setGravity(Gravity.CENTER_VERTICAL);
		updateIcon();
	}

	/**
	 * Public so callers can swap the icon after the theme's dark or light mode changes; only the
	 * left slot is set, which clears the other three.
	 */
	public void updateIcon() {
		setCompoundDrawablesWithIntrinsicBounds(
                AppNavigator.getQuoteCache().isDark() ? getResources().getDrawable(R.drawable.checkBoxDark)
                        : getResources().getDrawable(R.drawable.checkBoxLight), null,
                null, null);
	}
}
