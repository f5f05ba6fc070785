package com.veldefen.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlertListView;
import unnamed.AppNavigator;
import unnamed.DrawableUtils;
import unnamed.MenuItem2;
import unnamed.ResourceIds;

/**
 * Colours come from AppNavigator's quote cache and are applied once, after inflation. Children are
 * looked up by id, so the inflated layout must contain every id used in setupViews.
 */
@Deprecated
public class ActionBar extends RelativeLayout {
    int primaryColor;
    int secondaryColor;
    private TextView titleView;
    private View divider;
    private View spacer;
    private ViewGroup container;
    private List<MenuItem2> menuItems = new ArrayList<>();

    public ActionBar(Context context) {
        super(context);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Layout editor previews skip setup, so they never reach AppNavigator.
        if (isInEditMode())
            return;
        setupViews();
    }

    private void setupViews() {
        // Both colours must be read before the tintImageView calls, which use these fields.
        primaryColor = AppNavigator.getQuoteCache().getPrimaryColor();
        secondaryColor = AppNavigator.getQuoteCache().getSecondaryColor();

        container = (ViewGroup)findViewById(ResourceIds.ViewIds.actionBarContainer);

        tintImageView(ResourceIds.ViewIds.searchButton, ResourceIds.DrawableIds.searchIcon);
        tintImageView(ResourceIds.ViewIds.actionButton, ResourceIds.DrawableIds.actionIcon);
        tintImageView(ResourceIds.ViewIds.menuButton, ResourceIds.DrawableIds.menuIcon);

        HoloEditText editText = (HoloEditText) findViewById(ResourceIds.ViewIds.searchField);
        // Compound drawables go left, top, right, bottom, so the tinted search icon sits at the
        // right end of the field.
        editText.setCompoundDrawablesWithIntrinsicBounds(
                null, null,
                DrawableUtils.createTintedDrawable(ResourceIds.DrawableIds.searchIcon, primaryColor),
                null
        );

        ImageView logoView = (ImageView) findViewById(ResourceIds.ViewIds.logo);
        logoView.setImageDrawable(DrawableUtils.createTintedDrawable(ResourceIds.DrawableIds.logoIcon, primaryColor));

        divider = findViewById(ResourceIds.ViewIds.divider);
        divider.setBackgroundDrawable(AlertListView.createColorStateDrawable(secondaryColor));

        titleView = (TextView) findViewById(ResourceIds.ViewIds.title);
        titleView.setTextColor(AppNavigator.getQuoteCache().getTitleTextColor());

        spacer = findViewById(ResourceIds.ViewIds.spacer);

        View backgroundView = findViewById(ResourceIds.ViewIds.background);
        backgroundView.setBackgroundColor(AppNavigator.getQuoteCache().getHeaderBackgroundColor());

        View shadowView = findViewById(ResourceIds.ViewIds.shadow);
        shadowView.setBackgroundDrawable(DrawableUtils.createAccentGradient(false));
    }

    /**
     * Styles the icon with primaryColor and secondaryColor. The view with viewId must exist and be
     * an ImageView.
     */
    private void tintImageView(int viewId, int drawableResId) {
        AlertListView.applyIconStyle(
                (ImageView) findViewById(viewId),
                drawableResId,
                primaryColor,
                secondaryColor
        );
    }
}
