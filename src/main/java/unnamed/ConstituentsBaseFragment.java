/*
 * A paged quote list fragment whose data source is a ConstituentsList. The list is found by the
 * "quoteListCode" argument, and tapping a row opens the full quote activity for that same list.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import com.veldefen.common.ui.constituents.InstrumentConstituentsFullQuoteActivity;

public class ConstituentsBaseFragment extends PagedListLoader {

    @Override
    public WorkspaceBase getQuoteListModel () {
        return setupList();
    }

    @Override
    protected final void initDataSource (Bundle args) {
        // If no list has this code, the data source is set to null.
        String listCode = args.getString("quoteListCode");
        setDataSource(getCommonApplication().getSessionState().getSettings().findList(listCode));
    }

    /**
     * The model must be a ConstituentsList, or the cast throws.
     */
    public final ConstituentsList setupList () {
        return (ConstituentsList) super.getQuoteListModel();
    }

    @Override
    protected final Intent createIntent (WorkspaceBase model, QuoteView view, int position) {
        // The tapped view is registered with the session before the intent is built. The intent
        // carries the list code so that the activity can look up the same list.
        getCommonApplication().getSessionState().setHandler(InstrumentConstituentsFullQuoteActivity.class, view);
        ConstituentsList dataSource = setupList();
        Intent intent = new Intent(getActivity(), InstrumentConstituentsFullQuoteActivity.class);
        intent.putExtra("quoteListCode", dataSource.getListCode());
        return intent;
    }

    @Override
    public final String getFragmentTag () {
        return "Constituents";
    }
}
