/*
 * Shows one constituents list as a single tab and builds the intents that leave it. applyIntent
 * resolves the list from the "quoteListCode" extra and must run before initTabs, the title getter
 * and the intent builders, which all read that list. Subclasses change the tab by overriding
 * resumeCurrentTab. Leaving hands back the list code as the result; detail and tab actions open
 * the edit screen or the app's global search screen.
 */
package com.veldefen.common.ui.constituents;

import android.content.Intent;
import android.os.Bundle;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.quotelist.AbstractTabQuoteListInstrumentsActivity;

import unnamed.ConstituentsBaseFragment;
import unnamed.ConstituentsList;
import unnamed.QuotesFragment;
import unnamed.WorkspaceBase;

public class InstrumentConstituentsActivity extends AbstractTabQuoteListInstrumentsActivity {

    private ConstituentsList quoteList;
    
    @Override
    public Intent createTabIntent(QuotesFragment fragment, int quoteIndex) {
        return createWorkspaceIntent((ConstituentsBaseFragment) fragment, quoteIndex);
    }
    
    @Override
    public Intent createDetailIntent(QuotesFragment fragment, int quoteIndex) {
        return createEditIntent((ConstituentsBaseFragment) fragment, quoteIndex);
    }
    
    @Override
    public BaseApplication getAppInstance() {
        // Delegates to notifySecondReady, which calls the super method, so this override does not
        // recurse.
        return notifySecondReady();
    }

    @Override
    public final WorkspaceBase restoreWorkspace(Bundle extras) {
        // The bundle is ignored; the list is the one resolved in applyIntent.
        return quoteList;
    }

    @Override
    public void applyIntent(Intent intent) {
        final String listCode = intent.getStringExtra("quoteListCode");
        quoteList = notifySecondReady().getSessionState().getSettings().findList(listCode);
    }
    
    public final AbstractCommonApplication notifySecondReady() {
        final AbstractCommonApplication app = (AbstractCommonApplication) super.getAppInstance();
        return app;
    }

    @Override
    public void initTabs() {
        final ConstituentsBaseFragment tab = resumeCurrentTab();
        final Bundle args = new Bundle();
        // The fragment finds its list through the same "quoteListCode" argument key.
        args.putString("quoteListCode", quoteList.getListCode());
        tab.setArguments(args);
        setTabs(new ConstituentsBaseFragment[]{tab});
        
        tab.dismissPopup();
    }
    
    protected ConstituentsBaseFragment resumeCurrentTab() {
        return new ConstituentsBaseFragment();
    }

    protected final Intent createEditIntent(ConstituentsBaseFragment tab, int quoteIndex) {
        // Only the list code is passed; the tab and quote index are unused, so the editor opens
        // the whole list.
        final Intent intent = new Intent(this, InstrumentConstituentsEditActivity.class);
        intent.putExtra("quoteListCode", quoteList.getListCode());
        return intent;
    }

    @Override
    public final boolean hasSearchAction() {
        return true;
    }

    @Override
    public final String getListTitle() {
        return quoteList.getWorkspaceId();
    }

    @Override
    public final void prepareExit() {
        final Intent intent = new Intent();
        intent.putExtra("quoteListCode",
                quoteList.getListCode());
        // The caller receives the list code with RESULT_OK to know which list was shown.
        setResult(RESULT_OK, intent);
    }
    
    protected final Intent createWorkspaceIntent(ConstituentsBaseFragment tab, int quoteIndex) {
        final AbstractCommonApplication app = notifySecondReady();
        // The target class comes from the application, so each app can supply its own search
        // screen.
        final Intent intent = new Intent(this, app.getGlobalSearchActivityClass());
        intent.putExtra("WORKSPACE_NAME",
                quoteList.getListCode());
        return intent;
    }
}
