/*
 * Background task that re-initializes the application through AppInitializer and notifies the flag
 * dispatcher. When it finishes, it dismisses the progress dialog and then either restarts the
 * preferences activity or shows an error dialog. doInBackground and onFinished only route into the
 * typed restoreDefaults and onRestoreFinished.
 */
package unnamed;

import com.veldefen.ui.AppPreferences;
import com.veldefen.ui.BaseApplication;

/**
 * Task responsible for restoring the application to default settings.
 * 
 */
public class RestoreDefaultsTask extends BaseLoginTask {

	public RestoreDefaultsTask(AppPreferences activity) {
		super(activity);
	}

	protected final Void restoreDefaults(RunState runArguments) throws Exception {

		BaseApplication application = (BaseApplication) activity.getApplication();
		new AppInitializer(application).initialize(runArguments);

		FlagDispatcher networkMonitor = application.getFlagDispatcher();
		networkMonitor.notifyFlags(72);
		return null;
	}

	@Override
	public final String getTaskName() {
		return "Exception while restoring the default settings.";
	}

	@Override
	public Object doInBackground(RunState state) throws Exception {
		return restoreDefaults(state);
	}

	protected final void onRestoreFinished(Exception exception, Void result) {
		// The dialog is dismissed first so that it closes on both success and failure.
		this.progressDialog.dismiss();

		// A null exception means restoreDefaults returned without throwing.
		if (exception == null) {
			((AppPreferences) activity).restartActivity();
		} else {
			// Show a dialog to indicate a problem
			showErrorDialog(activity.getString(R.string.restore_defaults_error));
		}
	}

	@Override
	public void onFinished(Exception exception, Object result) {
		onRestoreFinished(exception, (Void) result);

	}
}
