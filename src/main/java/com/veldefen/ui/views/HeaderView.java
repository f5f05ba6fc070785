/*
 * A header bar whose icons, inflated from one layout, form two chains: each leading icon sits left
 * of the previous leading icon, and each trailing icon sits right of the previous trailing icon.
 * Both chains draw ids from one shared counter, and subclasses add their icons in setup.
 */
package com.veldefen.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import unnamed.AlertListView;
import unnamed.AppNavigator;
import unnamed.R;

public class HeaderView extends RelativeLayout {
    int idCounter;
    /**
     * These initializers run before the constructor calls setup(), so the colors are ready for
     * icons added there.
     */
    int primaryColor    = AppNavigator.getQuoteCache().resolveColorA();
    int secondaryColor  = AppNavigator.getQuoteCache().resolveColorB();
    int lastLeadingId;
    int lastTrailingId;

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public HeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected void setup(){}

    public View addLeadingIcon(int drawableId, OnClickListener listener) {
        final View newView = addIconRelativeTo(drawableId, listener, RelativeLayout.LEFT_OF, lastLeadingId);
        lastLeadingId = newView.getId();
        // Only the icon that takes id 1, the first icon of either kind, is pinned to the right
        // edge. If a trailing icon is added first, no leading icon gets this rule.
        if (lastLeadingId == 1) {
            //理论上只有第一次才用到这个ID
            LayoutParams lp = (LayoutParams) newView.getLayoutParams();
            lp.addRule(ALIGN_PARENT_RIGHT);
        }
        return newView;
    }

    public View addTrailingIcon(int drawableId, OnClickListener listener) {
        // The first trailing icon is anchored to id 0, which no icon here has, because ids start
        // at 1.
        final View newView = addIconRelativeTo(drawableId, listener, RelativeLayout.RIGHT_OF, lastTrailingId);
        lastTrailingId = newView.getId();
        return newView;
    }

    public ImageView addIconRelativeTo(int drawableId, OnClickListener clickListener, int rule, int anchorId) {
        final ImageView newView = (ImageView) LayoutInflater.from(getContext()).inflate(
                R.layout.headerIcon, this, false);
        newView.setId(++idCounter);
        newView.setOnClickListener(clickListener);
        final LayoutParams params = (LayoutParams) newView.getLayoutParams();
        params.addRule(rule, anchorId);
        AlertListView.applyIconStyle(
                newView,
                drawableId,
                primaryColor, secondaryColor
        );
        addView(newView);
        return newView;
    }
}
