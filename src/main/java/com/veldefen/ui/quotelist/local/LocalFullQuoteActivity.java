/*
 * Fills the inherited workspace and quote fields from launch extras. The workspace is looked up by
 * the WORKSPACE_NAME extra, and the quote is the symbol stored under the itemId key in that
 * workspace's changes, obtained as a view.
 */
package com.veldefen.ui.quotelist.local;

import android.os.Bundle;

import com.veldefen.ui.fullquote.FullQuoteActivity;

import unnamed.QuoteSymbol;
import unnamed.ServiceManager;

public class LocalFullQuoteActivity extends FullQuoteActivity {

	@Override
	public void readIntentExtras(Bundle extras) {
		String workspaceName = extras.getString("WORKSPACE_NAME");
		// Falls back to -1 when the launch extras carry no itemId.
		int position = extras.getInt("itemId", -1);
		ServiceManager manager = getAppInstance().getConnectionChecker();
		workspace = manager.getAccountSettings().findSection(workspaceName);
		QuoteSymbol symbol = workspace.getChanges().getQuoteByKey(position);
		quote = manager.getServiceWrapper().getOrCreateView(symbol);
	}
	
}
