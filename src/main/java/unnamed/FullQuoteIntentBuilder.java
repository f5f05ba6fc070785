/*
 * Market-list screen whose model is a MarketListItem. It opens ListBrowserMarketFullQuoteActivity
 * with the quote id under "itemPos" and the list title under "quoteListCode".
 */
package unnamed;

import android.content.Intent;

import com.veldefen.sungard.ui.list.browser.ListBrowserMarketFullQuoteActivity;

public class FullQuoteIntentBuilder extends PagedListLoader {

	/**
	 * Calls the parent's model through super, so this override does not recurse. A model that is
	 * not a MarketListItem makes the cast throw.
	 */
	@Override
	public WorkspaceBase getQuoteListModel() {
		return getMarketListItem();
	}

	public MarketListItem getMarketListItem() {
		return (MarketListItem) super.getQuoteListModel();
	}

	@Override
	protected Intent createIntent(WorkspaceBase session, QuoteView quote, int index) {
		MarketListItem model = getMarketListItem();
		Intent intent = new Intent(getActivity(), ListBrowserMarketFullQuoteActivity.class);
		intent.putExtra("itemPos", quote.getQuoteId());
		intent.putExtra("quoteListCode", model.getTitle());
		return intent;
	}
	
}
