/*
 * Resolves the quote to show from the launching extras. The list code and super-user flag find the
 * online list, itemPosition picks its group, and itemPos is the quote's key in that group's
 * changes. A missing super-user flag reads as false here.
 */
package com.veldefen.sungard.ui.online.quotelists;

import android.os.Bundle;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.fullquote.FullQuoteActivity;

import unnamed.QuoteSymbol;
import unnamed.WorkspaceBase;

public class OnlineFullQuoteListActivity extends FullQuoteActivity {

    @Override
    public void readIntentExtras(Bundle extras) {
        final String quoteListCode = extras.getString("quoteListCode");
        final boolean isSuperUser = extras.getBoolean("IsSuperUserQuoteList");
        final int index = extras.getInt("itemPosition");
        final int detailIndex = extras.getInt("itemPos");

        workspace = ((AbstractCommonApplication) getAppInstance()).getOnlineQuoteListManager()
                .findList(quoteListCode, isSuperUser)
                .getItems()
                .get(index);

        QuoteSymbol symbol = workspace.getChanges().getQuoteByKey(detailIndex);
        quote = getAppInstance().getConnectionChecker().getServiceWrapper().getOrCreateView(symbol);
    }
}
