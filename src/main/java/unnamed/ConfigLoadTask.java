/*
 * Base for tasks that load the application configuration. It keeps the context, app and request
 * code, and routes the async task's finished and failed callbacks to onResult and onFailure along
 * with the request code. It also provides the shared settings fetch, the version comparison and
 * the construction of result objects that both loading paths use.
 */
package unnamed;

import android.content.Context;

import com.veldefen.ui.LoginStatus;
import com.veldefen.utils.ui.task.AbstractAsyncTask;

public abstract class ConfigLoadTask extends AbstractAsyncTask {

    protected final Context context;
    protected final AppContext app ;
    /**
     * Passed back with each result or failure, so the host can tell which task reported.
     */
    private final int requestCode;

    @Override
    public void onFailed (Exception error, Object result) {
        // The result has to be a SessionInfo or null, or the cast throws ClassCastException. It is
        // not passed on to onFailure.
        dispatchError(error, (SessionInfo) result);
    }

    @Override
    public void onFinished (Exception error, Object result) {
        dispatchResult(error, (SessionInfo) result);
    }

    protected ConfigLoadTask (Context context, AppContext app, int reqCode) {
        this.context = context;
        requestCode = reqCode;
        this.app=app;
    }

    protected abstract void onResult (int reqCode, Exception error, SessionInfo result);

    /**
     * Does nothing by default; subclasses override it to react to failures.
     */
    protected void onFailure (int reqCode, Exception cause) {
    }

    protected final void dispatchResult (Exception error, SessionInfo result) {
        onResult(requestCode, error, result);
    }

    protected final void dispatchError (Exception cause, SessionInfo result) {
        onFailure(requestCode, cause);
    }

    /**
     * On first initialization, the default skin (the one found with a null name) becomes the theme
     * before the settings fetch.
     */
    protected final SessionInfo fetchConfiguration (RunState control, AppConfig globalData, ApplicationConfig configStore,
                                                    boolean isNewestVersion, boolean isFirstInitialization) throws Exception {
        if (isFirstInitialization) {
            AppNavigator.setQuoteCache(globalData.getSkins().findStyle((String) null));
        }

        return app.getSettings().fetchConfiguration(control, globalData, configStore, isNewestVersion, isFirstInitialization);
    }

    /**
     * Compares the app's minimum and latest version with the config's version and user version,
     * and returns true if either one differs. For example, stored 2.0/1.0 against 2.0/1.1 gives
     * true. The floats are compared exactly.
     */
    protected final boolean hasLocationChanged (AppConfig globalData) {
        float lastWidth = app.getMinimumVersion();
        float lastHeight = app.getLatestVersion();

        float currentWidth = globalData.getVersion();
        float currentHeight = globalData.getVersionUser();

        return lastWidth != currentWidth || lastHeight != currentHeight;
    }

    /**
     * Copies the username, group and country code from the store. The second SessionInfo argument
     * is always null, and globalData may be null, as in the missing-file case.
     */
    protected static SessionInfo createResult (AppConfig globalData, LoginStatus loginError,
                                               ApplicationConfig configStore) {
        String username = configStore.getUsername();
        String group = configStore.getGroup();
        String countryCode = configStore.getCountryCode();
        return new SessionInfo(globalData, null, loginError, username, group, countryCode);
    }
}
