/*
 * Runs the global search for one group of an online quote list and turns a chosen instrument into
 * an edit request for that group. The group comes from the bundle's list code, super-user flag and
 * itemPosition, and its position is kept so the edit intent can carry it. Choosing an instrument
 * closes the popup and hands a launcher for the edit activity to the application as a pending
 * action, rather than starting it directly.
 */
package com.veldefen.sungard.ui.online.quotelists;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.online.OnlineQuoteListsActivity;
import com.veldefen.sungard.ui.search.SungardGlobalSearchActivity;

import unnamed.OnlineQuoteList;
import unnamed.QuoteProvider;
import unnamed.QuoteSymbol;
import unnamed.QuoteView;
import unnamed.WorkspaceBase;
import unnamed.ActivityLauncher;

public class OnlineQuoteListGlobalSearchActivity extends
        SungardGlobalSearchActivity {

    private int groupPosition;

    @Override
    public WorkspaceBase getWorkspaceFromBundle(Bundle bundle) {
        return getQuoteListFromBundle(bundle);
    }

    protected OnlineQuoteList getQuoteListFromBundle(Bundle bundle) {
        final AbstractCommonApplication appInstance = getCommonApplication();
        final int itemPosition = bundle.getInt("itemPosition");
        // Remembered for openQuoteDetails, which forwards it as the edit activity's itemPosition.
        groupPosition = itemPosition;
        final QuoteProvider listFilter = OnlineQuoteListsActivity.loadQuoteList(bundle,
            appInstance);
        return listFilter.getItems().get(itemPosition);
    }

    @Override
    public View.OnClickListener createAddListener(final QuoteSymbol instrument) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
                openQuoteDetails(instrument);
            }
        };
    }

    private void openQuoteDetails(QuoteSymbol instrument) {
        // Gets or creates the view for the instrument so its quote id can go into the intent.
        QuoteView quote = getCommonApplication().getSessionState().getServiceWrapper().getOrCreateView(instrument);
        // The intent carries the searched list's code and super-user flag plus the quote id. The
        // edit activity shows that quote as its first row. The "itemPosition" extra carries the
        // searched group's position.
        Intent intent = OnlineQuoteListsActivity.createIntent(this,
            OnlineQuoteListEditActivity.class, (OnlineQuoteList) workspace);
        intent.putExtra("com.veldefen.quote", quote.getQuoteId());
        intent.putExtra("itemPosition", groupPosition);
        ActivityLauncher launcher = new ActivityLauncher(this, intent, 0, 0, false);
        getCommonApplication().setPendingAction(launcher);
    }
}
