/*
 * Adds a market list as a tab, found by the intent's "quoteListCode" in the session's market
 * collection. prepareItem saves the list's key, name and quotes table in a MarketListStore for the
 * account's email value. It then appends a type-5 GeneralTabItem to the shared tab list. getKey
 * identifies the item by the list's title.
 */
package com.veldefen.sungard.ui.list.browser;

import android.content.Intent;

import com.veldefen.sungard.tabs.GeneralTabItem;
import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.tabs.AbstractAddItemTabActivity;

import java.io.IOException;

import unnamed.AppNavigator;
import unnamed.MarketListItem;
import unnamed.MarketListStore;
import unnamed.UserAccount;
import unnamed.WorkspaceBase;

public class AddListBrowserMartketTabActivity extends AbstractAddItemTabActivity {

	@Override
	public WorkspaceBase getItemFromIntent(Intent intent) {
		return loadQuoteList(intent);
	}

	@Override
	public void prepareItem(Intent intent, WorkspaceBase item) throws ClassNotFoundException, IllegalArgumentException, IllegalStateException, IOException {
		MarketListItem market = (MarketListItem) item;
		String listKey = market.getBasicWorkspace().getFormat().getText();
		String listName = market.getWorkspaceId();
		UserAccount account = getAppInstance().getConnectionChecker().getConnectionSettings();
		MarketListStore store = new MarketListStore(this, account.getEmailValue());
		// If addEntry throws, the method stops here and no tab is added for that list.
		store.addEntry(listKey,listName,market.getBasicWorkspace().getQuotesTable());
		// tab type 5 marks market list pages
	 	GeneralTabItem tabItem = new GeneralTabItem((byte) 5, item.getWorkspaceId(), listKey, true);
		AppNavigator.getTabItems().add(tabItem);
	}

	@Override
	public String getKey(WorkspaceBase item) {
		return ((MarketListItem) item).getTitle();
	}

	protected MarketListItem loadQuoteList(Intent intent) {
		AbstractCommonApplication appInstance = (AbstractCommonApplication) getAppInstance();
		String quoteListCode = intent.getStringExtra("quoteListCode");
		MarketListItem quoteList = appInstance.getSessionState().getMarketCollection().findMarket(quoteListCode);
		return quoteList;
	}
}
