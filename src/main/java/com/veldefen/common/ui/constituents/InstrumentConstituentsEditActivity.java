/*
 * Editing screen for a constituents list: finds the list by the "quoteListCode" extra, offers one
 * filter option, and saves edits with a background task run on the application's executor.
 */
package com.veldefen.common.ui.constituents;

import android.os.Bundle;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.quotelist.SungardEditQuotesActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.ConstituentsList;
import unnamed.NewsFeedRequest;
import unnamed.R;
import unnamed.SaveConstituentsTask;
import unnamed.WorkspaceBase;

public class InstrumentConstituentsEditActivity extends SungardEditQuotesActivity {

    @Override
    public WorkspaceBase getQuoteFromBundle(Bundle extras) {
        final NewsFeedRequest session = createQuoteAdapter().getSessionState();
        final String quoteListCode = extras.getString("quoteListCode");
        // Looks up the list with the same extra key the other constituents screens use.
        return session.getSettings().findList(quoteListCode);
    }

    @Override
    public List<String> getFilterOptions() {
        final List<String> options = new ArrayList<String>(1);
        options.add(getString(R.string.edit_filter_option));
        return options;
    }

    @Override
    public void runSaveTask(int editCounter, Runnable onFinish) {
        final AbstractCommonApplication app = createQuoteAdapter();
        // The account email is passed as the identifier so the saved constituents are tied to the
        // current user.
        final String identifier = app.getSessionState().getConnectionSettings().getEmailValue();
        final SaveConstituentsTask task = new SaveConstituentsTask(this,
                (ConstituentsList) quoteList, editCounter, onFinish, identifier);
        task.execute(app.getExecutor());
    }
}
