/*
 * List entry for an online quote list, drawn by QuoteItemView. The title is the provider's id, the
 * subtitle is a name that can be changed after construction, and the header toggle is returned as
 * the action that drives the edit controls. Unlike local lists, the action icon is always present.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public class OnlineQuoteListItem
        extends ListItemConfig {
    private final ToggleQuoteItem header;
    private final QuoteProvider quoteList;
    private String name;

    public OnlineQuoteListItem(ToggleQuoteItem header, QuoteProvider quoteList, String name) {
        super(true);
        this.header = header;
        this.quoteList = quoteList;
        this.name = name;
    }

    @Override
    public ToggleQuoteItem getAction() {
        return this.header;
    }

    @Override
    public String getTitle() {
        // The title comes from the provider's id, not from the subtitle name.
        return this.quoteList.getId();
    }

    @Override
    public Drawable getIcon() {
        ColorStyle colorStyle = AppNavigator.getQuoteCache();
        return DrawableUtils.createTintedDrawable(R.drawable.online_list_action_icon, colorStyle.resolveColorA());
    }

    @Override
    public Drawable getRightIcon() {
        ColorStyle colorStyle = AppNavigator.getQuoteCache();
        // An enabled provider gets the super-user icon and any other provider gets the user icon,
        // both tinted with the same colour.
        int icon = this.quoteList.isEnabled() ? R.drawable.super_user_list_icon : R.drawable.user_list_icon;
        return DrawableUtils.createTintedDrawable(icon, colorStyle.padding());
    }

    @Override
    public String getSubtitle() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public QuoteProvider getQuoteList() {
        return this.quoteList;
    }
}
