package unnamed;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An abstract base class responsible for managing the data source and current modifications for a QuoteBook.
 */
public abstract class WorkspaceBase {

	/**
	 * The master or base workspace, which has the original data.
	 */
	protected final QuoteGroup workspace;
	
	/**
	 * The modified data currently showing on this workspace.
	 */
	protected QuoteBook changes;

	//The current position, -1 until one is set.
	private int position;

	/**
	 * Create a new workspace instance with no modifications.
	 * The backing data is taken from the workspace passed as an argument.
	 * @param basicWorkspace containing the basic data for the workspace.
	 * @throws NullPointerException if basicWorkspace is null.
	 */
	public WorkspaceBase(QuoteGroup basicWorkspace) {
		// Defaults to a non-lazy workspace, so changes stays null until something creates a book.
		this(basicWorkspace, false);
	}

	/**
	 * Create a new workspace instance, which may start with an empty set of changes.
	 * The backing data is taken from the workspace passed as an argument.
	 * @param basicWorkspace containing the basic data for the workspace.
	 * @param lazyViewLists true to start with an empty set of changes.
	 * @throws NullPointerException if basicWorkspace is null.
	 */
	public WorkspaceBase(QuoteGroup basicWorkspace, boolean lazyViewLists) {
		// Checked before any field is set, so a null workspace fails here rather than on the first
		// delegated call.
		if (basicWorkspace == null)
			throw new NullPointerException("The basic workspace cannot be null.");
		this.workspace = basicWorkspace;

		// Starts at -1 so callers can tell that no position has been chosen yet.
		this.position = -1;

		// Without the flag, changes stays null and getChanges returns null until resetChanges,
		// addChanges or addChange creates a book.
		if (lazyViewLists)
			this.changes = new QuoteBook();
	}

	public final String getWorkspaceName() {
		return this.workspace.getId();
	}

	public final String getWorkspaceId() {
		return this.workspace.getDisplayName();
	}

	public final QuoteBook getChanges() {
		return this.changes;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public QuoteGroup getBasicWorkspace() {
		return workspace;
	}

	public ItemList<ItemDescriptor> getItems() {
		return workspace.getQuotesTable();
	}

	public ItemDescriptor getItem(int position) {
		return workspace.getQuoteAt(position);
	}

	public int getItemCount() {
		return getItems().size();
	}

	public Integer findValue(short fid) {
		return workspace.getQuoteIndex(fid);
	}

	public boolean hasValue(short fid) {
		return workspace.hasQuote(fid);
	}

	/**
	 * Passes the given field codes on to the basic workspace.
	 * @param selection a collection of FIDs
	 * @param lookup the lookup to use for getting the FID names
	 * @param quoteContext the quote context to use
	 */
	public void addItems(Collection<Short> selection, ItemLookup lookup, CodeMap quoteContext) {
		workspace.refreshQuotes(selection, lookup, quoteContext);
	}

	public void addItemsByType(Collection<Short> items, ViewSettings view, CodeMap context) {
		workspace.inflateQuotes(items, view, context);
	}

	public void clearWorkspace() {
		workspace.clearTable();
	}

	/**
	 * Builds a fresh book from the workspace's current visible and hidden quotes and replaces any
	 * earlier changes instead of merging with them.
	 */
	public void resetChanges() {
		QuoteBook newView = new QuoteBook();
		newView.insertAllVisible(0, workspace.getVisibleQuotes());
		newView.insertAllHidden(0, workspace.getHiddenQuotes());
		this.changes = newView;
	}

	public void applyChanges() {
		workspace.loadFromBook(changes);
	}

	public void clearChanges() {
		this.changes = null;
	}

	/**
	 * Creates the book on first use, so this also works after clearChanges or the non-lazy
	 * constructor.
	 */
	public void addChanges(Iterable<QuoteSymbol> quotes, Iterable<QuoteSymbol> hiddenQuotes) {
		if (changes == null)
			changes = new QuoteBook();
		changes.setAll(quotes, hiddenQuotes);
	}

	public void addNamedChanges(String name, Iterable<QuoteSymbol> quotes, Iterable<QuoteSymbol> hiddenQuotes) {
		// addChanges always leaves changes set, so setCurrency is never called on a null book.
		addChanges(quotes, hiddenQuotes);
		changes.setCurrency(name);
	}

	public void addChange(QuoteSymbol quote) {
		if (changes == null)
			changes = new QuoteBook();
		changes.addVisible(quote);
	}

	public static QuoteGroup createWorkspace(String name, boolean lazySelection, String alias, String sourceUrl, ItemLookup lookup, CodeMap quoteContext) {
		return createWorkspaceWith(name, lazySelection, alias, sourceUrl, lookup, quoteContext, defaultCodes());
	}

	/**
	 * The default codes replace whatever quotes the new settings start with, after alias and
	 * source URL are set.
	 */
	public static QuoteGroup createWorkspaceWith(String name, boolean lazyScrolledList, String alias, String sourceUrl, ItemLookup lookup, CodeMap quoteContext, Collection<Short> defaultCodes) {
		QuoteGroup newWorkspaceData = new QuoteGroup(name, lazyScrolledList, false);

		newWorkspaceData.setAlias(alias);
		newWorkspaceData.setSourceUrl(sourceUrl);

		//Set the defaults on the new workspace.
		newWorkspaceData.refreshQuotes(defaultCodes, lookup, quoteContext);

		return newWorkspaceData;
	}

	/**
	 * Returns a new mutable list on each call, so a caller can change it without affecting later
	 * defaults.
	 */
	public static Collection<Short> defaultCodes() {
		Collection<Short> list = new ArrayList<Short>(5);
		list.add((short)16002);
		list.add((short)16034); 
		list.add((short)16011);  
		list.add((short)16004);  
		list.add((short)16005);  
		list.add((short)16933);
		return list;
	}
}
