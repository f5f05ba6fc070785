package unnamed;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the thread-pool executor, beside other tasks rather than after them.
 */
public abstract class ParallelAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	public final AsyncTask<Params, Progress, Result> executeParallel(Params... params) {
		return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}
}
