/*
 * A layout row that passes every Checkable call to its CheckableImageView child and reports the
 * label's baseline as its own. Both children are found by id in onFinishInflate, so the row must
 * be inflated from a layout holding checkImage and label, and the other methods need that step to
 * have run.
 */
package com.veldefen.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unnamed.R;

public class CheckableItemView extends RelativeLayout implements Checkable {
    CheckableImageView checkableImage   = null;
    TextView            label           = null;

    public CheckableItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableItemView(final Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        checkableImage  = (CheckableImageView) findViewById(R.id.checkImage);
        label           = (TextView)findViewById(R.id.label);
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

    @Override
    public int getBaseline() { return label.getBaseline(); }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        checkableImage.setEnabled(enabled);
        label.setEnabled(enabled);
    }
}
