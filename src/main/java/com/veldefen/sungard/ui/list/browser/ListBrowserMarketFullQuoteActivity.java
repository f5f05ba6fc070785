/*
 * Full-quote screen for one quote of a market list. The list is found by "quoteListCode", then the
 * quote symbol by the "itemPos" value. The shown quote is the service wrapper's view for that
 * symbol.
 */
package com.veldefen.sungard.ui.list.browser;

import android.os.Bundle;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.fullquote.FullQuoteActivity;

import unnamed.NewsFeedRequest;
import unnamed.QuoteSymbol;

public class ListBrowserMarketFullQuoteActivity extends FullQuoteActivity {
	
	@Override
	public void readIntentExtras(Bundle extras) {
		final AbstractCommonApplication appInstance = (AbstractCommonApplication) getAppInstance();
		NewsFeedRequest sessionState = appInstance.getSessionState();
		String quoteListCode = extras.getString("quoteListCode");
		this.workspace = sessionState.getMarketCollection().findMarket(quoteListCode);
		// "itemPos" holds the quote's key (FullQuoteIntentBuilder sends getQuoteId()).
		int pos = extras.getInt("itemPos");
		// A missing "itemPos" extra reads as 0 from getInt.
		QuoteSymbol quoteCode = workspace.getChanges().getQuoteByKey(pos);
		this.quote = sessionState.getServiceWrapper().getOrCreateView(quoteCode);
	}
}
