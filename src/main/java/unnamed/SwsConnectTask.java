/*
 * Background task behind a connect/disconnect preference: each run toggles the server connection
 * and writes progress labels into the preference title. The constructor captures the shared
 * AppContext and the preferences stored for the current account's email. doInBackground runs
 * doConnect, whose publishProgress strings reach onProgress and become the title. After a run, the
 * title names the next action: Disconnect after a connect attempt that did not throw, and Connect
 * after a failure or a stop.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.Preference;

import com.veldefen.ui.BaseApplication;
import com.veldefen.utils.ui.task.AbstractAsyncTask;

import java.util.Set;
import java.util.concurrent.Executor;

public class SwsConnectTask extends AbstractAsyncTask {

	private final Preference preference;
	private final BaseApplication application;

	private SharedPreferences sharedPreferences;

	private AppContext settingsHolder;
	private UserAccount connectionSettings;

	public SwsConnectTask(final Preference preference,
			final BaseApplication application) {
		super();
		this.preference = preference;
		this.application = application;

		settingsHolder = AppContext.getInstance();
		connectionSettings = AppContext.getInstance().getDataSource();

		// The data source must be non-null here, because its email selects the preferences that
		// hold the communication flags and the interval read in doConnect.
		sharedPreferences = QuoteListSaver.getPreferencesFor(
				this.application.getApplicationContext(),
				connectionSettings.getEmailValue());

	}

	protected void showTitle(String info) {
		preference.setTitle(info);

	}

	protected String doConnect(RunState startArgs) throws Exception {
		final ServerFactory serverFactory = application.getConnectionChecker().getLoginState();

		// An idle login state is treated as not connected, so this branch connects and the else
		// branch stops the services.
		if (serverFactory.isIdle()) {
			publishProgress("Connecting");

			boolean isPollingEnabled = isPollingEnabled();
			boolean isStreamingEnabled = isStreamingEnabled();
			boolean isAutoEnabled = isAutoEnabled();
			int pollingInterval = getPollingInterval();

			final String host = getServerHost();
			final String port = getServerPort();
			final String accountName = getAccountName();
			final String password = getAccountPassword();
			final Executor executor = getExecutor();

			final Set<String> hiddenAssets = settingsHolder.getServerConfig().getFailovers();

			final int rememberUserDays = settingsHolder.getServerConfig().getQuota();

			// The navigator is marked active before the connection is opened.
			AppNavigator.setActive(true);

			// Perform a second check
			if (serverFactory.isIdle()) {
				// The state is checked again after the settings are gathered; if it is no longer
				// idle, open is skipped but Disconnect is still published.
				final AppSettings appSettings = settingsHolder.getSettings().getSettings(); 

				// A failed connect is printed, the title goes back to "Connect" and the error
				// is passed on to the caller.
				try {
					serverFactory.open(appSettings, executor,
							host, port, accountName, password,
							null, isPollingEnabled,
							isStreamingEnabled, isAutoEnabled,
							pollingInterval, rememberUserDays,
							null, hiddenAssets);
				} catch (final Exception exception) {
					exception.printStackTrace();
					publishProgress("Connect");
					throw exception;
				}
			}
			publishProgress("Disconnect");

		} else {
			publishProgress("Disconnecting");

			// We are currently connected
			this.application.getConnectionChecker().stopAllServices(startArgs,
					false);

			publishProgress("Connect");

		}

		// The task returns no result; its outcome shows only through the title and any thrown
		// exception.
		return null;
	}

	/**
	 * When the keys are absent, the defaults are polling on, streaming and auto off, and a polling
	 * interval of 1.
	 */
	private boolean isPollingEnabled() {
		return sharedPreferences.getBoolean(
				"COMMUNICATION_POLLING",
				true);
	}

	private boolean isStreamingEnabled() {
		return sharedPreferences.getBoolean(
				"COMMUNICATION_STREAMING",
				false);
	}

	private boolean isAutoEnabled() {
		return sharedPreferences.getBoolean(
				"COMMUNICATION_AUTO",
				false);
	}

	private int getPollingInterval() {
		return sharedPreferences.getInt(
				"COMMUNICATION_POLLING_INTERVAL",
				1);
	}

	private Executor getExecutor() {
		return settingsHolder.getExecutor();
	}

	protected final String getServerHost() {
		return settingsHolder.getServerConfig().getName();
	}

	private String getServerPort() {
		// The port value is taken from the server config's URL getter.
		return settingsHolder.getServerConfig().getServerUrl();
	}

	private String getAccountName() {
		return settingsHolder.getVersionName();
	}

	private String getAccountPassword() {
		// This always returns null, so open receives no password.
		return null;
	}

	@Override
	public String getTaskName() {
		return "Exception while disconneting the SWS services.";
	}

	@Override
	public void onProgress(Object progress) {
		// Every value doConnect publishes is a String, so the cast holds.
		showTitle((String) progress);
	}

	@Override
	public Object doInBackground(RunState startArgs) throws Exception {
		return doConnect(startArgs);
	}

}
