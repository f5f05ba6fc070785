/*
 * A tab whose behaviour depends entirely on a type byte. getClazz, createLaunchIntent, isAvailable
 * and the icon all branch on the same values, so a new type must be added to each of them. Types
 * 1, 2, 5 and 8 put the tab's id into the launch intent as a list or market code, and they are
 * available only while the session state can find that code. Types 3, 4, 6 and 7 are always
 * available, and any other value never is. The target class cannot be replaced, and the item is
 * never editable.
 */
package com.veldefen.sungard.tabs;

import android.content.Context;
import android.content.Intent;

import com.veldefen.common.ui.constituents.InstrumentConstituentsActivity;
import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.list.browser.ListBrowserMarketInstrumentsActivity;
import com.veldefen.sungard.ui.list.browser.ListBrowserMarketsActivity;
import com.veldefen.sungard.ui.online.OnlineQuoteListsActivity;
import com.veldefen.sungard.ui.online.quotelists.OnlineQuoteListInstrumentsActivity;
import com.veldefen.ui.AppPreferences;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.alert.AlertManagerActivity;
import com.veldefen.ui.views.editableTabs.TabItem;

import unnamed.NewsFeedRequest;
import unnamed.OnlineQuoteListManager;
import unnamed.R;

public final class GeneralTabItem extends TabItem {

    private static final long serialVersionUID = -5440851272835330572L;
    // 1 and 2: quote list instruments (2 = super user list), 3: quote lists, 4: markets,
    // 5: market instruments, 6: alerts, 7: preferences, 8: constituents
    private final byte type;

    /**
     * The icon is set from type here and again on every setIconId call.
     */
    public GeneralTabItem(final byte type, final String name, final String tag, final boolean visible) {
        super(name, tag, false);
        this.type = type;
        // Visibility is set before the icon. The icon is applied last, from the type stored just
        // above.
        setVisible(visible);
        applyIcon();
    }

    @Override
    public Class<?> getClazz() {
        if (type == 2 || type == 1) {
            return OnlineQuoteListInstrumentsActivity.class;
        } else if (type == 3) {
            return OnlineQuoteListsActivity.class;
        } else if (type == 4) {
            return ListBrowserMarketsActivity.class;
        } else if (type == 5) {
            return ListBrowserMarketInstrumentsActivity.class;
        } else if (type == 6) {
            return AlertManagerActivity.class;
        } else if (type == 7) {
            return AppPreferences.class;
        } else if  (type == 8) {
            return InstrumentConstituentsActivity.class;
        } else return null;
    }

    @Override
    public Intent createLaunchIntent(final Context context) {
        if (type == 2 || type == 1) {
            final Intent intent = new Intent(context, OnlineQuoteListInstrumentsActivity.class);
            intent.putExtra("quoteListCode", getId());
            // Types 1 and 2 open the same activity, and this flag is true only for type 2, so the
            // activity knows which kind of list the code refers to.
            intent.putExtra("IsSuperUserQuoteList", type == 2);
            intent.putExtra("WORKSPACE_NAME", getName());
            return intent;
        } else if (type == 3) {
            return new Intent(context, OnlineQuoteListsActivity.class);
        } else if (type == 4) {

            return new Intent(context, ListBrowserMarketsActivity.class);
        } else if (type == 5) {
            final Intent intent = new Intent(context, ListBrowserMarketInstrumentsActivity.class);
            intent.putExtra("quoteListCode", getId());
            return intent;
        } else if (type == 6) {
            return new Intent(context, AlertManagerActivity.class);
        } else if (type == 7) {
            return new Intent(context, AppPreferences.class);
        } else if (type == 8) {
            final Intent intent = new Intent(context, InstrumentConstituentsActivity.class);
            intent.putExtra("quoteListCode", getId());
            return intent;
        } else return null;
    }

    @Override
    public boolean isAvailable(final BaseApplication application) {
        // These four types open screens that do not depend on a particular code, so no lookup is
        // done.
        if (type == 3 || type == 4 || type == 6 || type == 7) {
            return true;
        } else {
            // The cast requires the running application to be the common application subclass; any
            // other BaseApplication throws ClassCastException.
            final NewsFeedRequest newsFeed = ((AbstractCommonApplication) application).getSessionState();
            if (type == 2 || type == 1) {
                final OnlineQuoteListManager onlineQuotelistManager = newsFeed.getSorter().getFirstSource();
                // The list is looked up with the super-user flag set only for type 2, so type 1
                // and type 2 tabs with the same id can have different availability.
                return onlineQuotelistManager.findList(getId(), type == 2) != null;
            } else if (type == 5) {
                return newsFeed.getMarketCollection().findMarket(getId()) != null;
            } else if (type == 8) {
                return newsFeed.getSettings().findList(getId()) != null;
            } else return false;
        }
    }

    @Override
    public void setClazz(final Class<?> clazz) {}

    @Override
    public boolean isEditableFor(final String group) {
        // Returns false for every group, including null.
        return false;
    }

    /**
     * The requested icon id is ignored: it is always reset to the icon for type.
     */
    @Override
    public void setIconId(int iconId) {
        applyIcon();
    }

    public byte getType() {
        return type;
    }

    private void applyIcon() {
        // Calls the superclass setter directly, because the overriding setIconId calls applyIcon
        // and would recurse without end. Types 5 and 8 share the list icon, and an unrecognised
        // type passes 0.
        super.setIconId(type == 3 ? R.drawable.workspacesIcon :
            type == 4 ? R.drawable.marketsIcon : type == 2 ? R.drawable.workspaceIcon :
            type == 1 ? R.drawable.quoteListIcon : type == 5 ? R.drawable.listIcon:
            type == 6 ? R.drawable.alertIcon: type == 7 ? R.drawable.settingsIcon:
            type == 8 ? R.drawable.listIcon: 0);
    }
}
