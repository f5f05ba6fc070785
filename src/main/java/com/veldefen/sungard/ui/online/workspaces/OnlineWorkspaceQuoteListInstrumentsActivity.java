/*
 * Tab host that shows one online quote list, with one tab per item. applyIntent must run first,
 * because it resolves the list into quoteList and every other method reads that field. Each tab
 * carries its item index as indexKey. Tab actions build intents to the edit or global search
 * screen carrying the list's codes, the super user flag and the position, and those screens pass
 * them to findItem. prepareExit returns the same codes as the activity result.
 */
package com.veldefen.sungard.ui.online.workspaces;

import android.content.Intent;
import android.os.Bundle;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.quotelist.AbstractTabQuoteListInstrumentsActivity;

import java.util.List;

import unnamed.OnlineWorkspaceManager;
import unnamed.OnlineWorkspaceQuoteListFragment;
import unnamed.QuotesFragment;
import unnamed.WorkspaceBase;
import unnamed.OnlineWorkspaceQuoteList;
import unnamed.WorkspaceItem;
import unnamed.WorkspaceSaveTask;

public class OnlineWorkspaceQuoteListInstrumentsActivity extends AbstractTabQuoteListInstrumentsActivity {
	/**
	 * Set by applyIntent and null before that call.
	 */
	private OnlineWorkspaceQuoteList quoteList;

	@Override
	public Intent createTabIntent(QuotesFragment tab, int i) {
		OnlineWorkspaceQuoteListFragment realTab = (OnlineWorkspaceQuoteListFragment) tab;
		return createSearchIntent(realTab, i);
	}

	@Override
	public Intent createDetailIntent(QuotesFragment tab, int i) {
		OnlineWorkspaceQuoteListFragment realTab = (OnlineWorkspaceQuoteListFragment) tab;
		return createEditIntent(realTab, i);
	}

	@Override
	public QuotesFragment applyCurrency(String currency) {
		return createTab(currency);
	}

	@Override
	public WorkspaceBase restoreWorkspace(Bundle extras) {
		// A missing indexKey gives -1, which List.get rejects with an IndexOutOfBoundsException.
		int itemPos = extras.getInt("indexKey", -1);
		return quoteList.getItems().get(itemPos);
	}

	@Override
	public String getListTitle() {
		return quoteList.getId();
	}

	protected OnlineWorkspaceQuoteListFragment createTab(String currency) {
		// The cast relies on the parent returning the fragment type that initTabs creates.
		OnlineWorkspaceQuoteListFragment tab = (OnlineWorkspaceQuoteListFragment) super.applyCurrency(currency);
		
		// For a writable list, a save of the tab group's parent workspace starts with index 0 and
		// no completion callback.
		if (hasSearchAction()) {
			AbstractCommonApplication app = (AbstractCommonApplication) getAppInstance();
			String userName = app.getStoryClient().getKey();
			OnlineWorkspaceQuoteList getGroup = tab.initHandler().getGroup();
			
			new WorkspaceSaveTask(this, 0, userName, getGroup.getParent(), null)
				.execute(app.getExecutor());
		}
		
		return tab;
	}
	
	protected Intent createEditIntent(OnlineWorkspaceQuoteListFragment tab, int i) {
		return buildItemIntent(tab, i, OnlineWorkspaceQuoteListEditActivity.class);
	}

	protected Intent createSearchIntent(OnlineWorkspaceQuoteListFragment tab, int i) {
		return buildItemIntent(tab, i, OnlineWorkspaceQuoteListGlobalSearchActivity.class);
	}

	@Override
	public void prepareExit() {
		Intent intent = new Intent();
		intent.putExtra("parentQuoteListCode", quoteList.getParent().getName());
		intent.putExtra("quoteListCode", quoteList.getName());
		// The parent's read-only state is sent as the super user flag, as in buildItemIntent.
		intent.putExtra("IsSuperUserQuoteList", quoteList.getParent().isReadOnly());
		setResult(RESULT_OK, intent);
	}

	@Override
	public boolean hasSearchAction() {
		// Search is offered only when the parent workspace is not read-only.
		return !quoteList.getParent().isReadOnly();
	}

	@Override
	public void applyIntent(Intent intent) {
		AbstractCommonApplication adapter = (AbstractCommonApplication) getAppInstance();
		String parentName = intent.getStringExtra("parentQuoteListCode");
		String name = intent.getStringExtra("quoteListCode");
		// A missing flag defaults to true, whereas findItem's default is false.
		boolean superUser = intent.getBooleanExtra("IsSuperUserQuoteList", true);
		quoteList = adapter.getOnlineWorkspaceManager().findWorkspace(parentName, name, superUser);
	}

	@Override
	public void initTabs() {
		List<WorkspaceItem> items = quoteList.getItems();
		// One fragment per item, so an empty list gives no tabs.
		OnlineWorkspaceQuoteListFragment[] tabs = new OnlineWorkspaceQuoteListFragment[items.size()];
		for (int i=0; i<items.size(); i++) {
			OnlineWorkspaceQuoteListFragment tab = new OnlineWorkspaceQuoteListFragment();
			Bundle args = new Bundle();
			// Tab i carries index i, which restoreWorkspace reads back to select items.get(i).
			args.putInt("indexKey", i);
			tab.setArguments(args);
			tabs[i] = tab;
		}
		setTabs(tabs);
	}
	
	private Intent buildItemIntent(OnlineWorkspaceQuoteListFragment tab, int i, Class<?> cls) {
		WorkspaceItem item = tab.initHandler();

		Intent intent = new Intent(this, cls);
		intent.putExtra("quoteListCode", item.getGroup().getName());
		intent.putExtra("parentQuoteListCode", item.getGroup().getParent().getName());
		intent.putExtra("IsSuperUserQuoteList", item.getGroup().getParent().isReadOnly());
		intent.putExtra("com.veldefen.user_wk_market", true);
		// The tab index i travels as itemPosition, and findItem uses it as the item index.
		intent.putExtra("itemPosition", i);
		return intent;
	}
	
	/**
	 * A missing super user flag reads as false here, which selects the user workspaces, and a
	 * missing itemPosition reads as 0.
	 */
	public static WorkspaceItem findItem(Bundle extras, AbstractCommonApplication app) {
		String parentName = extras.getString("parentQuoteListCode");
		String name = extras.getString("quoteListCode");
		boolean superUser = extras.getBoolean("IsSuperUserQuoteList");
		int itemPos = extras.getInt("itemPosition");
		OnlineWorkspaceManager manager = app.getOnlineWorkspaceManager();
		return (superUser ? manager.getSuperUserWorkspaces() : manager.getUserWorkspaces())
				.findSection(parentName, name).getItems().get(itemPos);
	}
	
}
