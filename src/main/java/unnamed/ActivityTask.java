package unnamed;

import android.app.Activity;
import android.widget.Toast;

import com.veldefen.ui.BaseApplication;
import com.veldefen.utils.ui.task.AbstractAsyncTask;

/**
 * A background task started by an activity. Its result is passed to onResult on the handler's
 * thread.
 */
public abstract class ActivityTask extends AbstractAsyncTask<Void, Object> {

	protected final Activity activity;

	protected ActivityTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onFinished(Exception error, Object result) {
		onResult(error, result);
	}

	protected void onResult(Exception error, Object result) {
	}

	protected BaseApplication getBaseApplication() {
		return (BaseApplication) activity.getApplication();
	}

	/**
	 * Shows the task name, which tells what failed, as a toast.
	 */
	protected final void showErrorToast() {
		Toast.makeText(activity, getTaskName(), Toast.LENGTH_LONG).show();
	}
}
