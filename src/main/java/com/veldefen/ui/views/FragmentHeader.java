/*
 * A header bar with a menu icon and an expand icon. Tapping the menu icon opens a GridPopup filled
 * from the current item source, and tapping it again while the popup is showing closes it.
 */
package com.veldefen.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import unnamed.GridPopup;
import unnamed.PopupMenuItem;
import unnamed.R;

public class FragmentHeader extends HeaderView {
    private View iconView;
    private View menuButton;
    private GridPopup popupMenu;
    private GridPopup.ItemSource itemSource;

    public FragmentHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FragmentHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FragmentHeader(Context context) {
        this(context, null, 0);
    }

    /**
     * setup runs from the HeaderView constructor, before this class's constructor bodies run.
     * These fields have no initializers, so the values set here are not overwritten.
     */
    @Override
    protected void setup() {
        super.setup();
        menuButton  = addLeadingIcon(R.drawable.menuIcon, null);
        iconView    = addTrailingIcon(R.drawable.expandIcon, null);
        // itemSource is still null here. The call only installs the click listener, which reads
        // the field at click time, so a later setItemSource takes effect.
        setItemSource(itemSource);
    }

    public ImageView getIconView() {
        return (ImageView) iconView;
    }

    public void setItemSource(final GridPopup.ItemSource itemSource) {
        this.itemSource = itemSource;
        if (menuButton != null)
            menuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (popupMenu != null && popupMenu.isShowing())
                        popupMenu.dismiss();
                    else {
                        popupMenu = new GridPopup(getContext(), view);
                        final List<PopupMenuItem> items = new ArrayList<>();
                        if (FragmentHeader.this.itemSource != null)
                            items.addAll(FragmentHeader.this.itemSource.getItems());
                        popupMenu.putItems(items, 0);
                        popupMenu.show();
                    }
                }
            });
    }
}
