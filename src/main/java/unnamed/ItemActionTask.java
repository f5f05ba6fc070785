/*
 * Background task that runs one subclass action on a workspace item. doInBackground calls runTask,
 * which runs performAction and then broadcasts changeFlags even if the action throws. When the
 * task finishes, onResult shows an error toast if something was thrown and always runs onComplete.
 */
package unnamed;

import android.app.Activity;

abstract public class ItemActionTask<ItemType extends WorkspaceBase> extends ProgressAsyncTask {

	private final ItemType item;

	private final int changeFlags;

	private final Runnable onComplete;

	private final String argument;
	
	@Override
	public Object doInBackground(RunState args) throws Exception {
		return runTask(args);
	}
	
	@Override
	public void onPostExecute(Exception thrown, Object result) {
		onResult(thrown, (Void) result);
	}

	protected ItemActionTask(Activity activity, ItemType item, int changeFlags, Runnable onComplete, String argument) {
		super(activity);
		this.item = item;
		this.changeFlags = changeFlags;
		this.onComplete = onComplete;
		this.argument = argument;
	}

	/**
	 * onComplete runs whether the action failed or not, so it must not be null.
	 */
	protected final void onResult(Exception thrown, Void result) {
		super.onPostExecute(thrown, result);
		if (thrown != null) {
			showErrorToast();
		}
		onComplete.run();
	}

	/**
	 * The finally block makes listeners see the change flags even when performAction throws; the
	 * exception still propagates to onPostExecute.
	 */
	protected final Void runTask(RunState args) throws Exception {
		try {
			performAction(item, activity, argument);
		} finally {
			getBaseApplication().getFlagDispatcher().notifyFlags(changeFlags);
		}
		return null;
	}

	abstract protected void performAction(ItemType item, Activity activity, String argument);

}
