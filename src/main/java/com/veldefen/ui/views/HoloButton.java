/*
 * Styles a Button from the app's current theme object, returned by AppNavigator.getQuoteCache().
 * The style value comes from the buttonStyle XML attribute, or later from setStyle, and picks one
 * of two looks. Any nonzero value uses prebuilt dark or light background drawables. A value of 0
 * builds a rounded StateListDrawable in code and keeps the text colour in step with the enabled
 * state. Theme work is skipped in the layout editor.
 */
package com.veldefen.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.widget.Button;

import com.veldefen.ui.BaseApplication;

import unnamed.AppNavigator;
import unnamed.R;

public class HoloButton extends Button {

	/**
	 * Defaults to 1, the drawable-resource look, when no attribute supplies a value.
	 */
	private int style = 1;

	public HoloButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
		// Must run before applyTheme, because applyTheme branches on the style read here.
		readAttributes(context, attrs);
		if (!isInEditMode()) {
			applyTheme(context);
		}
	}

	public HoloButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HoloButton(Context context) {
		this(context, null, 0);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HoloButton);
		// 1 is also the fallback when the attribute is absent from the XML.
		style = a.getInt(R.styleable.HoloButton_buttonStyle, 1);
		a.recycle();
	}

	private void applyTheme(Context context) {
		if (BaseApplication.regularTypeface != null) {
			setTypeface(BaseApplication.regularTypeface);
		}
		if (style != 0) {
			applyThemeColors();
		} else {
			applyStateBackground();
		}
	}

	private void applyThemeColors() {
		// A theme named "white" in any letter case gets a resource text colour; every other theme,
		// and a null theme, gets plain white.
		if (AppNavigator.getQuoteCache() != null && "white".equalsIgnoreCase(AppNavigator.getQuoteCache().getName())) {
			setTextColor(BaseApplication.resources.getColor(R.color.buttonTextWhiteTheme));
		} else {
			setTextColor(Color.WHITE);
		}
		setGravity(Gravity.CENTER);
		if (AppNavigator.getQuoteCache() != null) {
			if (AppNavigator.getQuoteCache().isDark()) {
				setBackgroundResource(R.drawable.holoButtonDark);
			} else {
				setBackgroundResource(R.drawable.holoButtonLight);
			}
		} else {
			// With no theme object at all, the dark background is used.
			setBackgroundResource(R.drawable.holoButtonDark);
		}
	}

	private void applyStateBackground() {
		setTextColor(AppNavigator.getQuoteCache().defaultAccent());
		// A twelve pixel radius on all four corners, given as x and y pairs.
		float[] roundedCorners = {12, 12, 12, 12, 12, 12, 12, 12};
		RoundRectShape roundRectShape = new RoundRectShape(roundedCorners, null, new float[] {12, 12, 12, 12, 12, 12, 12, 12});
		StateListDrawable stateListDrawable = new StateListDrawable();
		ShapeDrawable pressedDrawable = new ShapeDrawable(roundRectShape);
		ShapeDrawable focusedDrawable = new ShapeDrawable(roundRectShape);
		ShapeDrawable selectedDrawable = new ShapeDrawable(roundRectShape);
		pressedDrawable.getPaint().setColor(AppNavigator.getQuoteCache().resolveColorC());
		focusedDrawable.getPaint().setColor(AppNavigator.getQuoteCache().defaultAccent());
		selectedDrawable.getPaint().setColor(AppNavigator.getQuoteCache().defaultAccent());
		// StateListDrawable shows the first entry whose states all match, so a button that is both
		// pressed and focused shows the pressed colour; the order of these additions matters.
		stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
		stateListDrawable.addState(new int[] {android.R.attr.state_focused}, focusedDrawable);
		stateListDrawable.addState(new int[] {android.R.attr.state_selected}, selectedDrawable);
		stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, new ColorDrawable(Color.TRANSPARENT));
		// A disabled button matches none of the entries above and falls through to this one, so it
		// has no background.
		stateListDrawable.addState(StateSet.WILD_CARD, null);
		this.setBackgroundDrawable(stateListDrawable);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Only the code-built style 0 tracks the enabled state in its text colour; resource styles
		// keep their colour.
		if (style == 0) {
			if (!enabled) {
				setTextColor(Color.GRAY);
			} else {
				setTextColor(AppNavigator.getQuoteCache().defaultAccent());
			}
		}
	}

	public void setStyle(int p) {
		style = p;
		// Reapplies the whole theme, so switching from 0 to a nonzero style replaces the state
		// background with a resource drawable.
		applyTheme(getContext());
	}
}
