/*
 * Saves a WorkspaceGroup locally through a QuoteListSaver opened for the account's email, then
 * returns that same group as the task result.
 */
package unnamed;

import android.app.Activity;

import com.veldefen.ui.BaseApplication;

public class SaveQuoteListTask extends ActivityTask {

	private final UserAccount listSettings;
	private final WorkspaceGroup instruments;
	private final int changeFlags;

	@Override
	public Object doInBackground(RunState args) throws Exception {
		// Runs the save and returns the group passed to the constructor.
		return saveList(args);
	}

	public SaveQuoteListTask(Activity activity, int changeFlags, UserAccount listSettings, WorkspaceGroup instruments) {
		super(activity);
		this.listSettings = listSettings;
		this.instruments = instruments;
		this.changeFlags = changeFlags;
	}

	/**
	 * Saves the group under the account's email. The finally block reports
	 * changeFlags to the flag dispatcher even when saving throws; the exception still propagates.
	 */
	protected final WorkspaceGroup saveList(RunState args) throws Exception {
		final BaseApplication base = this.getBaseApplication();
		// The flag passed to saveGroup is always false here.
		boolean trackingRequests = false;
		QuoteListSaver settings;
		try {
			settings = new QuoteListSaver(this.activity, listSettings.getEmailValue());

			settings.saveGroup(instruments, trackingRequests);
		} finally {
			base.getFlagDispatcher().notifyFlags(changeFlags);
		}

		return instruments;
	}

	@Override
	public final String getTaskName() {
		return "Exception while saving the local quote list instruments.";
	}
}
