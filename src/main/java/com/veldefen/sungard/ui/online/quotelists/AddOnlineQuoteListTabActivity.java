/*
 * Adds a tab for an online quote list identified by the code and super-user flag in the intent
 * extras. getItemFromIntent only loads the list into quoteProvider and returns null. prepareItem,
 * getKey and getLabel read that field and ignore their workspace argument, so they depend on
 * getItemFromIntent having run first.
 */
package com.veldefen.sungard.ui.online.quotelists;

import android.content.Intent;

import com.veldefen.sungard.tabs.GeneralTabItem;
import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.online.OnlineQuoteListsActivity;
import com.veldefen.sungard.ui.tabs.AbstractAddItemTabActivity;

import java.io.IOException;

import unnamed.AppNavigator;
import unnamed.QuoteProvider;
import unnamed.WorkspaceBase;

public class AddOnlineQuoteListTabActivity extends AbstractAddItemTabActivity {

    private QuoteProvider quoteProvider;

    @Override
    public WorkspaceBase getItemFromIntent(Intent intent) {
        final AbstractCommonApplication application = (AbstractCommonApplication) getAppInstance();
        quoteProvider = OnlineQuoteListsActivity.loadQuoteList(intent.getExtras(), application);
        return null;
    }

    @Override
    public void prepareItem(Intent intent, WorkspaceBase workspace) throws ClassNotFoundException,
            IllegalArgumentException, IllegalStateException, IOException {
        byte status;
        // Example: an enabled list gives status 2 and any other gives 1. The new tab takes the
        // list's id and name and is appended to the navigator's tab items.
        if (quoteProvider.isEnabled()) {
            status = 2;
        } else {
            status = 1;
        }
        GeneralTabItem item = new GeneralTabItem(status, quoteProvider.getId(),
            quoteProvider.getName(), true);
        AppNavigator.getTabItems().add(item);
    }

    @Override
    public String getKey(WorkspaceBase workspace) {
        return quoteProvider.getName();
    }

    @Override
    public String getLabel(WorkspaceBase workspace) {
        return quoteProvider.getId();
    }

}
