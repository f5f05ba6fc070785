/*
 * Quote-editing screen for a market list. The list is looked up by the "quoteListCode" extra in
 * the session's market collection, and a single "market quotes" filter option is offered. Saves
 * run as a SaveQuoteFieldsTask on the application's executor.
 */
package com.veldefen.sungard.ui.list.browser;

import android.os.Bundle;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.quotelist.SungardEditQuotesActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.MarketListItem;
import unnamed.NewsFeedRequest;
import unnamed.R;
import unnamed.SaveQuoteFieldsTask;
import unnamed.WorkspaceBase;

public class ListBrowserEditMarketQuotesActivity extends SungardEditQuotesActivity {

	@Override
	public WorkspaceBase getQuoteFromBundle(Bundle extras) {
		AbstractCommonApplication appInstance = createQuoteAdapter();
		NewsFeedRequest sessionState = appInstance.getSessionState();
		
		String quoteListCode = extras.getString("quoteListCode");
		
		WorkspaceBase marketByQuery = sessionState.getMarketCollection().findMarket(quoteListCode);
		return marketByQuery;
	}
	
	@Override
	public List<String> getFilterOptions() {
		List<String> options = new ArrayList<String>(1);
		options.add(getString(R.string.market_quotes));
		return options;
	}

	@Override
	public void runSaveTask(int index, Runnable task) {
		AbstractCommonApplication appInstance = createQuoteAdapter();
		// The account's email value is what is passed as listCode to the save task.
		String listCode = appInstance.getSessionState().getConnectionSettings().getEmailValue();
		
		// quoteList is the inherited field, cast to MarketListItem; index and task pass through
		// unchanged.
		new SaveQuoteFieldsTask(this,(MarketListItem) quoteList, index, task, listCode).execute(appInstance.getExecutor());
	}
}
