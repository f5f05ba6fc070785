/*
 * A layout row that builds its own check image in code rather than from XML and passes the
 * Checkable calls to it.
 */
package com.veldefen.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.veldefen.ui.BaseApplication;

public class CustomCheckableItemView extends RelativeLayout implements Checkable {
    CheckableImageView checkableImage;

    public CustomCheckableItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomCheckableItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    private void initLayout() {
        // Any existing children are removed first, so the check image is the only child this
        // method leaves.
        super.removeAllViews();
        checkableImage  = new CheckableImageView(getContext());
        // 48 dp in pixels, truncated to an int; at density 1.5 this is 72 px square.
        int w = (int) (48 * BaseApplication.density);
        LayoutParams lps = new LayoutParams(w, w);
        checkableImage.setLayoutParams(lps);
        // The rules go onto the same params object that is already set on the view, so they still
        // apply: right edge, vertically centered.
        lps.addRule(ALIGN_PARENT_RIGHT);
        lps.addRule(CENTER_VERTICAL);
        super.addView(checkableImage);
    }

    @Override
    public void setChecked(boolean b) {
        checkableImage.setChecked(b);
    }

    @Override
    public boolean isChecked() {
        return checkableImage.isChecked();
    }

    @Override
    public void toggle() {
        checkableImage.toggle();
    }
}
