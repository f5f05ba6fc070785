package com.veldefen.ui.quotelist.trading;

import com.veldefen.ui.BaseActivity;

/**
 * The quote list of a trading tab. TabItem.createLaunchIntent gives it the tab id as the
 * "quoteListCode" extra, as it does the other list screens; no tab of this app opens it.
 */
public class TradingQuoteListActivity extends BaseActivity {
}
