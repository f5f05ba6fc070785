/*
 * Row view for the quote-list menu. The constructor builds a fixed RelativeLayout of a left icon,
 * a title, an edit icon, an action icon, a Done/Edit button and a footer. bind then shows, hides
 * and wires these from a ListItemConfig. A row runs in one of two modes: when the item's action
 * header has a click listener, the edit and action icons follow that header's expanded state and
 * the footer shows the subtitle. Otherwise the row is plain, with at most an action icon. The
 * three listeners are fixed at construction and shared by every bind.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.HoloButton;

public class QuoteItemView
        extends RelativeLayout {
    private final TextView titleView;
    private final ImageView iconView;
    private final ImageView editIconView;
    private final ImageView actionIconView;
    private final View footerView;
    private final TextView footerTextView;
    /**
     * Attached to the action icon while the action header is expanded, and at construction time.
     */
    private final View.OnClickListener detailClickListener;
    /**
     * Attached to the action icon when the header is collapsed or the row has no action; also the
     * edit icon's listener until an expanded bind replaces it.
     */
    private final View.OnClickListener moreClickListener;
    /**
     * Attached to the edit icon only while the action header is expanded.
     */
    private final View.OnClickListener editClickListener;
    private final HoloButton doneButton;
    /**
     * Tinted once here and reused on every bind, so the colour is taken from the style active at
     * construction.
     */
    private final Drawable editIcon;
    private final Drawable doneIcon;

    public QuoteItemView(Context context, View.OnClickListener detailClickListener, View.OnClickListener moreClickListener,
                         View.OnClickListener editClickListener) {
        super(context);
        this.detailClickListener = detailClickListener;
        this.moreClickListener = moreClickListener;
        this.editClickListener = editClickListener;

        ColorStyle colorStyle = AppNavigator.getQuoteCache();
        this.doneIcon = DrawableUtils.createTintedDrawable(R.drawable.done_icon, colorStyle.resolveColorA());
        this.editIcon = DrawableUtils.createTintedDrawable(R.drawable.edit_icon, colorStyle.resolveColorA());

        this.iconView = new ImageView(context);
        // Ids 1 to 4 let the RelativeLayout rules below refer to these views; changing an id
        // without its rule breaks the layout.
        this.iconView.setId(1);
        this.iconView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Padding values are raw pixels, not density-scaled.
        this.iconView.setPadding(20, 5, 0, 5);

        this.titleView = new TextView(context);
        this.titleView.setId(2);
        this.titleView.setTextColor(colorStyle.padding());
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        this.titleView.setPadding(10, 5, 5, 5);
        if (BaseApplication.regularTypeface != null) {
            this.titleView.setTypeface(BaseApplication.regularTypeface);
        }

        this.editIconView = new ImageView(context);
        this.editIconView.setOnClickListener(moreClickListener);
        this.editIconView.setPadding(10, 0, 10, 0);
        this.editIconView.setId(3);

        this.actionIconView = new ImageView(context);
        this.actionIconView.setOnClickListener(detailClickListener);
        this.actionIconView.setPadding(10, 0, 10, 0);
        this.actionIconView.setId(4);

        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.footerView = inflater.inflate(R.layout.list_item_footer, this, false);
        this.footerView.setId(R.id.list_item_footer);
        this.footerTextView = ((TextView) this.footerView.findViewById(R.id.footer_text));
        // The footer stays hidden until bind sees an item with an action header.
        this.footerView.setVisibility(View.GONE);
        this.footerView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.doneButton = new HoloButton(context);
        this.doneButton.setStyle(0);
        this.doneButton.setVisibility(View.GONE);

        // Both icons start gone; bind decides when they appear.
        this.editIconView.setVisibility(View.GONE);
        this.actionIconView.setVisibility(View.GONE);

        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(this.iconView, iconParams);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.RIGHT_OF, this.iconView.getId());
        // The title stretches between the left icon and the edit icon, so its width shrinks as the
        // icons appear.
        textParams.addRule(RelativeLayout.LEFT_OF, this.editIconView.getId());
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(this.titleView, textParams);

        RelativeLayout.LayoutParams editIconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // The edit icon sits left of the action icon, so the title sits left of both.
        editIconParams.addRule(RelativeLayout.LEFT_OF, this.actionIconView.getId());
        editIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(this.editIconView, editIconParams);

        RelativeLayout.LayoutParams actionIconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        actionIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        actionIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        actionIconParams.setMargins(0, 0, 5, 0);
        addView(this.actionIconView, actionIconParams);

        RelativeLayout.LayoutParams doneParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The done button and the action icon both align to the parent's right edge and share that
        // position.
        doneParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        doneParams.addRule(RelativeLayout.CENTER_VERTICAL);
        doneParams.setMargins(0, 0, 10, 0);
        addView(this.doneButton, doneParams);
        // Added last with match-parent params, so the footer is drawn over the other children when
        // visible.
        addView(this.footerView);
    }

    public void bind(ListItemConfig item) {
        // The row's tag is the item, so handlers that receive this view can recover it.
        setTag(item);

        Drawable iconDrawable = item.getRightIcon();
        // 8 and 0 are View.GONE and View.VISIBLE; a null right icon removes the left icon view
        // entirely.
        int iconVisibility = 8;
        if (iconDrawable != null) {
            iconVisibility = 0;
            this.iconView.setImageDrawable(iconDrawable);
        }
        this.iconView.setVisibility(iconVisibility);

        // Every title property is reset here, so rebinding the view to another item keeps none of
        // the old styling.
        this.titleView.setGravity(item.getGravity());
        this.titleView.setText(item.getTitle());
        this.titleView.setTextColor(item.getTextColor());
        this.titleView.setTypeface(item.getTypeface());
        this.titleView.setBackgroundColor(item.getBackgroundColor());

        View.OnClickListener clickListener = item.getClickListener();
        int buttonVisibility = 8;
        String buttonText;
        if (clickListener != null) {
            buttonText = null;
            // Any item that returns a click listener must be a ToggleQuoteItem, or this cast
            // throws ClassCastException.
            ToggleQuoteItem toggle = (ToggleQuoteItem) item;
            buttonVisibility = 0;
            this.doneButton.setOnClickListener(clickListener);
            // The button reads "Done" while the toggle is expanded and "Edit" while it is
            // collapsed.
            if (toggle.isExpanded()) {
                buttonText = "Done";
            } else {
                buttonText = "Edit";
            }
            this.doneButton.setText(buttonText);
        }
        this.doneButton.setVisibility(buttonVisibility);

        ToggleQuoteItem action = item.getAction();
        View.OnClickListener actionListener = null;
        int actionVisibility = 0;
        // Action mode needs a header that is non-null and clickable; a header without a listener
        // falls through to the plain branch.
        if ((action != null) && (action.getClickListener() != null)) {
            // Both icons carry the item, so the edit and detail listeners can tell which row was
            // tapped.
            this.editIconView.setTag(item);
            this.actionIconView.setTag(item);
            this.actionIconView.setVisibility(View.VISIBLE);
            if (action.isExpanded()) {
                this.editIconView.setImageDrawable(this.editIcon);
                this.editIconView.setOnClickListener(this.editClickListener);
                // 4 is View.INVISIBLE: an unselected row keeps the edit icon's space so the layout
                // does not shift.
                int editVisibility = 4;
                if (item.isSelected()) {
                    editVisibility = 0;
                }
                this.editIconView.setVisibility(editVisibility);

                // A non-clickable item hides the done icon but keeps its space.
                if (!item.isClickable()) {
                    actionVisibility = 4;
                }
                this.actionIconView.setOnClickListener(this.detailClickListener);
                this.actionIconView.setImageDrawable(this.doneIcon);
            } else {
                this.editIconView.setImageDrawable(null);
                this.editIconView.setOnClickListener(null);
                this.editIconView.setVisibility(View.GONE);

                // Collapsed rows without an icon keep an invisible, empty action slot.
                if (item.getIcon() == null) {
                    actionVisibility = 4;
                }
                this.actionIconView.setImageDrawable(item.getIcon());
                this.actionIconView.setOnClickListener(this.moreClickListener);
            }
            this.actionIconView.setVisibility(actionVisibility);
            this.footerTextView.setText(item.getSubtitle());
            this.footerTextView.setVisibility(View.VISIBLE);
            // The footer's visibility comes from the item, while its text is always made visible.
            this.footerView.setVisibility(item.getVisibility());
        } else {
            // Plain mode: no footer, no edit icon, and an action icon only if the item has one.
            Drawable iconImage = null;
            this.editIconView.setVisibility(View.GONE);
            this.footerView.setVisibility(View.GONE);
            this.footerTextView.setVisibility(View.GONE);
            if (item.getIcon() != null) {
                actionListener = this.moreClickListener;
                iconImage = item.getIcon();
            } else {
                // Without an icon the action slot is removed, not merely hidden.
                actionVisibility = 8;
            }
            this.actionIconView.setOnClickListener(actionListener);
            this.actionIconView.setVisibility(actionVisibility);
            this.actionIconView.setImageDrawable(iconImage);
            this.actionIconView.setTag(item);
        }
    }

    public static int getRowHeight() {
        // Scaled by screen density and truncated: density 1.5 gives 67 px (67.5 truncated) and
        // density 2.0 gives 90 px.
        return (int) (45.0F * BaseApplication.density);
    }
}
