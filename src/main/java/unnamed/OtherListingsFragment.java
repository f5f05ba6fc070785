/*
 * Fragment that lists other listings of one instrument by searching for its code as an ISIN. Each
 * search callback merges the result groups seen so far into one symbol list. It builds a new
 * workspace holding the symbols that the story-list filter accepts for the profile's properties,
 * and installs that workspace as the data source. If the search throws, an empty workspace is
 * installed unless a data source already exists. Tapping a row hands the quote and its workspace
 * to the session before starting the full-quote activity.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.otherlistings.OtherListingsFullQuoteActivity;
import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

@SuppressLint("ValidFragment")
public class OtherListingsFragment extends QuotesFragment
{
	private final String quoteCode;
	private SymbolFilter fieldFilter;
	/**
	 * Holds every group received across callbacks.
	 */
	private final List<ResultGroup> shownGroups = new ArrayList<ResultGroup>();

	public OtherListingsFragment(String quoteCode)
	{
		this.quoteCode = quoteCode;
	}

	@Override
	protected final void initDataSource(Bundle savedState)
	{
		final SearchManager searchManager = getBaseApplication().getSearchManager();
		this.fieldFilter = ((AbstractCommonApplication) getBaseApplication()).getSessionState().getStore().getStoryLists();
		final HashMap<String, String> entitlements = getBaseApplication().getAppManager().getProfile().getProperties();

		try {
			((InstrumentSearchLoader) searchManager).search(quoteCode,
					null,
					null,
					"ISIN",
					1000,
					new SearchManager.ResultListener() {

						@Override
						public void onResults(List<ResultGroup> results, String query, boolean last) {
							// Each directory's session reports only its own groups. All result
							// groups so far are flattened into one symbol list.
							shownGroups.removeAll(results);
							shownGroups.addAll(results);
							List<InstrumentInfo> symbols = new ArrayList<InstrumentInfo>();
							for (int i = 0; i < shownGroups.size(); i++) {
								ResultGroup resultGroup = shownGroups.get(i);
								symbols.addAll(resultGroup.all);
							}

							final BaseApplication baseApplication = getBaseApplication();
							ServiceManager connectionChecker = baseApplication.getConnectionChecker();
							CodeMap fieldMap = baseApplication.getFieldCodes();
							// Each callback builds a fresh workspace from the results so far.
							// The last flag is not checked.
							final WorkspaceGroup workspace = connectionChecker.createConnection(getActivity(), "", fieldMap);

							for (int i = 0; i < symbols.size(); i++) {
								InstrumentInfo item = symbols.get(i);
								QuoteSymbol quoteSymbol = LocalQuoteListLoadTask.createQuoteInfo(item);
								// Symbols the filter rejects for the profile's properties are left
								// out of the workspace.
								if (!fieldFilter.acceptsWith(quoteSymbol.getSymbol(), entitlements)) {
									continue;
								}
								workspace.getFirst().addChange(quoteSymbol);
							}

							OtherListingsFragment.this.setDataSource(workspace.getFirst());
						}
					});
		} catch (JSONException e) {
			// Search failures are logged, and an empty data source is set unless results already
			// set one.
			e.printStackTrace();
			setEmptyDataSource();
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag that was cleared when the exception was thrown.
			Thread.currentThread().interrupt();
			setEmptyDataSource();
		}
	}

	private void setEmptyDataSource()
	{
		// Results may already have set a data source, and it is kept.
		if (getQuoteListModel() != null)
			return;
		final BaseApplication baseApplication = getBaseApplication();
		final WorkspaceGroup workspace = baseApplication.getConnectionChecker().createConnection(getActivity(), "", baseApplication.getFieldCodes());
		setDataSource(workspace.getFirst());
	}

	@Override
	protected Intent createIntent(WorkspaceBase source, QuoteView quote, int position)
	{
		NewsFeedRequest connectionChecker = (NewsFeedRequest) getBaseApplication().getConnectionChecker();
		// The quote and its workspace are passed through the session object keyed by the activity
		// class; the intent itself carries only an empty bundle.
		connectionChecker.setHandler(OtherListingsFullQuoteActivity.class, quote);
		connectionChecker.setUiHandler(OtherListingsFullQuoteActivity.class, source);

		Intent intent = new Intent(getActivity(), OtherListingsFullQuoteActivity.class);
		intent.putExtras(new Bundle());

		return intent;
	}

	@Override
	protected void bindHost(Activity activity) {
	}

	@Override
	protected void bindCallbacks(Activity activity) {

	}

	@Override
	protected void pauseUpdates() {

	}

	@Override
	protected void resumeUpdates() {

	}

	@Override
	public String getFragmentTag()
	{
		return "Other listings";
	}
}
