/*
 * Extends WorkspaceBase with a link to its WorkspaceGroup, read by FileStorage when writing
 * workspace XML, and package-level setters that replace the inherited changes book.
 */
package unnamed;

public class Workspace extends WorkspaceBase {

	private WorkspaceGroup group;

	public Workspace(QuoteGroup mainWorkspace) {
		super(mainWorkspace);
	}

	public Workspace(QuoteGroup mainWorkspace, boolean lazyViewLists) {
		super(mainWorkspace, lazyViewLists);
	}

	/**
	 * Package-private so only WorkspaceGroup binds a workspace to its group.
	 */
	void setGroup(WorkspaceGroup group) {
		this.group = group;
	}

	void resetWorkspace() {
		this.changes = new QuoteBook();
	}

	void setChanges(QuoteBook changes) {
		this.changes = changes;
	}

	public WorkspaceGroup getWorkspaceGroup() {
		return this.group;
	}
}
