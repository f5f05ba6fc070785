/*
 * Quotes fragment whose model is a WorkspaceItem. Tapping a quote builds an intent for the full
 * quote list activity. The intent carries the list's name and the parent workspace's name, the
 * parent's read-only state, the stored position and the quote's id.
 */
package unnamed;

import android.content.Intent;

import com.veldefen.sungard.ui.online.workspaces.OnlineWorkspaceFullQuoteListActivity;

public class OnlineWorkspaceQuoteListFragment extends QuotesFragment {

    @Override
    public WorkspaceBase getQuoteListModel() {
        return initHandler();
    }

    public WorkspaceItem initHandler() {
        // The cast throws ClassCastException if the base model is not a WorkspaceItem.
        return (WorkspaceItem) super.getQuoteListModel();
    }

    @Override
    protected Intent createIntent(WorkspaceBase listItem, QuoteView quoteView, int id) {
        // Falls back to -1 when the arguments lack "indexKey". getArguments() must not be null
        // here.
        int cachedActivePosition = getArguments().getInt("indexKey", -1);
        OnlineWorkspaceQuoteList listGroup = initHandler().getGroup();

        Intent intent = new Intent(getActivity(), OnlineWorkspaceFullQuoteListActivity.class);
        intent.putExtra("quoteListCode", listGroup.getName());
        intent.putExtra("parentQuoteListCode", listGroup.getParent().getName());
        intent.putExtra("IsSuperUserQuoteList", listGroup.getParent().isReadOnly());
        intent.putExtra("itemPosition", cachedActivePosition);
        intent.putExtra("itemPos", quoteView.getQuoteId());
        return intent;
    }
}
