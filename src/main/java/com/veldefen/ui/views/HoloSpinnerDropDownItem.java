/*
 * A CheckedTextView for spinner dropdown rows; its initialize hook has an empty body, so it adds
 * no behaviour beyond CheckedTextView.
 */
package com.veldefen.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class HoloSpinnerDropDownItem extends CheckedTextView {

	public HoloSpinnerDropDownItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public HoloSpinnerDropDownItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {

	}
}
