package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.veldefen.ui.views.editableTabs.EditableTabActivity;

/**
 * A task of the login and preference screens. A progress dialog is shown while it runs; the
 * subclass dismisses it when the result arrives.
 */
public abstract class BaseLoginTask extends ProgressAsyncTask {

	protected MessageProgressDialog progressDialog;

	protected BaseLoginTask(Activity activity) {
		super(activity);
	}

	@Override
	protected void onPrepare() {
		progressDialog = new MessageProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.please_wait));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public String getTaskName() {
		return "Exception while logging in.";
	}

	public void showErrorDialog(String message) {
		getBaseApplication().showErrorDialog(activity, message);
	}

	/**
	 * Opens the main screen in place of the calling one.
	 */
	protected final void openEditableTabs() {
		Intent intent = new Intent(activity, EditableTabActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}
}
