/*
 * Instrument list for one market list, looked up by the "quoteListCode" extra in applyIntent.
 * restoreWorkspace, getListTitle, prepareExit and both intent builders read quoteList, so
 * applyIntent has to run before them. The single tab opens the global search activity with the
 * list title as "WORKSPACE_NAME", and the detail action opens ListBrowserEditMarketQuotesActivity.
 */
package com.veldefen.sungard.ui.list.browser;

import android.content.Intent;
import android.os.Bundle;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.quotelist.AbstractTabQuoteListInstrumentsActivity;

import unnamed.FullQuoteIntentBuilder;
import unnamed.MarketListItem;
import unnamed.QuotesFragment;
import unnamed.WorkspaceBase;

public class ListBrowserMarketInstrumentsActivity extends AbstractTabQuoteListInstrumentsActivity {

	private MarketListItem quoteList;

	@Override
	public Intent createTabIntent(QuotesFragment coupons, int tab) {
		return workspaceIntent((FullQuoteIntentBuilder)coupons, tab);
	}

	@Override
	public Intent createDetailIntent(QuotesFragment coupon, int row) {
		return editQuotesIntent((FullQuoteIntentBuilder)coupon, row);
	}

	@Override	
	public BaseApplication getAppInstance() {
		return getCommonApplication();
	}

	@Override
	public WorkspaceBase restoreWorkspace(Bundle savedInstanceState) {
		// savedInstanceState is not read; the list comes from the field set by applyIntent.
		return quoteList;
	}

	@Override
	public void applyIntent(Intent intent) {
		String quoteListCode = intent.getStringExtra("quoteListCode");
		quoteList = getCommonApplication().getSessionState().getMarketCollection().findMarket(quoteListCode);
	}

	public AbstractCommonApplication getCommonApplication() {
		return (AbstractCommonApplication) super.getAppInstance();
	}

	@Override
	public void initTabs() {
		FullQuoteIntentBuilder market = new FullQuoteIntentBuilder();
		FullQuoteIntentBuilder[] tabs = new FullQuoteIntentBuilder[] { market };
		setTabs(tabs);
		market.dismissPopup();
	}
	
	protected Intent editQuotesIntent(FullQuoteIntentBuilder fragment, int pressedItemIndex) {
		Intent intent = new Intent(this, ListBrowserEditMarketQuotesActivity.class);
		// The edit screen looks the list up with findMarket using this title.
		intent.putExtra("quoteListCode", this.quoteList.getTitle());
		return intent;
	}

	@Override
	public String getListTitle() {
		return quoteList.getWorkspaceId();
	}

	@Override
	public void prepareExit() {
		Intent intent = new Intent();
		// ListBrowserMarketsActivity reads this extra when the result arrives with RESULT_OK for
		// request code 1.
		intent.putExtra("quoteListCode", quoteList.getTitle());
		setResult(RESULT_OK, intent);
	}    
	
	protected Intent workspaceIntent(FullQuoteIntentBuilder fragment, int pressedItemIndex) {
		AbstractCommonApplication application = getCommonApplication();
		Intent intent = new Intent(this, application.getGlobalSearchActivityClass());
		intent.putExtra("WORKSPACE_NAME", quoteList.getTitle());
		return intent;
	}    
	
	@Override
	public boolean hasSearchAction() {
		return true;
	}
	
}
