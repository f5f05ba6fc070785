package unnamed;

import android.app.Activity;

/**
 * Logs the account out in the background: the services stop (the server is told of the logout)
 * and the session state is reset. Then the login screen opens for the same user name.
 */
public class LogoutTask extends BaseLoginTask {

	private final String userName;

	public LogoutTask(Activity activity, AppContext appContext, UserAccount session) {
		super(activity);
		// Read now, because the reset below clears the account.
		this.userName = session.getEmailValue();
	}

	@Override
	public String getTaskName() {
		return "Exception while logging out.";
	}

	@Override
	protected Object doInBackground(RunState state) throws Exception {
		getBaseApplication().getConnectionChecker().stopAllServices(state, true);
		AppInitializer.resetState(0);
		return null;
	}

	@Override
	protected void onPostExecute(Exception error, Object result) {
		handleLogoutResult(error, (Void) result);
	}

	protected void handleLogoutResult(Exception error, Void result) {
		dismissProgress();
		startLoginScreen();
	}

	protected final Activity getActivity() {
		return activity;
	}

	protected final void dismissProgress() {
		progressDialog.dismiss();
	}

	protected final void startLoginScreen() {
		ConfigLoader.launchMainActivity(activity, userName);
	}
}
