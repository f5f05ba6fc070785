/*
 * Edit screen for one item of an online quote list. The item is resolved from extras by the
 * instruments screen's findItem. Saving runs a WorkspaceSaveTask for the list's parent workspace
 * on the quote manager's executor.
 */
package com.veldefen.sungard.ui.online.workspaces;

import android.os.Bundle;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.quotelist.SungardEditQuotesActivity;

import unnamed.WorkspaceBase;
import unnamed.OnlineWorkspaceQuoteList;
import unnamed.WorkspaceItem;
import unnamed.WorkspaceSaveTask;

public class OnlineWorkspaceQuoteListEditActivity extends SungardEditQuotesActivity {

	@Override
	public WorkspaceBase getQuoteFromBundle(Bundle extras) {
		return loadInstruments(extras);
	}

	protected WorkspaceItem loadInstruments(Bundle extras) {
		AbstractCommonApplication app = createQuoteAdapter();
		return OnlineWorkspaceQuoteListInstrumentsActivity.findItem(extras, app);
	}

	@Override
	public void runSaveTask(int i, Runnable runnable) {
		AbstractCommonApplication app = createQuoteAdapter();
		String userName = app.getStoryClient().getKey();
		
		// The edited list is cast to WorkspaceItem, and its group's parent is what the save task
		// receives.
		OnlineWorkspaceQuoteList getGroup = ((WorkspaceItem)this.quoteList).getGroup();
		
		new WorkspaceSaveTask(this, i, userName, getGroup.getParent(), runnable)
			.execute(quoteManager.getExecutor());
	}

	/**
	 * Always true here, so the parent's editable-only steps always run: search fields, the list
	 * spinner and reselection on resume.
	 */
	@Override
	public final boolean confirmAndFinish() {
		return true;
	}

}
