/*
 * List row for one quote list inside an online workspace. It is titled with the list's id, always
 * reports itself as selected, and draws left and right icons tinted from the shared colour style.
 * The copy, result and load tasks read its quote list and reach the parent workspace through it.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public class QuoteListItem extends ListItemConfig {

    private final ToggleQuoteItem source;
    private final OnlineWorkspaceQuoteList quoteList;
    private String subtitle;

    public QuoteListItem(ToggleQuoteItem source, OnlineWorkspaceQuoteList quoteList, String subtitle) {
        super(true);
        this.source = source;
        this.quoteList = quoteList;
        this.subtitle = subtitle;
    }

    @Override
    public String getTitle() {
        // The title is getId(); the save request sends getId() as "Name" and getName() as "UID".
        return this.quoteList.getId();
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public boolean isSelected() {
        return true;
    }

    @Override
    public ToggleQuoteItem getAction() {
        return this.source;
    }

    @Override
    public Drawable getIcon() {
        ColorStyle cs = AppNavigator.getQuoteCache();
        // The left icon uses resolveColorA() and the right icon uses padding(), so the two can be
        // tinted differently.
        return DrawableUtils.createTintedDrawable(R.drawable.quoteListIcon, cs.resolveColorA());
    }

    @Override
    public Drawable getRightIcon() {
        ColorStyle cs = AppNavigator.getQuoteCache();
        return DrawableUtils.createTintedDrawable(R.drawable.quoteListRightIcon, cs.padding());
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public OnlineWorkspaceQuoteList getQuoteList() {
        return this.quoteList;
    }
}
