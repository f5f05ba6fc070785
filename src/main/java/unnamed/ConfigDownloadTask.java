/*
 * Downloads the application configuration from the URL in the settings, parses it, and then runs
 * the shared fetchConfiguration step. Once parsing is done it creates configStore, which is the
 * signal that ConfigLocalTask checks through isConfigReady and tryStartDownload to decide which
 * task supplies the result. When the stored versions differ from the downloaded ones, the new
 * config is saved and applied first. If the RunState stops running, the result is null.
 */
package unnamed;

import android.content.Context;

import com.veldefen.ui.BaseApplication;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ConfigDownloadTask extends ConfigLoadTask {

    private static final Logger LOGGER = Logger.getLogger(ConfigDownloadTask.class.getName());
    /**
     * Stays null until the download has parsed its file. It is read and written only under this
     * object's lock.
     */
    private ApplicationConfig configStore;

    public ConfigDownloadTask (Context context, AppContext app, int requestCode,
                               AppEnvironment descriptor) {
        super(context, app, requestCode);
    }

    @Override
    public Object doInBackground (RunState rs) throws Exception {
        return loadFromServer(rs);
    }

    @Override
    public final String getTaskName () {
        return "Exception while downloading and parsing the application configuration file.";
    }

    protected final SessionInfo loadFromServer (RunState rs) throws Exception {
        String lang = app.getSettings().getConfigUrl();
        ConfigParser parser = new ConfigParser(rs);
        AppConfig rawData = parser.fetchConfig(lang);
        if (rs.isRunning()) {
            // Synchronize the giving control when both tasks are started at the same time
            createConfigStore();

            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.log(Level.FINEST, "finish parsing application configuration file.");
            }

            if (rs.isRunning()) {
                boolean firstInitialization = hasLocationChanged(rawData);
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.log(Level.FINEST, "start logging after parsing application configuration file: " +
                            "missingInternetConnection=false isFirstInitialization=" + firstInitialization);
                }

                if (firstInitialization) {
                    configStore.saveConfig(rawData);
                    app.setConfig(rawData);
                    // When the new config uses groups, the collected statistics are cleared before
                    // the settings fetch.
                    if (rawData.getGroupSettings().isUseGroup()) {
                        BaseApplication.statistics.clear();
                    }
                    return fetchConfiguration(rs, rawData, configStore, false, firstInitialization);
                } else {
                    return fetchConfiguration(rs, rawData, configStore, false, firstInitialization);
                }
            }
        }
        return null;
    }

    public synchronized boolean isConfigReady () {
        return configStore != null;
    }

    /**
     * Called by the local task. If this download has not produced a store yet, the download is
     * cancelled and true is returned, so the local config wins. Otherwise it returns false.
     */
    public synchronized boolean tryStartDownload () {
        if (configStore == null) {
            cancel();
            return true;
        }
        return false;
    }

    private synchronized void createConfigStore () {
        configStore = new ApplicationConfig(context);
    }
}
