/*
 * List row for one online workspace. The row cannot be clicked, and its title is the workspace
 * description. Its right icon is picked by the workspace's read-only state and tinted from the
 * shared colour style. The subtitle is the only field that can change after construction.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public class OnlineWorkspaceListItem extends ListItemConfig {

    private final ToggleQuoteItem source;
    private final OnlineWorkspace workspace;

    private String subtitle;

    public OnlineWorkspaceListItem(ToggleQuoteItem source, OnlineWorkspace workspace) {
        // The two-argument form leaves the subtitle null.
        this(source, workspace, null);
    }

    public OnlineWorkspaceListItem(ToggleQuoteItem source, OnlineWorkspace workspace, String subtitle) {
        super(true);
        this.source = source;
        this.workspace = workspace;
        this.subtitle = subtitle;
    }

    @Override
    public String getTitle() {
        return this.workspace.getDescription();
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public ToggleQuoteItem getAction() {
        return this.source;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public Drawable getRightIcon() {
        ColorStyle cs = AppNavigator.getQuoteCache();
        // Read-only workspaces get the read-only icon and all others get the editable one; both
        // are tinted with the value from cs.padding().
        return DrawableUtils.createTintedDrawable(this.workspace.isReadOnly() ? R.drawable.readOnlyWorkspaceIcon : R.drawable.editableWorkspaceIcon, cs.padding());
    }

    public OnlineWorkspace getWorkspace() {
        return this.workspace;
    }
}
