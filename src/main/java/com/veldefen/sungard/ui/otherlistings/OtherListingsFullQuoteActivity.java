/*
 * Full quote screen that takes its workspace and quote from the session state, keyed by this
 * class, rather than from intent extras.
 */
package com.veldefen.sungard.ui.otherlistings;

import android.os.Bundle;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.fullquote.FullQuoteActivity;

import unnamed.NewsFeedRequest;

public class OtherListingsFullQuoteActivity extends FullQuoteActivity {
	
	@Override
	public void readIntentExtras(Bundle extras) {
		NewsFeedRequest appState = ((AbstractCommonApplication)getAppInstance()).getSessionState();
		// Both values are taken by class key, so the launcher must store them first.
		this.workspace = appState.takeUiHandler(getClass());
		this.quote = appState.takeHandler(getClass());
		
	}
}
