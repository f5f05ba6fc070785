/*
 * Builds the intent that opens LocalFullQuoteActivity for a chosen quote, carrying the workspace
 * name and the quote id as extras.
 */
package unnamed;

import android.content.Intent;

import com.veldefen.ui.quotelist.local.LocalFullQuoteActivity;

public final class LocalFullQuoteLauncher extends QuotesFragment {

    @Override
    protected Intent createIntent(final WorkspaceBase table, final QuoteView request, final int index) {
        Intent intent = new Intent(getActivity(), LocalFullQuoteActivity.class);
        intent.putExtra("WORKSPACE_NAME", table.getWorkspaceName());
        intent.putExtra("itemId", request.getQuoteId());
        return intent;
    }
}
