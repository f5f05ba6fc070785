/*
 * A vertical linear layout that reads two resource ids from the ExpandableView attributes at
 * construction and keeps them in its fields, using its own id for containerId when none is given.
 */
package com.veldefen.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import unnamed.R;

public class ExpandableFragmentHolder extends LinearLayout {
    private int styleId = 0;
    private int containerId = 0;

    public ExpandableFragmentHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        ensureContainerId();
    }

    public ExpandableFragmentHolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableFragmentHolder(Context context) {
        this(context, null, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ExpandableView);
        styleId = attributes.getResourceId(R.styleable.ExpandableView_targetContainer, styleId);
        // Each attribute left out of the XML keeps the default 0; the TypedArray is recycled once
        // both values are read.
        containerId = attributes.getResourceId(R.styleable.ExpandableView_homeContainer, containerId);
        attributes.recycle();
        this.setOrientation(LinearLayout.VERTICAL);
    }

    private void ensureContainerId() {
        // The View constructor has already applied the XML id at this point; if there is no id
        // either, getId() returns View.NO_ID.
        if (containerId == 0) {
            containerId = getId();
        }
    }
}
