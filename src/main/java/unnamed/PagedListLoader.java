/*
 * Fragment that shows a market instrument list and fetches more items in pages of 100.
 * dismissPopup runs setupList, deferring it to onStart while stopped. setupList works out how many
 * pages are already held and, if the model has no data, starts a download. Each refresh tick
 * downloads the next page unless the last page was reached or a download is running. onPageLoaded
 * appends the page, advances pageCount and marks the end when fewer than 100 items arrive.
 */
package unnamed;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.BaseApplication;

import java.util.Collections;
import java.util.List;

/**
 * Base for list screens that load market instruments page by page.
 */
public abstract class PagedListLoader extends QuotesFragment {

	/**
	 * Number of pages already held; it is passed as the page start of the next download.
	 */
	private int pageCount;

	private boolean resumed = false;

	private boolean lastPageReached;

	/**
	 * True while a download is running, so refresh ticks do not start a second one.
	 */
	private boolean loading;

	private Runnable pendingAction;

	@Override
	protected BaseApplication getBaseApplication() {
		return getCommonApplication();
	}

	protected PagedListLoader() {
	}

	@Override
	public final void onStart() {
		super.onStart();
		resumed = true;
		// Runs a setupList that dismissPopup deferred while resumed was false. onStop clears both
		// the flag and the pending action.
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	@Override
	public final void onStop() {
		resumed = false;
		pendingAction = null;
		super.onStop();
	}

	@Override
	protected final Runnable getRefreshTask() {
		return new Runnable() {

			@Override
			public void run() {
				// Guards against overlapping downloads and against asking past the end.
				if (!lastPageReached && !loading) {
					showUpgradeDialog();
				}
			}
		};
	}

	protected final AbstractCommonApplication getCommonApplication() {
		return (AbstractCommonApplication) super.getBaseApplication();
	}

	/**
	 * Adds the new quotes as additions with no removals, then refreshes the selection.
	 */
	protected void appendPage(int page, List<QuoteSymbol> newQuotes) {
		getQuoteListModel().addChanges(newQuotes, Collections.<QuoteSymbol> emptyList());
		refreshSelection();
	}

	public final void dismissPopup() {
		if (resumed) {
			setupList();
		} else {
			pendingAction = new Runnable() {

				@Override
				public void run() {
					setupList();
				}
			};
		}
	}

	private void setupList() {
		// Resets paging state before recounting. With no model data yet, page 0 is downloaded.
		pageCount = 0;
		lastPageReached = false;
		loading = false;
		QuoteBook quotes = getQuoteListModel().getChanges();
		if (quotes == null) {
			showUpgradeDialog();
		} else {
			initHandler();
			int symbolCount = quotes.countVisible();
			// Counts held pages from the visible items, e.g. 250 items give 2 full pages plus a
			// partial one: pageCount 3 and lastPageReached true. With 200 items, pageCount is 2
			// and further pages are still requested.
			pageCount = symbolCount / 100;
			if ((symbolCount % 100) != 0) {
				++pageCount;
				lastPageReached = true;
			}
		}
	}

	private void showUpgradeDialog() {
		AbstractCommonApplication app = getCommonApplication();
		String title = app.getTitle();
		TextToken query = getQuoteListModel().getBasicWorkspace().getFormat();
		ServerFactory serverFactory = app.getSessionState().getLoginState();
		// Set before the task starts so a refresh tick arriving meanwhile is ignored; onPageLoaded
		// clears it.
		loading = true;
		new MarketInstrumentsTask(query, serverFactory, pageCount, 100, title) {

			@Override
			public void onFinished(Exception thrown, Object result) {
				onPageLoaded(thrown, (List<QuoteSymbol>) result);
			}

			@Override
			public void onPrepare() {
				// Updates are resumed while the download runs and paused again in onPageLoaded.
				PagedListLoader.this.resumeUpdates();
			}

			protected void onPageLoaded(Exception thrown, List<QuoteSymbol> newQuotes) {
				PagedListLoader.this.onPageLoaded(thrown, newQuotes);
			};

		}.execute(app.getExecutor());
	}

	private void onPageLoaded(Exception thrown, List<QuoteSymbol> newQuotes) {
		pauseUpdates();
		loading = false;
		// A failed download adds no page, so the next over-scroll asks for the same page again.
		if (thrown != null) {
			return;
		}
		// A short page, e.g. 37 items, marks the end so no further downloads start.
		if (newQuotes.size() < 100) {
			lastPageReached = true;
		}
		appendPage(pageCount, newQuotes);
		++pageCount;
		refreshQuotes();
	}

	protected void initHandler() {
	}

}
