/*
 * Global instrument search for one online quote list item, which is resolved through findItem.
 * Each result's add listener only closes the popup.
 */
package com.veldefen.sungard.ui.online.workspaces;

import android.os.Bundle;
import android.view.View;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.search.SungardGlobalSearchActivity;

import unnamed.QuoteSymbol;
import unnamed.WorkspaceBase;
import unnamed.WorkspaceItem;

public class OnlineWorkspaceQuoteListGlobalSearchActivity extends SungardGlobalSearchActivity {

	@Override
	public WorkspaceBase getWorkspaceFromBundle(Bundle extras) {
		return createInstrumentsList(extras);
	}

	protected WorkspaceItem createInstrumentsList(Bundle extras) {
		// The item is resolved from the same extras the edit screen reads.
		AbstractCommonApplication app = getCommonApplication();
		return OnlineWorkspaceQuoteListInstrumentsActivity.findItem(extras, app);
	}

	@Override
	public View.OnClickListener createAddListener(final QuoteSymbol targetInstrument) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
				handleInstrumentClick(targetInstrument);
			}
		};
	}
	
	private void handleInstrumentClick(QuoteSymbol instrument) {
		// Clicking an instrument performs no further action
	}
}
