/*
 * List entry for a local quote list, drawn by QuoteItemView. The title is the list's symbol, the
 * subtitle is a name that can be changed after construction, and the header toggle is returned as
 * the action that drives the edit controls. The action icon appears only for editable lists.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public class LocalQuoteListItem
        extends ListItemConfig {
    private final WorkspaceGroup list;
    private final ToggleQuoteItem header;
    /**
     * Controls only whether getIcon returns a drawable.
     */
    private final boolean editable;
    private String name;

    public LocalQuoteListItem(ToggleQuoteItem header, WorkspaceGroup list, String name, boolean editable) {
        super(true);
        this.header = header;
        this.list = list;
        this.name = name;
        this.editable = editable;
    }

    @Override
    public ToggleQuoteItem getAction() {
        return this.header;
    }

    @Override
    public String getTitle() {
        // The title always comes from the list, not from the subtitle name.
        return this.list.getSymbol();
    }

    @Override
    public Drawable getRightIcon() {
        ColorStyle colorStyle = AppNavigator.getQuoteCache();
        return DrawableUtils.createTintedDrawable(R.drawable.local_list_icon, colorStyle.padding());
    }

    @Override
    public Drawable getIcon() {
        if (this.editable) {
            ColorStyle colorStyle = AppNavigator.getQuoteCache();
            return DrawableUtils.createTintedDrawable(R.drawable.local_list_action_icon, colorStyle.resolveColorA());
        }
        return null;
    }

    @Override
    public boolean isSelected() {
        // Always selected, so in an expanded header the row's edit icon is visible rather than
        // invisible.
        return true;
    }

    @Override
    public String getSubtitle() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public WorkspaceGroup getList() {
        return this.list;
    }
}
