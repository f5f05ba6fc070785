/*
 * A collapsible panel with a 48 dp header on top and a content container below, which receives
 * every child added to the group. Tapping the header's trailing icon toggles the expanded state.
 * Expanding either fills the current parent or moves the whole view into another container of the
 * hosting Activity; collapsing reverses it. expand records the layout params and parent that
 * collapse later restores, so collapse depends on state written by an earlier expand. The header
 * menu shows the merged items of the itemSources list.
 */
package com.veldefen.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlertListView;
import unnamed.AppNavigator;
import unnamed.DrawableUtils;
import unnamed.ExpandableFragment;
import unnamed.GridPopup;
import unnamed.PopupMenuItem;
import unnamed.R;

public class ExpandableViewGroup extends RelativeLayout {
    private FragmentHeader header;
    private RelativeLayout contentContainer;
    private Drawable originalBackground;
    private ExpandableFragment.ExpandState expandState;
    private int targetContainerId = 0;
    private int homeContainerId = 0;
    private List<GridPopup.ItemSource> itemSources;
    /**
     * expand writes originalParent and savedLayoutParams, and collapse reads them to put the view
     * back.
     */
    private ViewGroup originalParent;
    private ViewGroup.LayoutParams savedLayoutParams;

    public ExpandableViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        setupViews();
    }

    public ExpandableViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ExpandableView);
        targetContainerId = attributes.getResourceId(R.styleable.ExpandableView_targetContainer, targetContainerId);
        homeContainerId = attributes.getResourceId(R.styleable.ExpandableView_homeContainer, homeContainerId);
        attributes.recycle();
    }

    private void setupViews() {
        // expand and collapse look up containers through the Activity, so any other Context is
        // rejected at construction.
        if (!(getContext() instanceof Activity))
            throw new RuntimeException("Context must be activity");

        setBackgroundDrawable(DrawableUtils.createIconDrawable(AppNavigator.getQuoteCache()));
        // The icon drawable is kept so that collapse can restore it after expand has replaced it
        // with a plain color.
        originalBackground = getBackground();

        expandState = new ExpandableFragment.ExpandState(false, true, targetContainerId, homeContainerId);

        header = new FragmentHeader(getContext());
        header.setBackgroundColor(AppNavigator.getQuoteCache().shadowSpread());
        header.setId(R.id.expandableHeader);
        header.setItemSource(new GridPopup.ItemSource() {
            @Override
            public List<PopupMenuItem> getItems() {
                // A null or empty list of sources gives an empty menu; sources that return null
                // are skipped, and the rest are joined in list order.
                if (itemSources == null || itemSources.isEmpty())
                    return new ArrayList<>();
                final List<PopupMenuItem> all = new ArrayList<>();
                for (GridPopup.ItemSource itemSource : itemSources) {
                    final List<PopupMenuItem> items = itemSource.getItems();
                    if (items != null)
                        all.addAll(items);
                }
                return all;
            }
        });
        header.getIconView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleExpanded();
            }
        });
        final int height = (int)(BaseApplication.density * 48);
        // super.addView is needed because this class's own addView overloads send children into
        // contentContainer. The index argument is MATCH_PARENT, which is -1, so the header is
        // appended.
        super.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        final LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The header's id must be set before this rule refers to it, or the content would not be
        // placed under the header.
        params.addRule(RelativeLayout.BELOW, header.getId());
        contentContainer = new RelativeLayout(getContext());
        super.addView(contentContainer, ViewGroup.LayoutParams.MATCH_PARENT, params);
    }

    private void toggleExpanded() {
        if (expandState.expanded)
            collapse();
        else
            expand();
    }

    private void expand() {
        if (expandState.expanded)
            return;
        // Saved before the params are replaced, so collapse can restore the same object.
        savedLayoutParams = getLayoutParams();
        // When the target and home ids are equal, the view stays in its parent, grows to fill it
        // and is drawn on top.
        if (targetContainerId == homeContainerId) {
            setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            bringToFront();
        } else {
            originalParent = (ViewGroup) getParent();
            // The view must leave its current parent before another ViewGroup can take it as a
            // child.
            originalParent.removeView(this);
            ViewGroup expansionContainer = (ViewGroup) ((Activity) getContext()).findViewById(expandState.expandIntoId);
            setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            expansionContainer.addView(this);
        }
        if (header != null) {
            AlertListView.applyIconStyle(
                    header.getIconView(),
                    R.drawable.collapseIcon,
                    AppNavigator.getQuoteCache().resolveColorA(),
                    AppNavigator.getQuoteCache().resolveColorB());
        }
        // The expanded look uses the grid color; the flag is set last, after the move and the
        // restyling are done.
        setBackgroundColor(AppNavigator.getQuoteCache().grid());
        expandState.expanded = true;
    }

    private void collapse() {
        if (!expandState.expanded)
            return;
        // When the view moved into another container and that container cannot be found, nothing
        // changes and the state stays expanded.
        if (targetContainerId != homeContainerId
                && ((Activity) getContext()).findViewById(expandState.expandIntoId) == null)
            return;
        if (targetContainerId == homeContainerId) {
            setLayoutParams(savedLayoutParams);
            requestLayout();
        } else {
            ((ViewGroup) ((Activity) getContext()).findViewById(expandState.expandIntoId)).removeView(this);
            setLayoutParams(savedLayoutParams);
            originalParent.addView(this);
        }
        if (header != null) {
            AlertListView.applyIconStyle(
                    header.getIconView(),
                    R.drawable.expandIcon,
                    AppNavigator.getQuoteCache().resolveColorA(),
                    AppNavigator.getQuoteCache().resolveColorB());
        }
        setBackgroundDrawable(originalBackground);
        expandState.expanded = false;
    }

    /**
     * Every addView and removeView overload here acts on contentContainer, so children added from
     * outside never sit beside the header.
     */
    @Override
    public void addView(View child) {
        contentContainer.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        contentContainer.addView(child, index);
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        contentContainer.addView(child, index, params);
    }

    @Override
    public void addView(View child, int width, int height) {
        contentContainer.addView(child, width, height);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        contentContainer.addView(child, params);
    }

    @Override
    public void removeView(View view) {
        contentContainer.removeView(view);
    }

    @Override
    public void removeViewAt(int index) {
        contentContainer.removeViewAt(index);
    }
}
