/*
 * Combines the lookup, title, refresh and handler contracts with access to shared settings,
 * search, assets, an executor, a client id and a quote list flag.
 */
package unnamed;

import android.content.res.AssetManager;

import java.util.concurrent.Executor;

public interface AppFieldHost extends ItemLookup, HasTitle, Refreshable, HasHandler {
    QuoteSource getSharedUiConfig();
    AppSettings getSettings();
    SearchManager getSearchManager();
    QuoteListsController.Listener getChangeListener();
    AssetManager getAssets();
    Executor getExecutor();
    String getClientId();
    boolean isQuoteListEnabled();
}
