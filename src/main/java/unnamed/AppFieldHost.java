package unnamed;

import android.content.res.AssetManager;

import java.util.concurrent.Executor;

/**
 * getTitle is declared by both HasTitle and HasHandler; one implementation serves both.
 */
public interface AppFieldHost extends ItemLookup, HasTitle, Refreshable, HasHandler {
    QuoteSource getAppContext();
    AppSettings getSettings();
    SearchManager getSearchManager();
    QuoteListsController.Listener getListener();
    AssetManager getAssets();
    Executor getExecutor();
    String getCurrentLocale();
    boolean isLargeScreen();
}
