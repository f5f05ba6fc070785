/*
 * Gathers connection options from shared preferences and group settings and hands them to the
 * ServerFactory singleton, either synchronously or as a PollingTask run on the supplied executor.
 * Both request methods read the same values at call time, so a preference change affects only
 * later calls.
 */
package unnamed;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Executor;

public class CommunicationRequester {
	private final SharedPreferences preferences;
	private final Executor           executor;
	private final GroupSettings      userSettings;
    private final String             sessionKey;
    
	public CommunicationRequester(SharedPreferences requestParams,
                                  Executor executor,
                                  GroupSettings userSettings,
                                  String sessionKey) {
		this.preferences  = requestParams;
		this.executor     = executor;
		this.userSettings = userSettings;
        this.sessionKey   = sessionKey;
	}

	/**
	 * Opens the connection on the calling thread and returns ServerFactory's boolean result;
	 * IOException and InterruptedException from open reach the caller.
	 */
	public final boolean requestSync(final FeedListener mgr,
    		                         final AppSettings settings) throws IOException, InterruptedException {
		final boolean isCommunicationPolling = isPollingEnabled();
		final boolean isCommunicationStreaming = isStreamingEnabled();
		final boolean isCommunicationAuto = isAutoEnabled();
		final int pollingInterval = getPollingInterval();
		final String token = getToken();
		final String userId = getUserId();
		final String optionalKey = getOptionalKey();
        final Set<String>failovers = userSettings.getFailovers();
        final int quota = userSettings.getQuota();
		return ServerFactory.getInstance().open(
                settings,
                executor,
				token,
				userId,
				sessionKey,
				optionalKey,
				null,
				isCommunicationPolling,
				isCommunicationStreaming,
				isCommunicationAuto,
				pollingInterval,
				quota,
				mgr,
                failovers);
	}
    
	
	/**
	 * Builds a PollingTask whose loader is the ServerFactory singleton, submits it to the executor
	 * and returns it at once, so the caller holds the task while it runs.
	 */
	public final Task requestAsync(final FeedListener mgr,
                                   final AppSettings settings) {
		final boolean isCommunicationPolling = isPollingEnabled();
		final boolean isCommunicationStreaming = isStreamingEnabled();
		final boolean isCommunicationAuto = isAutoEnabled();
		final int pollingInterval = getPollingInterval();
		final String token = getToken();
		final String userId = getUserId();
		final String optionalKey = getOptionalKey();
        final Set<String> failovers = userSettings.getFailovers();
        final int quota = userSettings.getQuota();
        final PollingTask task = new PollingTask(executor,
               token,
               userId,
               sessionKey,
               optionalKey,
               null,
               isCommunicationPolling,
               isCommunicationStreaming,
               isCommunicationAuto,
               pollingInterval,
               quota,
               mgr,
               settings,
               failovers) {
            @Override
            protected FeedLoader<?> getLoader() {
                return ServerFactory.getInstance();
            }
        };
		executor.execute(task);
        return task;
    }
    
	private boolean isAutoEnabled() {
        return preferences.getBoolean("COMMUNICATION_AUTO", false);
	}
	
	private boolean isStreamingEnabled() {
        return preferences.getBoolean("COMMUNICATION_STREAMING", false);
	}
	
	/**
	 * Defaults when unset: auto off, streaming off, polling on, and a polling interval of 1.
	 */
	private boolean isPollingEnabled() {
        return preferences.getBoolean("COMMUNICATION_POLLING", true);
	}
	
	private int getPollingInterval() {
        return preferences.getInt("COMMUNICATION_POLLING_INTERVAL", 1);
	}

	/**
	 * The token sent to the server is the group settings' name.
	 */
	protected final String getToken() {
		return userSettings.getName();
	}
	
	/**
	 * The user id argument is filled from the group settings' server URL.
	 */
	private String getUserId() {
		return userSettings.getServerUrl();
	}
	
	/**
	 * Always null, so both requests pass no optional key.
	 */
	private String getOptionalKey() {
		return null;
	}
}
