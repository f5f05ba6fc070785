/*
 * Full-quote screen opened from a constituents list; it restores the list by its code and takes
 * the quote stored in the session under this activity's class.
 */
package com.veldefen.common.ui.constituents;

import android.os.Bundle;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.fullquote.FullQuoteActivity;

import unnamed.NewsFeedRequest;

public class InstrumentConstituentsFullQuoteActivity extends FullQuoteActivity {
    
    @Override
    public void readIntentExtras(Bundle extras) {
        final NewsFeedRequest session = ((AbstractCommonApplication) getAppInstance()).getSessionState();
        final String quoteListCode = extras.getString("quoteListCode");
        workspace = session.getSettings().findList(quoteListCode);
        // The quote must already be stored in the session under this activity's class.
        quote = session.takeHandler(this.getClass());
    }
}
