/*
 * Quote fragment for an online quote list. Its model, tag and detail intent all come from the
 * OnlineQuoteList held as the base model.
 */
package unnamed;

import android.content.Intent;

import com.veldefen.sungard.ui.online.quotelists.OnlineFullQuoteListActivity;

/**
 * Quote fragment whose model must be a OnlineQuoteList, or initHandler throws ClassCastException.
 */
public class OnlineQuoteListFragment
        extends QuotesFragment {
    @Override
    public WorkspaceBase getQuoteListModel() {
        return initHandler();
    }

    @Override
    public String getFragmentTag() {
        // The fragment tag is the model's workspace id.
        return initHandler().getWorkspaceId();
    }

    public OnlineQuoteList initHandler() {
        return (OnlineQuoteList) super.getQuoteListModel();
    }

    @Override
    protected Intent createIntent(WorkspaceBase handler, QuoteView view, int session) {
        // -1 is used when the fragment has no "indexKey" argument and is passed on unchanged.
        int index = getArguments().getInt("indexKey", -1);
        QuoteProvider quoteList = initHandler().getContainer();
        Intent intent = new Intent(getActivity(), OnlineFullQuoteListActivity.class);
        intent.putExtra("itemPosition", index);
        intent.putExtra("itemPos", view.getQuoteId());
        intent.putExtra("quoteListCode", quoteList.getName());
        // Tells the detail activity whether the provider is enabled, the same flag that picks the
        // list's icon.
        intent.putExtra("IsSuperUserQuoteList", quoteList.isEnabled());
        return intent;
    }
}
