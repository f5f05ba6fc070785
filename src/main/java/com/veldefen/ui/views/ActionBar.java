/*
 * Colors a header bar after inflation: it resolves theme colors from AppNavigator.getQuoteCache(),
 * finds its child views by id, and gives each one a tinted icon, a background or a text color. The
 * layout must contain every id that setupViews looks up, because each lookup result is used
 * without a null check. In the layout editor nothing is colored, and nothing else reads the colors
 * later.
 */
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
import unnamed.PopupMenuItem;
import unnamed.R;

@Deprecated
public class ActionBar extends RelativeLayout {
    int primaryColor;
    int secondaryColor;
    private TextView titleView;
    private View divider;
    private View spacer;
    private ViewGroup container;
    private List<PopupMenuItem> menuItems = new ArrayList<>();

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
        // The layout editor preview skips setupViews and keeps the plain inflated look.
        if (isInEditMode())
            return;
        setupViews();
    }

    private void setupViews() {
        // Both colors are resolved before the tintImageView calls, which read these fields; run
        // earlier, those calls would tint with the default 0.
        primaryColor = AppNavigator.getQuoteCache().resolveColorA();
        secondaryColor = AppNavigator.getQuoteCache().resolveColorB();

        container = (ViewGroup)findViewById(R.id.actionBarContainer);

        tintImageView(R.id.searchButton, R.drawable.searchIcon);
        tintImageView(R.id.actionButton, R.drawable.actionIcon);
        tintImageView(R.id.menuButton, R.drawable.menuIcon);

        HoloEditText editText = (HoloEditText) findViewById(R.id.searchField);
        // The tinted search icon goes in the right-hand slot, and the left, top and bottom slots
        // are left empty.
        editText.setCompoundDrawablesWithIntrinsicBounds(
                null, null,
                DrawableUtils.createTintedDrawable(R.drawable.searchIcon, primaryColor),
                null
        );

        ImageView logoView = (ImageView) findViewById(R.id.logo);
        logoView.setImageDrawable(DrawableUtils.createTintedDrawable(R.drawable.logoIcon, primaryColor));

        divider = findViewById(R.id.divider);
        divider.setBackgroundDrawable(AlertListView.createColorStateDrawable(secondaryColor));

        titleView = (TextView) findViewById(R.id.title);
        titleView.setTextColor(AppNavigator.getQuoteCache().resolveColorD());

        spacer = findViewById(R.id.spacer);

        View backgroundView = findViewById(R.id.background);
        backgroundView.setBackgroundColor(AppNavigator.getQuoteCache().paletteE());

        View shadowView = findViewById(R.id.shadow);
        shadowView.setBackgroundDrawable(DrawableUtils.createAccentGradient(false));
    }

    /**
     * Styles the ImageView with the given id through AlertListView.applyIconStyle, using the
     * primary and secondary colors that setupViews has already stored.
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
