/*
 * Variant of the constituents screen that shows a list fragment and also serves a quote view taken
 * from the session. The view is fetched right after the list is loaded from the intent and handed
 * to charts through getRequest.
 */
package com.veldefen.common.ui.constituents;

import android.content.Intent;

import unnamed.ChartProvider;
import unnamed.ConstituentsBaseFragment;
import unnamed.ConstituentsListFragment;
import unnamed.QuoteView;
import unnamed.WorkspaceBase;

public class FullQuoteInstrumentConstituentsActivity extends InstrumentConstituentsActivity implements ChartProvider {
    
    private QuoteView fullQuoteConfig;
    
    @Override
    protected ConstituentsBaseFragment resumeCurrentTab() {
        return new ConstituentsListFragment();
    }
    
    @Override
    public void applyIntent(Intent intent) {
        super.applyIntent(intent);
        // The session hands out the quote view keyed by this activity's class; it must already
        // have been stored under that class.
        fullQuoteConfig = notifySecondReady().getSessionState().takeHandler(getClass());
    }

    @Override
    public QuoteView getRequest() {
        return fullQuoteConfig;
    }

    @Override
    public WorkspaceBase getSettings() {
        return null;
    }
}
