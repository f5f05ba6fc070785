/*
 * Edits the quotes of one group of an online quote list and saves it through a background task.
 * The group is found from the list code, super-user flag and group position in the launching
 * bundle. When the global search launches it with a quote id, that quote goes first in the rows.
 * If that row is still selected it counts as a change even when nothing else changed, so it gets
 * saved.
 */
package com.veldefen.sungard.ui.online.quotelists;

import android.os.Bundle;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.online.OnlineQuoteListsActivity;
import com.veldefen.sungard.ui.quotelist.SungardEditQuotesActivity;

import java.util.HashMap;
import java.util.List;

import unnamed.ItemLookup;
import unnamed.CodeMap;
import unnamed.OnlineQuoteList;
import unnamed.QuoteProvider;
import unnamed.QuoteRow;
import unnamed.QuoteSymbol;
import unnamed.SaveOnlineQuoteListTask;
import unnamed.WorkspaceBase;

public class OnlineQuoteListEditActivity extends SungardEditQuotesActivity {

    private QuoteSymbol quoteSymbol;

    @Override
    public WorkspaceBase getQuoteFromBundle(Bundle bundle) {
        final AbstractCommonApplication appInstance = createQuoteAdapter();
        final int itemPosition = bundle.getInt("itemPosition");
        final QuoteProvider listFilter = OnlineQuoteListsActivity.loadQuoteList(bundle,
            appInstance);
        // itemPosition picks the group within the list's items.
        final WorkspaceBase quote = listFilter.getItems().get(itemPosition);
        return quote;
    }

    @Override
    public void saveSymbolCodes(List<Short> codes,
            ItemLookup supportedQuotes, CodeMap qc) {
        final AbstractCommonApplication appInstance = createQuoteAdapter();
        // The codes are applied to the edited group only, which is marked changed so it gets saved.
        OnlineQuoteList group = (OnlineQuoteList) quoteList;
        group.addItems(codes, supportedQuotes, qc);
        group.getBasicWorkspace().setUpdated(true);
    }

    @Override
    public void runSaveTask(int tabIndex, Runnable onSave) {
        final AbstractCommonApplication appInstance = createQuoteAdapter();
        final String userWkMarket = appInstance.getStoryClient().getKey();
        // Saves the edited group under the story client's key on the quote manager's executor,
        // handing onSave to the task.
        new SaveOnlineQuoteListTask(this, tabIndex, userWkMarket, (OnlineQuoteList) quoteList,
                onSave, appInstance).execute(quoteManager.getExecutor());
    }

    @Override
    public List<QuoteRow> buildQuoteItems() {
        List<QuoteRow> allQuotes = super.buildQuoteItems();
        Bundle extras = getIntent().getExtras();
        // The global search activity's edit intent is what sets this extra.
        if (extras.containsKey("com.veldefen.quote")) {
            int selectedId = extras.getInt("com.veldefen.quote");
            quoteSymbol = createQuoteAdapter().getSessionState()
                    .getServiceWrapper().get(selectedId).getQuote();
            // The searched quote becomes row 0, ahead of every row the superclass built.
            allQuotes.add(0, new QuoteRow(iconCache, 1,
                    quoteSymbol.getName(), quoteSymbol));
        }
        return allQuotes;
    }

    @Override
    public boolean hasQuoteChanges() {
        boolean hasQuoteChanges = super.hasQuoteChanges();
        // With no other changes, a selected row holding the inserted symbol still
        // counts as a change, so the added quote gets saved.
        if (!hasQuoteChanges && quoteSymbol != null) {
            // Treats the first element of that result as a map whose values are rows, and matches
            // each row's quote by identity against the inserted symbol.
            HashMap<?, ?> selected = (HashMap<?, ?>) quotesAdapter.updateIndentWidth().get(0);
            for (Object value : selected.values()) {
                QuoteRow row = (QuoteRow) value;
                if (row.getQuote() == quoteSymbol) {
                    hasQuoteChanges = true;
                    break;
                }
            }
        }
        return hasQuoteChanges;
    }

    @Override
    public final boolean confirmAndFinish() {
        return true;
    }
}
