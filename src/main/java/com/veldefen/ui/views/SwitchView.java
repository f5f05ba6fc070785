package com.veldefen.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * On/off switch whose thumb shows the label of its current state.
 */
public class SwitchView extends Switch {

	public SwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setShowText(true);
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setShowText(true);
	}

	public SwitchView(Context context) {
		super(context);
		setShowText(true);
	}
}
