/*
 * Waits up to 4 seconds, or until notifyDownloadFinished is called, for the download task. If the
 * download has parsed its config by then, this task returns null and leaves the result to it.
 * Otherwise it parses the locally stored configuration and tries to cancel the download. If the
 * cancel succeeds, it runs the settings fetch with isNewestVersion set to true. If there is no
 * local file, the result carries a missing-configuration status.
 */
package unnamed;

import android.content.Context;

import com.veldefen.ui.LoginStatus;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ConfigLocalTask extends ConfigLoadTask {

    private static final Logger LOGGER = Logger.getLogger(ConfigLocalTask.class.getName());
    private final ConfigDownloadTask downloadTask;
    private ApplicationConfig localConfig;

    public ConfigLocalTask (Context context, AppContext app, int requestCode, ConfigDownloadTask downloadTask) {
        super(context, app, requestCode);
        this.downloadTask = downloadTask;
    }

    @Override
    public Object doInBackground (RunState rs) throws Exception {
        return loadLocalConfig(rs);
    }

    /**
     * Wakes the wait in loadLocalConfig early. Because the wait is not repeated, a notify sent
     * before the wait begins is not remembered, and the full 4000 ms then elapses.
     */
    public final void notifyDownloadFinished () {
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public final String getTaskName () {
        return "Exception while loading and parsing the application configuration file.";
    }

    protected final SessionInfo loadLocalConfig (RunState rs) throws Exception {
        synchronized (this) {
            // wait releases the lock while it blocks. If the thread is interrupted, the
            // InterruptedException propagates out of the task.
            wait(4000);
        }

        if (rs.isRunning()) {
            // The download already has its store, so this task returns null.
            if (downloadTask.isConfigReady()) {
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.log(Level.FINEST, "the downloading task has parsed the application configuration file.");
                }
            } else {
                localConfig = new ApplicationConfig(context);
                InputStream in = localConfig.openConfigStream();
                if (in == null) {
                    if (LOGGER.isLoggable(Level.FINEST)) {
                        LOGGER.log(Level.FINEST, "the loading task has no local application configuration file to parsed.");
                    }
                    // No local file exists: the result has null config data and the
                    // MISSING_CONFIGURATION_FILE status.
                    return createResult(null, LoginStatus.MISSING_CONFIGURATION_FILE, localConfig);
                } else {
                    AppConfig rawData;
                    try {
                        ConfigParser parser = new ConfigParser(rs);
                        rawData = parser.parseConfig(in);
                    } finally {
                        // The stream is closed even when parsing throws.
                        in.close();
                    }

                    if (rs.isRunning()) {
                        if (LOGGER.isLoggable(Level.FINEST)) {
                            LOGGER.log(Level.FINEST, "the loading task has parsed the local application configuration.");
                        }
                        // If this returns false, the download created its store while the local
                        // file was being parsed, and this task returns null.
                        if (downloadTask.tryStartDownload()) {
                            boolean firstInitialization = hasLocationChanged(rawData);
                            if (firstInitialization) {
                                app.setConfig(rawData);
                                app.getSettings();
                                return fetchConfiguration(rs, rawData, localConfig, true, firstInitialization);
                            } else {
                                return fetchConfiguration(rs, rawData, localConfig, true, firstInitialization);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
}
