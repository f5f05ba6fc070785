/*
 * Shows the groups of one online quote list as tabs and opens search and edit screens for a tab's
 * group. applyIntent looks the list up by the code and super-user flag in the intent, and the
 * other methods read that list, so it must run first. If the list has no groups yet, a background
 * task loads them before the tabs are built, and each tab fragment gets its group index as an
 * argument. On exit the list's code and flag are returned as the result.
 */
package com.veldefen.sungard.ui.online.quotelists;

import android.content.Intent;
import android.os.Bundle;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.online.OnlineQuoteListsActivity;
import com.veldefen.ui.quotelist.AbstractTabQuoteListInstrumentsActivity;

import java.util.List;

import unnamed.FeedManager;
import unnamed.LoadOnlineQuoteListInstrumentsTask;
import unnamed.OnlineQuoteListFragment;
import unnamed.OnlineQuoteList;
import unnamed.QuoteProvider;
import unnamed.QuotesFragment;
import unnamed.SaveOnlineQuoteListTask;
import unnamed.WorkspaceBase;

public class OnlineQuoteListInstrumentsActivity extends
        AbstractTabQuoteListInstrumentsActivity {

    private QuoteProvider quoteList;

    @Override
    public Intent createTabIntent(QuotesFragment tab, int instIndex) {
        OnlineQuoteListFragment listTab = (OnlineQuoteListFragment) tab;
        return searchIntent(listTab, instIndex);
    }

    @Override
    public Intent createDetailIntent(QuotesFragment tab, int instIndex) {
        OnlineQuoteListFragment listTab = (OnlineQuoteListFragment) tab;
        return editIntent(listTab, instIndex);
    }

    @Override
    public QuotesFragment applyCurrency(String currencyCode) {
        return loadTab(currencyCode);
    }

    @Override
    public WorkspaceBase restoreWorkspace(Bundle bundle) {
        // Reads the index each tab received as its indexKey argument in resumeCurrentTab and
        // returns that group.
        int position = bundle.getInt("indexKey", -1);
        return quoteList.getItems().get(position);
    }

    @Override
    public boolean hasSearchAction() {
        // Search, and the save on tab load, apply only to lists whose enabled flag is false.
        return !quoteList.isEnabled();
    }

    @Override
    public String getListTitle() {
        return quoteList.getId();
    }

    protected OnlineQuoteListFragment loadTab(String currencyCode) {
        OnlineQuoteListFragment tab = (OnlineQuoteListFragment) super.applyCurrency(currencyCode);
        // For such lists the newly loaded tab's group is saved in the background at once, with tab
        // index 0, no completion callback and the session's feed manager.
        if (hasSearchAction()) {
            AbstractCommonApplication instance = (AbstractCommonApplication) getAppInstance();
            String userWkMarket = instance.getStoryClient().getKey();
            FeedManager filters = quoteManager.getSession();
            OnlineQuoteList group = tab.initHandler();
            final SaveOnlineQuoteListTask task = new SaveOnlineQuoteListTask(this, 0,
                    userWkMarket, group, null, filters);
            task.execute(instance.getExecutor());
        }
        return tab;
    }

    protected Intent editIntent(OnlineQuoteListFragment listTab,
            int instIndex) {
        return createIntent(listTab, instIndex, OnlineQuoteListEditActivity.class);
    }

    protected Intent searchIntent(OnlineQuoteListFragment listTab,
            int instIndex) {
        return createIntent(listTab, instIndex, OnlineQuoteListGlobalSearchActivity.class);
    }

    @Override
    public void prepareExit() {
        Intent data = new Intent();
        // Same extra keys as OnlineQuoteListsActivity.createIntent, so the caller can find the
        // list again with loadQuoteList.
        data.putExtra("quoteListCode", quoteList.getName());
        data.putExtra("IsSuperUserQuoteList", quoteList.isEnabled());
        setResult(RESULT_OK, data);
    }

    @Override
    public void applyIntent(Intent intent) {
        String quoteListCode = intent.getStringExtra("quoteListCode");
        boolean isSuperUserQuoteList = intent.getBooleanExtra("IsSuperUserQuoteList", true);

        quoteList = ((AbstractCommonApplication) getAppInstance()).getOnlineQuoteListManager()
                .findList(quoteListCode, isSuperUserQuoteList);
    }

    @Override
    public void initTabs() {
        if (quoteList.getItems().size() > 0) {
            resumeCurrentTab();
        } else {

            AbstractCommonApplication instance = (AbstractCommonApplication) getAppInstance();
            String userWkMarket = instance.getStoryClient().getKey();
            String loginKey = instance.getTitle();
            // Enabled lists load with the story client's secret instead of its key.
            if (quoteList.isEnabled()) {
                userWkMarket = instance.getStoryClient().getSecret();
            }
            new LoadOnlineQuoteListInstrumentsTask(userWkMarket,
                    quoteManager, quoteList, loginKey) {
                @Override
                public void onComplete(Exception ex, QuoteProvider list) {
                    // Runs whether or not the task reports an exception.
                    resumeCurrentTab();
                }
            }.execute(instance.getExecutor());
        }
    }

    private void resumeCurrentTab() {
        final List<OnlineQuoteList> groups = quoteList.getItems();
        OnlineQuoteListFragment[] tabs = new OnlineQuoteListFragment[groups.size()];
        // Example: three groups give three fragments with indexKey 0, 1 and 2.
        for (int i = 0; i < groups.size(); i++) {
            OnlineQuoteListFragment tab = new OnlineQuoteListFragment();
            Bundle args = new Bundle();
            args.putInt("indexKey", i);
            tab.setArguments(args);
            tabs[i] = tab;
        }
        setTabs(tabs);
    }

    private Intent createIntent(OnlineQuoteListFragment listTab,
            int instIndex, Class<?> activityClass) {
        OnlineQuoteList listGroup = listTab.initHandler();
        Intent intent = OnlineQuoteListsActivity.createIntent(this,
            activityClass, listGroup);
        // The search and edit activities use itemPosition as an index into the list's groups.
        intent.putExtra("itemPosition", instIndex);
        return intent;
    }
}
