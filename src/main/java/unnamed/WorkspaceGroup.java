package unnamed;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * A group of workspaces which share one basic workspace.
 */
public class WorkspaceGroup implements WorkspaceMetrics {

	/**
	 * All the workspaces referred to by this group.
	 * The first item in the list is the main workspace.
	 */
	private final List<Workspace> workspaces;

	/**
	 * The main workspace is bound and added first, so index 0 is always the main workspace and the
	 * list is never empty.
	 */
	public WorkspaceGroup(Workspace mainWorkspace) {
		this.workspaces = new ArrayList<Workspace>();

		//Initialise workspace group field and add first workspace to new group.
		mainWorkspace.setGroup(this);
		this.workspaces.add(mainWorkspace);
	}

	/**
	 * Timestamp and version live on the main workspace's basic settings, which every workspace in
	 * the group shares.
	 */
	@Override
	public long getTimestamp() {
		return getFirst().getBasicWorkspace().getExpiryTime();
	}

	@Override
	public int getVersion() {
		return getFirst().getBasicWorkspace().getVersion();
	}

	@Override
	public void setVersion(int version) {
		getFirst().getBasicWorkspace().setVersion(version);
	}

	@Override
	public void setTimestamp(long timestamp) {
		getFirst().getBasicWorkspace().setExpiryTime(timestamp);
	}

	public Workspace getFirst() {
		return workspaces.get(0);
	}

	public final String getName() {
		return getFirst().getWorkspaceName();
	}

	public final String getSymbol() {
		return getFirst().getWorkspaceId();
	}

	public int size() {
		return this.workspaces.size();
	}

	/**
	 * The new workspace shares the main workspace's basic settings and starts with null changes.
	 */
	public Workspace addWorkspace() {
		QuoteGroup currentHidden = getFirst().getBasicWorkspace();
		Workspace newWorkspaceBinding = new Workspace(currentHidden);
		newWorkspaceBinding.setGroup(this);
		workspaces.add(newWorkspaceBinding);
		return newWorkspaceBinding;
	}

	public Workspace get(int index) {
		return this.workspaces.get(index);
	}

	/**
	 * Only the main workspace's changes are checked.
	 */
	public boolean hasChanges() {
		return (getFirst().getChanges() != null);
	}

	/**
	 * Parsing runs on the caller's thread; with a handler, the result is applied on the handler's
	 * thread. The stream is closed even when parsing fails.
	 */
	public void load(RunState args, FileStorage fileStore, QuoteSource quote, boolean demo, CodeMap quoteContext, Handler runnable) throws SAXException, IOException {
		//Open the workspace file to read the settings data.
		InputStream in = fileStore.openWorkspaceStream(getName(), demo);
		if (in == null) {
			//No data for the workspace.
			loadFallback(runnable);
		} else {
			try {
				parseAndLoad(args, in, quote, quoteContext, runnable);
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Gives every workspace of this group a new, empty set of changes.
	 */
	public void refreshAll() {
		for (int i = 0; i < this.workspaces.size(); i++) {
			Workspace w = this.workspaces.get(i);
			w.resetWorkspace();
		}
	}

	/**
	 * With no stored data, every workspace in the group gets an empty set of changes.
	 */
	private void loadFallback(Handler runnable) {
		//Reset directly, or on the handler's thread when one is given.
		if (runnable == null) {
			refreshAll();
		} else {
			runnable.post(new Runnable() {
				@Override
				public void run() {
					refreshAll();
				}
			});
		}
	}

	private void parseAndLoad(RunState args, InputStream in, QuoteSource quote, CodeMap quoteContext, Handler runnable) throws SAXException, IOException {
		WorkspaceQuotesParser parser = new WorkspaceQuotesParser(this, quote, quoteContext);
		List<QuoteBook> changes = parser.parse(in);

		//Load the changes on their view items.
		if (runnable == null) {
			applyLoaded(changes);
		} else {
			runnable.post(new ArgRunnables.OneArgRunnable<List<QuoteBook>>(changes) {
				@Override
				protected void execute(List<QuoteBook> changes) {
					applyLoaded(changes);
				}
			});
		}
	}

	/**
	 * The first book goes to the main workspace and each further one to a newly added workspace,
	 * so the list must hold at least one book and repeated loads add workspaces.
	 */
	private void applyLoaded(List<QuoteBook> changes) {
		QuoteBook first = changes.get(0);
		getFirst().setChanges(first);
		for (int i = 1; i < changes.size(); i++) {
			Workspace w = addWorkspace();
			w.setChanges(changes.get(i));
		}
	}
}
