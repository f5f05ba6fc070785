package unnamed;

import com.veldefen.ui.notifications.AlertsListView;

public class AlertsLoadTask extends ParallelAsyncTask {
	public AlertsListView alertsList = null;

	private int alertId;

	@Override
	protected Object doInBackground(Object[] params) {
		// The task is started with an empty Void array, so the cast holds.
		return syncAlertsInBackground((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		refreshAlertsView((Void) result);
	}

	public AlertsLoadTask(int alertId) {
		this.alertId = alertId;
	}

	/**
	 * Syncs the alerts of the current user in the background.
	 */
	protected Void syncAlertsInBackground(Void... params) {
		String username = AppContext.getInstance().getDataSource().getEmailValue();
		// No sync is run without a user email.
		if (username != null) {
			PushSync.syncAlerts(alertId, username);
		}
		return null;
	}

	/**
	 * Refreshes the alertsList and clears the reference to the running task.
	 */
	protected void refreshAlertsView(Void result) {
		if (alertsList != null && alertsList.adapter != null) {
			alertsList.adapter.refresh();
		}
		// The reference is cleared only if no newer task has replaced it.
		if (AppNavigator.loadTask == this) {
			AppNavigator.loadTask = null;
		}
	}
}
