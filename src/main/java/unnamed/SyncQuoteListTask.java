/*
 * Saves the workspace's group for the connected account in the background and reports completion.
 * saveAndSync writes unless the intent carries both a trading provider username and an id, and it
 * notifies changeFlags afterward in every case. handleResult then shows an error toast on failure
 * and runs onComplete either way.
 */
package unnamed;

import android.app.Activity;

import com.veldefen.ui.BaseApplication;

public class SyncQuoteListTask extends ActivityTask {

	private final int changeFlags;
	private final Workspace workspace;
	private final Runnable onComplete;
	private final boolean syncRemote;

	@Override
	public Object doInBackground(RunState args) throws Exception {
		return saveAndSync(args);
	}

	public SyncQuoteListTask(Activity activity, int changeFlags, Workspace workspace, Runnable onComplete, boolean syncRemote) {
		super(activity);
		this.changeFlags = changeFlags;
		this.workspace = workspace;
		this.onComplete = onComplete;
		this.syncRemote = syncRemote;
	}

	@Override
	public void onResult(Exception exception, Object result) {
		// The cast holds because saveAndSync only ever returns null.
		final Void typedResult = (Void) result;
		handleResult(exception, typedResult);
	}

	/**
	 * super.onResult runs first, and onComplete runs whether or not an exception occurred.
	 */
	protected final void handleResult(Exception exception, Void result) {
		super.onResult(exception, result);
		if (exception != null) {
			showErrorToast();
		}
		if (onComplete != null) {
			onComplete.run();
		}
	}

	protected final Void saveAndSync(final RunState args) throws Exception {
		final BaseApplication base = this.getBaseApplication();
		try {
			final ServiceManager conn = base.getConnectionChecker();
			String providerId = this.activity.getIntent().getStringExtra("tradingProviderId");

			// skipped when both a trading provider username and id are passed in the intent
			if ((this.activity.getIntent().getStringExtra("tradingProviderUsername") == null)
					|| (providerId == null)) {
				final UserAccount account;
				account = conn.getConnectionSettings();
				QuoteListSaver accountSettings = new QuoteListSaver(this.activity, account.getEmailValue());
				CodeMap codeMap = base.getFieldCodes();
				WorkspaceGroup group = this.workspace.getWorkspaceGroup();
				// Workspaces with their refs are written from the account settings only when
				// syncRemote is false, so false is the value passed.
				if (!syncRemote) {
					accountSettings
							.saveWorkspacesWithRefs(conn.getAccountSettings(), syncRemote, codeMap);
				}
				accountSettings.saveGroup(group, false);
			}
		} finally {
			// Flags are notified even when the save is skipped or throws, and any exception still
			// propagates.
			base.getFlagDispatcher().notifyFlags(changeFlags);
		}
		return null;
	}

	@Override
	public final String getTaskName() {
		return "Exception while saving the local quote list instruments.";
	}
}
