/*
 * Shows one quote list, found by the name passed in the launching intent, as a set of tabs with
 * one tab per workspace in the list. applyIntent resolves the list first, and every other method
 * reads it through the quoteList field. initTabs builds the tabs at once when the list reports
 * changes; otherwise it, like onResumeReady, first runs a background load and builds the tabs when
 * that finishes. Each tab stores only its index, and restoreWorkspace maps that index back to a
 * workspace. Leaving the screen returns the list name as the result.
 */
package com.veldefen.ui.quotelist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.veldefen.ui.BaseApplication;

import unnamed.QuoteSource;
import unnamed.CodeMap;
import unnamed.LocalFullQuoteLauncher;
import unnamed.LocalQuoteListLoadTask;
import unnamed.QuotesFragment;
import unnamed.SyncQuoteListTask;
import unnamed.UserAccount;
import unnamed.Workspace;
import unnamed.WorkspaceBase;
import unnamed.WorkspaceGroup;

/**
 * Activity that shows a quote list as tabs, one per workspace of the list.
 */
public final class QuoteListActivity extends AbstractTabQuoteListInstrumentsActivity {

    /**
     * Null until applyIntent runs, and the other methods dereference it without a check, so
     * applyIntent has to come first.
     */
    private WorkspaceGroup quoteList;

	@Override
	public boolean isTabChild() {
		return true;
	}

    @Override
    protected Intent createTabIntent(QuotesFragment item, int itemPos) {
        return createWorkspaceIntent((LocalFullQuoteLauncher) item, itemPos);
    }

    @Override
    protected Intent createDetailIntent(QuotesFragment item, int itemPos) {
        return createItemIntent((LocalFullQuoteLauncher) item, itemPos);
    }

    @Override
     protected QuotesFragment applyCurrency(String ccyCode) {
        return createConfiguredQuoteItem(ccyCode);
    }

    @Override
    public WorkspaceBase restoreWorkspace(Bundle icicle) {
        // Reads the index that resumeCurrentTab stored in each tab's arguments; when the key is
        // absent, -1 is passed on to the group.
        int position = icicle.getInt("indexKey", -1);
        return quoteList.get(position);
    }

    @Override
    protected String getListTitle() {
        return quoteList.getSymbol();
    }

    @Override
    protected void prepareExit() {
        Intent data = new Intent();
        // Sends back the same "quoteListCode" key that applyIntent reads, so the caller can tell
        // which list was open.
        data.putExtra("quoteListCode", quoteList.getName());
        setResult(RESULT_OK, data);
    }

    @Override
    protected void applyIntent(Intent intent) {
        String quoteListName = intent.getStringExtra("quoteListCode");
        quoteList = getAppInstance().getConnectionChecker().getAccountSettings().findEntry(quoteListName);
    }

    @Override
    protected void onResumeReady() {
        getSettings();
    }

    @Override
    protected void initTabs() {
        // A list with pending changes is shown as it is held in memory; otherwise it is reloaded
        // first so the tabs reflect stored data.
        if (quoteList.hasChanges()) {
            resumeCurrentTab();
        } else {
            getSettings();
        }
    }

    protected Intent createItemIntent(LocalFullQuoteLauncher item, int position) {
        BaseApplication app = getAppInstance();
        Class<?> activityCls = app.getEditQuotesActivityClass();
        Intent intent = new Intent(this, activityCls);
        intent.putExtra("quoteListCode", quoteList.getName());
        // Unlike the workspace intent, this one carries the row position so the edit screen can
        // open at that item.
        intent.putExtra("itemPosition", position);
        intent.putExtra("com.veldefen.user_wk_market", true);
        return intent;
    }

    protected Intent createWorkspaceIntent(LocalFullQuoteLauncher item, int position) {
        BaseApplication app = getAppInstance();
        Class<?> activityCls = app.getGlobalSearchActivityClass();
        Intent intent = new Intent(this, activityCls);
        // The item and position are ignored: the search screen gets only the list name.
        intent.putExtra("WORKSPACE_NAME", quoteList.getName());
        return intent;
    }

    protected LocalFullQuoteLauncher createConfiguredQuoteItem(String ccyCode) {
        LocalFullQuoteLauncher item = (LocalFullQuoteLauncher) super.applyCurrency(ccyCode);
        // Starts a sync of the new item's workspace on the shared executor and returns the item
        // without waiting for it.
        SyncQuoteListTask task = new SyncQuoteListTask(this, 0, (Workspace) item.getQuoteListModel(), null, true);
        task.execute(getAppInstance().getExecutor());
        return item;
    }

    /**
     * Builds one tab for each workspace of the quote list.
     */
    private void resumeCurrentTab() {
        int tabCount = quoteList.size();
        QuotesFragment[] items = new QuotesFragment[tabCount];
        // Each tab gets only its index under "indexKey"; restoreWorkspace later turns that index
        // back into a workspace, so the tab order must match the group order.
        for (int tabIndex = 0; tabIndex < tabCount; tabIndex++) {
            LocalFullQuoteLauncher childTab = new LocalFullQuoteLauncher();
            Bundle args = new Bundle();
            args.putInt("indexKey", tabIndex);
            childTab.setArguments(args);
            items[tabIndex] = childTab;
        }
        setTabs(items);
    }

    /**
     * Loads the quote list, then builds its tabs.
     */
    private void getSettings() {
        BaseApplication app = getAppInstance();
        Handler handler = app.getHandler();
        QuoteSource ac = app.getAppManager().getLocale();
        CodeMap fieldMap = app.getFieldCodes();
        UserAccount userAccount = app.getConnectionChecker().getConnectionSettings();
        LocalQuoteListLoadTask task = new LocalQuoteListLoadTask(this, userAccount, fieldMap, quoteList, ac, handler) {
            @Override
            public void onFinished(Exception error, Object result) {
                // The result is cast to WorkspaceGroup before it reaches onLoaded.
                onLoaded(error, (WorkspaceGroup) result);
            }

            protected void onLoaded(Exception error, WorkspaceGroup result) {
                // Tabs are rebuilt whatever the outcome, so a failed load still shows the tabs of
                // the list currently held in memory.
                resumeCurrentTab();
            }
        };
        task.execute(app.getExecutor());
    }

    @Override
    protected boolean hasSearchAction() {
        return true;
    }

}
