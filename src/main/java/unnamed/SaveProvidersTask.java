package unnamed;

import android.app.Activity;

import com.veldefen.ui.BaseApplication;

/**
 * Saves the news providers of the account and reloads the session.
 */
public class SaveProvidersTask extends ProgressAsyncTask {
	/**
	 * The change flags reported once saving ends.
	 */
	private final int changeFlags;
	/**
	 * May be null.
	 */
	private final Runnable callback;

	/**
	 * @param activity
	 *            The activity that encapsulates the task.
	 * @param changeFlags
	 *            The change flags to report after saving
	 * @param callback
	 *            Run after saving finished; may be <c>null</c>
	 */
	public SaveProvidersTask(Activity activity, int changeFlags, Runnable callback) {
		super(activity);
		this.changeFlags = changeFlags;
		this.callback = callback;
	}

	@Override
	public Object doInBackground(RunState state) throws Exception {
		return saveProviders(state);
	}

	@Override
	public void onFinished(Exception exception, Object result) {
		// The result is always null, see saveProviders.
		onSaveFinished(exception, (Void)result);
	}

	@Override
	public String getTaskName() {
		return "Exception while saving the news providers.";
	}

	/**
	 * Overrides must call this implementation, which also finishes the base task.
	 */
	protected void onSaveFinished(Exception exception, Void result) {
		// Finishes the base task first, then reports an error. The callback runs on success and on
		// failure.
		super.onFinished(exception, result);
		if (exception != null)
			showErrorToast();

		if (this.callback != null)
			this.callback.run();
	}

	/**
	 * Stores the workspaces of the account and reloads the session.
	 * 
	 * @return Always <c>null</c>.
	 * 
	 * @throws Exception
	 */
	protected Void saveProviders(RunState state) throws Exception {
		BaseApplication context = getBaseApplication();

		try {
			ServiceManager scf = context.getConnectionChecker();
			UserAccount lgs = scf.getConnectionSettings();

			QuoteListSaver userStorage = new QuoteListSaver(activity, lgs.getEmailValue());
			QuoteContext quoteContext = context.getFieldCodes();
			FeedManager settings = scf.getAccountSettings();


			userStorage.saveWorkspacesWithRefs(settings, false, quoteContext);
			userStorage.setUserChangedNews(true);
			
			AppContext.getInstance().reloadSession(settings.getSettings(), true, true, scf.getPendingItems(context.getTitle()));

		} finally {
			// The lock is released even when saving or reloading throws.
			context.getFlagDispatcher().notifyFlags(this.changeFlags);
		}
		return null;
	}
}
