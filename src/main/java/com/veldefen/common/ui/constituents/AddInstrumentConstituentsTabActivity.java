/*
 * Adds a stored constituents list as a new tab. The base tab activity takes the item from the
 * intent, keys and labels it, then calls prepareItem. Loading looks up the list by the
 * "quoteListCode" extra in the session settings. Preparing saves the list's constituents in a
 * per-account store and appends a tab entry to the shared navigator tab list.
 */
package com.veldefen.common.ui.constituents;

import android.content.Intent;

import com.veldefen.sungard.tabs.GeneralTabItem;
import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.tabs.AbstractAddItemTabActivity;

import java.io.IOException;

import unnamed.AppNavigator;
import unnamed.ConstituentsList;
import unnamed.ItemDescriptor;
import unnamed.ItemList;
import unnamed.UserAccount;
import unnamed.UserConstituentStore;
import unnamed.WorkspaceBase;

public class AddInstrumentConstituentsTabActivity extends AbstractAddItemTabActivity {
    
    @Override
    public WorkspaceBase getItemFromIntent(Intent intent) {
        return loadQuoteList(intent);
    }
    
    protected ConstituentsList loadQuoteList(Intent intent) {
        final AbstractCommonApplication application = (AbstractCommonApplication) getAppInstance();
        final String listCode = intent.getStringExtra("quoteListCode");
        // The list code extra is the same key used by the other constituents screens to find the
        // list in session settings.
        final ConstituentsList result = application.getSessionState().getSettings().findList(listCode);

        return result;
    }
    
    @Override
    public String getKey(WorkspaceBase ql) {
        // Items handled here are always built by loadQuoteList, so the cast to ConstituentsList
        // holds.
        return ((ConstituentsList) ql).getListCode();
    }

    @Override
    public void prepareItem(Intent intent, WorkspaceBase item) throws ClassNotFoundException, IllegalArgumentException,
            IllegalStateException, IOException {
        final ConstituentsList list = (ConstituentsList) item;
        final String listCode = list.getListCode();
        final String listName = list.getWorkspaceId();
       
        final ItemList<ItemDescriptor> constituents = list.getItems();
        final UserAccount account = getAppInstance().getConnectionChecker().getConnectionSettings();
        
        // The store is keyed by the account's email value, so saved constituents belong to the
        // logged-in account.
        final UserConstituentStore store = new UserConstituentStore(this, account.getEmailValue());
        store.addEntry(listCode, listName, constituents);
        
        // The tab entry takes the list name as title and the list code as key, passed in that
        // order.
        final GeneralTabItem newItem = new GeneralTabItem((byte) 8,
                listName, listCode, true);
        AppNavigator.getTabItems().add(newItem);
    }
    @Override
    public String getLabel(WorkspaceBase item) {
        return ((ConstituentsList) item).getWorkspaceId();
    }
}
