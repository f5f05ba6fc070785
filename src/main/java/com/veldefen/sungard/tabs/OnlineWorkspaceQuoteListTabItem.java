package com.veldefen.sungard.tabs;

import android.content.Context;
import android.content.Intent;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.online.workspaces.OnlineWorkspaceQuoteListInstrumentsActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.editableTabs.TabItem;

import unnamed.R;

/**
 * Class presents workspace quote list in Online workspace screens
 *
 */
public class OnlineWorkspaceQuoteListTabItem extends TabItem {

    private static final long serialVersionUID = 804864573249830715L;

    private final String parentWorkspaceId;
    private final boolean isSuperUserQuoteList;

    /**
     * The quote list id becomes the tab id. The icon depends only on the super user flag.
     */
    public OnlineWorkspaceQuoteListTabItem(final String name, final String workspaceId, final String quoteListId, final boolean isSuperUserQuoteList, final boolean isVisible) {
        super(name, quoteListId, false);
        parentWorkspaceId = workspaceId;
        this.isSuperUserQuoteList = isSuperUserQuoteList;
        setVisible(isVisible);
        applyIcon();
    }
    @Override
    public Class<?> getClazz() {
        return OnlineWorkspaceQuoteListInstrumentsActivity.class;
    }

    /**
     * The launch class is fixed, so this is ignored.
     */
    @Override
    public void setClazz(Class<?> clazz) {

    }

    /**
     * The argument is dropped and the icon is reapplied.
     */
    @Override
    public void setIconId(int iconId) {
        applyIcon();
    }

    /**
     * The workspace id is sent under "parentQuoteListCode". The receiving activity needs both
     * codes and the flag to find the list.
     */
    @Override
    public Intent createLaunchIntent(final Context context) {
        final Intent intent = new Intent(context, getClazz());
        intent.putExtra("quoteListCode", getQuoteListCode());
        intent.putExtra("parentQuoteListCode", parentWorkspaceId);
        intent.putExtra("IsSuperUserQuoteList", isSuperUserQuoteList);
        return intent;
    }

    @Override
    public boolean isEditableFor(String group) {
        return false;
    }

    /**
     * Get id of a parent workspace
     *
     * @return id of a parent workspace
     */
    public String getParentWorkspaceId() {
        return parentWorkspaceId;
    }

    /**
     * Get id of a quote list item belonging to parent workspace
     *
     * @return id of a quote list
     */
    public String getQuoteListCode() {
        return getId();
    }

    /**
     * Indicates whether quote list is a super user quote list
     *
     * @return Indicates whether quote list is a super user quote list
     */
    public boolean isSuperUserQuoteList() {
        return isSuperUserQuoteList;
    }

    @Override
    public boolean isAvailable(final BaseApplication application) {
        // Available only while the alert settings still hold this list under the same workspace,
        // with the same super user flag.
        return ((AbstractCommonApplication) application).getOnlineWorkspaceManager().findWorkspace(parentWorkspaceId, getQuoteListCode(), isSuperUserQuoteList) != null;
    }

    /**
     * Super user lists get their own icon; all other lists get the workspace quote list icon.
     */
    private void applyIcon() {
        final int normalId = R.drawable.workspaceQuoteListIcon;
        final int super_normalId = R.drawable.superUserQuoteListIcon;
        super.setIconId(isSuperUserQuoteList ? super_normalId: normalId);
    }
}
