package unnamed;

public class Workspace extends QuoteDataSource {

	private TabRef group;

	public Workspace(QuoteSettings mainWorkspace) {
		super(mainWorkspace);
	}

	public Workspace(QuoteSettings mainWorkspace, boolean lazyViewLists) {
		super(mainWorkspace, lazyViewLists);
	}

	/**
	 * Package-private so only TabRef binds a workspace to its group.
	 */
	void setGroup(TabRef group) {
		this.group = group;
	}

	/**
	 * Empty book, unlike resetChanges, which copies the base quotes.
	 */
	void resetWorkspace() {
		this.changes = new QuoteBook();
	}

	void setChanges(QuoteBook changes) {
		this.changes = changes;
	}

	public TabRef getWorkspaceGroup() {
		return this.group;
	}
}
