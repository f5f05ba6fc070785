package unnamed;

import android.app.Activity;

/**
 * An activity task whose result is passed to onPostExecute.
 */
public abstract class ProgressAsyncTask extends ActivityTask {

	protected ProgressAsyncTask(Activity activity) {
		super(activity);
	}

	@Override
	protected void onResult(Exception error, Object result) {
		onPostExecute(error, result);
	}

	protected void onPostExecute(Exception error, Object result) {
	}
}
