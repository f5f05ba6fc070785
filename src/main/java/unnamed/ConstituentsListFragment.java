/*
 * A constituents list fragment that needs a ChartProvider host. It writes the provider's request
 * into the first row of the list once the handler is set up and again each time page 0 is
 * appended. Callback, host and update calls are passed to the base only when the activity
 * implements the matching interface, and are skipped otherwise.
 */
package unnamed;

import android.app.Activity;

import java.util.List;

public class ConstituentsListFragment extends ConstituentsBaseFragment {

    /**
     * Assigned in onAttach and read only by showUpgradeDialog.
     */
    private ChartProvider chartProvider;

    /**
     * Throws unless the activity implements ChartProvider, so chartProvider is always set before
     * showUpgradeDialog uses it.
     */
    @Override
    public final void onAttach (Activity activity) {
        super.onAttach (activity);
        if (!(activity instanceof ChartProvider)) {
            throw new ClassCastException("The '" + activity.getClass().getName() + "' activity class must implement the '" + ChartProvider.class.getName() + "' interface.");
        }
        chartProvider = (ChartProvider) activity;
    }

    @Override
    protected void initHandler () {
        showUpgradeDialog();
    }

    /**
     * Only page 0 contains row 0, so only appending that page refreshes it.
     */
    @Override
    protected void appendPage (int i, List<QuoteSymbol> symbols) {
        super.appendPage (i, symbols);
        if (i == 0) {
            showUpgradeDialog();
        }
    }

    /**
     * Activities without QuotesFragment.Callbacks are skipped silently instead of being bound.
     */
    @Override
    protected void bindCallbacks (Activity activity) {
        if (activity instanceof QuotesFragment.Callbacks) {
            super.bindCallbacks(activity);
        }
    }

    @Override
    protected void bindHost (Activity a) {
        if (a instanceof WorkspaceHost) {
            super.bindHost(a);
        }
    }

    /**
     * Pausing and resuming are skipped for activities that are not a WorkspaceHost.
     */
    @Override
    protected void pauseUpdates () {
        Activity activity = getActivity();
        if (activity instanceof WorkspaceHost) {
            super.pauseUpdates();
        }
    }

    @Override
    protected void resumeUpdates () {
        Activity activity = getActivity();
        if (activity instanceof WorkspaceHost) {
            super.resumeUpdates();
        }
    }

    /**
     * Replaces row 0 with the provider's request, and does nothing while the adapter is empty.
     */
    private void showUpgradeDialog () {
        QuoteListController adapter = getListView().getQuoteAdapter();
        if (adapter.getCount() > 0) {
            adapter.setItem(0, chartProvider.getRequest());
        }
    }
}
