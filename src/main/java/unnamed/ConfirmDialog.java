/*
 * Builds a confirmation dialog whose positive button logs the held account out. The constructor
 * captures the activity, app context and account, and showMessage uses them only when that button
 * is pressed.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;


public class ConfirmDialog {

	private final UserAccount account;
	private final AppContext appContext;
	private final Activity activity;

	public ConfirmDialog(Activity activity, AppContext appContext, UserAccount account) {
		this.activity = activity;
		this.appContext = appContext;
		this.account = account;
	}

	public void showMessage(String message, int posLabel, int negLabel) {
		CustomDialog dialog = new CustomDialog(activity);
		dialog.setTitle(R.string.confirmTitle);
		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(posLabel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismisses the dialog before starting LogoutTask on the app executor, so it does
				// not stay over the activity while the logout runs.
				dialog.dismiss();
				LogoutTask logoutTask = new LogoutTask(activity, appContext, account);
				logoutTask.execute(appContext.getExecutor());
			}
		});
		// A null listener means pressing the negative button runs no code of its own.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(negLabel), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
}
