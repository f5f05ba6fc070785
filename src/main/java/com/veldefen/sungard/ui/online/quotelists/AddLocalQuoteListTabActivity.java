/*
 * Makes the tab of an existing local workspace visible and binds it to an activity class. The
 * workspace is found in the session by the WORKSPACE_NAME extra, and its tab by the workspace
 * name. The class comes from the name in CLASS_NAME. A name that cannot be loaded makes
 * Class.forName throw ClassNotFoundException before the tab is changed.
 */
package com.veldefen.sungard.ui.online.quotelists;

import android.content.Intent;

import com.veldefen.sungard.ui.tabs.AbstractAddItemTabActivity;
import com.veldefen.ui.views.editableTabs.TabItem;

import java.io.IOException;

import unnamed.AppNavigator;
import unnamed.WorkspaceBase;

public class AddLocalQuoteListTabActivity extends AbstractAddItemTabActivity {

    @Override
    public WorkspaceBase getItemFromIntent(
            Intent intent) {
        String quoteListName = intent.getStringExtra("WORKSPACE_NAME");
        return quoteManager.getSession().findSection(quoteListName);
    }

    @Override
    public void prepareItem(Intent intent, WorkspaceBase list)
            throws ClassNotFoundException, IllegalArgumentException,
            IllegalStateException, IOException {
        String className = intent.getStringExtra("CLASS_NAME");
        Class clazz = Class.forName(className);
        TabItem tab = AppNavigator.findTabItem(list.getWorkspaceName());
        tab.setVisible(true);
        tab.setClazz(clazz);
    }

    @Override
    public String getKey(WorkspaceBase list) {
        return list.getWorkspaceName();
    }
}
