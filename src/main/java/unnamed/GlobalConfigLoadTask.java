/*
 * Runs the application's configuration load as a background task and reports the outcome to a
 * subclass. doInBackground first has the application load its own configuration. Then, only when
 * no GroupSettings was supplied, it reads an AppConfig from the application's config URL into the
 * config field. onFinished hands any exception, together with that field, to onConfigLoaded.
 */
package unnamed;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.utils.ui.task.AbstractAsyncTask;

public abstract class GlobalConfigLoadTask extends AbstractAsyncTask {
    private final AbstractCommonApplication application;
    private final GroupSettings connectionInfo;
    /**
     * Written on the background thread by loadConfig and read afterwards by handleError. It stays
     * null when connectionInfo is non-null or when the load throws before the assignment.
     */
    private AppConfig config;

    @Override
    public Object doInBackground(RunState runState) throws Exception {
        return loadConfig(runState);
    }

    @Override
    public void onFinished(Exception exception, Object result) {
        handleError(exception, (Void) result);
    }

    public GlobalConfigLoadTask(AbstractCommonApplication application, GroupSettings connectionInfo) {
        this.application = application;
        this.connectionInfo = connectionInfo;
    }

    @Override
    public final String getTaskName() {
        return "Exception while loading the application configuration file.";
    }

    protected final void handleError(Exception exception, Void result) {
        onConfigLoaded(exception, config);
    }

    protected final Void loadConfig(RunState runState) throws Exception {
        application.loadConfig(runState);
        ApplicationConfig binder = new ApplicationConfig(application.getBaseContext());
        if (connectionInfo == null) {
            String lang = application.getConfigUrl();
            config = binder.loadConfig(runState, lang);
        }
        return null;
    }

    protected abstract void onConfigLoaded(Exception exception, AppConfig config);
}
