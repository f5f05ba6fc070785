package unnamed;

import android.app.Activity;

import com.veldefen.ui.BaseApplication;

public class SaveQuoteListTask extends ActivityTask {

	private final UserAccount listSettings;
	private final WorkspaceGroup instruments;
	private final int taskId;

	@Override
	public Object doInBackground(RunState args) throws Exception {
		return saveList(args);
	}

	public SaveQuoteListTask(Activity activity, int taskId, UserAccount listSettings, WorkspaceGroup instruments) {
		super(activity);
		this.listSettings = listSettings;
		this.instruments = instruments;
		this.taskId = taskId;
	}

	/**
	 * Saves the group under the account's email. The finally block calls the network monitor with
	 * taskId even when saving throws; the exception still propagates.
	 */
	protected final WorkspaceGroup saveList(RunState args) throws Exception {
		final BaseApplication base = this.getBaseApplication();
		boolean trackingRequests = false;
		QuoteListSaver settings;
		try {
			settings = new QuoteListSaver(this.activity, listSettings.getEmailValue());

			settings.saveGroup(instruments, trackingRequests);
		} finally {
			base.getFlagDispatcher().notifyFlags(taskId);
		}

		return instruments;
	}

	@Override
	public final String getTaskName() {
		return "Exception while saving the local quote list instruments.";
	}
}
