/*
 * Saves the workspaces through QuoteListSaver as a background task, then finds the tab matching
 * the group's name and renames it to the group's symbol. If that tab exists, it also restarts the
 * tab load and sends flag value 8 to FlagDispatcher.
 */
package unnamed;

import android.content.Context;

import com.veldefen.ui.views.editableTabs.EditableTabActivity;
import com.veldefen.ui.views.editableTabs.TabItem;
import com.veldefen.utils.ui.task.AbstractAsyncTask;

/**
 * User renamed a quote list.
 * 
 */
public class RenameQuoteListTask extends AbstractAsyncTask {

	/*** REFERENCES *****/

	private final AppContext session;
	private final Context context;
	private final WorkspaceGroup tabRef;

	/*** OPERATIONS *****/

	public RenameQuoteListTask(AppContext session, Context context, WorkspaceGroup tabRef) {
		this.tabRef = tabRef;
		this.session = session;
		this.context = context;
	}

	@Override
	public String getTaskName() {
		return "Exception while renaming the local quote list.";
	}

	@Override
	public Object doInBackground(RunState runState) throws Exception {
		return renameLocalQuoteList(runState);
	}

	protected Void renameLocalQuoteList(RunState runState) throws Exception {
		FeedManager feedManager = session.getSession();
		QuoteListSaver sto = new QuoteListSaver(context, session.getDataSource().getEmailValue());
		// A named local that only labels the false argument passed to saveWorkspacesWithRefs.
		boolean ignorePerms = false;
		sto.saveWorkspacesWithRefs(feedManager, ignorePerms, session.getSettings().getFieldCodes());

		// The save above runs whether or not a tab is found. With no matching tab, no rename,
		// reload or notification happens.
		TabItem tab = AppNavigator.findAnyTabItem(tabRef.getName());
		if (tab != null) {
			tab.setName(tabRef.getSymbol()); // Quote List Title.
			EditableTabActivity.startTabLoadTask();
			FlagDispatcher.getInstance().notifyFlags(8);
		}

		// The task yields no value, so the result is always null.
		return null;
	}

}
