/*
 * Shows a checked flag as the android checked drawable state, with an icon picked once at
 * construction by whether the theme cache reports a dark theme. setChecked and toggle only change
 * the flag and ask for a drawable state refresh, which leads to onCreateDrawableState adding
 * state_checked.
 */
package com.veldefen.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import unnamed.AppNavigator;
import unnamed.R;

public class CheckableImageView extends ImageView implements Checkable {
    private static final int[] CHECKED_STATE = new int[] { android.R.attr.state_checked };

    private boolean checked;

    public CheckableImageView(Context context) {
        super(context);
        updateIcon();
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateIcon();
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateIcon();
    }

    private void updateIcon() {
        if (isInEditMode())
            return;
        if (AppNavigator.getQuoteCache().isDark())
            setImageResource(R.drawable.checkboxDark);
        else
            setImageResource(R.drawable.checkboxLight);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested, so state_checked can be merged without growing the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
            mergeDrawableStates(drawableState, CHECKED_STATE);
        return drawableState;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the value it already has does nothing, so no redundant refresh is triggered.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }
}
