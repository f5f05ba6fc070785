/*
 * Turns the quote list named in the launching intent into a new tab entry. getItemFromIntent looks
 * the list up through the online workspace manager and keeps it in the quoteList field.
 * prepareItem, getKey and getLabel read that field and ignore their item argument, so
 * getItemFromIntent must run before them.
 */
package com.veldefen.sungard.ui.online.workspaces;

import android.content.Intent;

import com.veldefen.sungard.tabs.OnlineWorkspaceQuoteListTabItem;
import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.tabs.AbstractAddItemTabActivity;

import java.io.IOException;

import unnamed.AppNavigator;
import unnamed.WorkspaceBase;
import unnamed.OnlineWorkspaceQuoteList;

public class AddOnlineWorkspaceQuoteListTabActivity extends AbstractAddItemTabActivity {
	private OnlineWorkspaceQuoteList quoteList;

	@Override
	public WorkspaceBase getItemFromIntent(Intent intent) {
		AbstractCommonApplication adapter = (AbstractCommonApplication) getAppInstance();
		String parentName = intent.getStringExtra("parentQuoteListCode");
		String name = intent.getStringExtra("quoteListCode");
		// A missing flag defaults to true.
		boolean superUser = intent.getBooleanExtra("IsSuperUserQuoteList", true);
		quoteList = adapter.getOnlineWorkspaceManager().findWorkspace(parentName, name, superUser);
		// The resolved list lives in quoteList rather than in the returned value.
		return null;
	}

	@Override
	public void prepareItem(Intent intent, WorkspaceBase item) throws ClassNotFoundException, IllegalArgumentException, IllegalStateException, IOException {
		String parent = quoteList.getParent().getName();
		boolean superUser = quoteList.getParent().isReadOnly();
		String name = quoteList.getName();
		// The parent's read-only state is passed as the tab's super user flag, matching the extra
		// that getItemFromIntent reads.
		OnlineWorkspaceQuoteListTabItem itemTab = new OnlineWorkspaceQuoteListTabItem(quoteList.getId(),parent,name, superUser, true);

		AppNavigator.getTabItems().add(itemTab);
	}

	@Override
	public String getKey(WorkspaceBase item) {
		return quoteList.getName();
	}

	@Override
	public String getLabel(WorkspaceBase item) {
		return quoteList.getId();
	}

}
