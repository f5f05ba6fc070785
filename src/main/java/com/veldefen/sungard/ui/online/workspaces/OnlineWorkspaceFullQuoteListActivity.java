/*
 * Opens the full quote for one instrument of an online workspace quote list item. The item and the
 * instrument are both resolved from intent extras and stored in the inherited workspace and quote
 * fields.
 */
package com.veldefen.sungard.ui.online.workspaces;

import android.os.Bundle;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.fullquote.FullQuoteActivity;

import unnamed.OnlineWorkspaceManager;
import unnamed.QuoteSymbol;
import unnamed.WorkspaceBase;

public class OnlineWorkspaceFullQuoteListActivity extends FullQuoteActivity {

	@Override
	public void readIntentExtras(Bundle extras) {
		String parentName = extras.getString("parentQuoteListCode");
		String name = extras.getString("quoteListCode");
		boolean superUser = extras.getBoolean("IsSuperUserQuoteList");
		int itemPos = extras.getInt("itemPosition");
		AbstractCommonApplication adapter = (AbstractCommonApplication) getAppInstance();
		OnlineWorkspaceManager manager = adapter.getOnlineWorkspaceManager();
		// The flag chooses between the super user and the user workspaces. The section is found by
		// parent and list name, and the item by its position in the section's items, the same
		// lookup that findItem performs.
		workspace = (superUser ? manager.getSuperUserWorkspaces() : manager.getUserWorkspaces())
				.findSection(parentName, name).getItems().get(itemPos);
		
		// itemPos is a different key from itemPosition: it is the quote id of the instrument in
		// the chosen item's changes.
		int instrumentPos = extras.getInt("itemPos");
		QuoteSymbol instrument = workspace.getChanges().getQuoteByKey(instrumentPos);
		// The quote view comes from the session's service wrapper, which either reuses an existing
		// view or creates one.
		quote = adapter.getSessionState().getServiceWrapper().getOrCreateView(instrument);
	}
}
