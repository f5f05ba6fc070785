package unnamed;

/**
 * Value object class containing information about a node.
 *
 * @param <T>
 *            the type of the identifier for the nodes.
 */
public class TreeNodeInfo<T> {
	/**
	 * All fields are final, so an instance is a snapshot. Call getNodeInfo again after the tree
	 * changes.
	 */
	private final T nodeId;
	private final int level;
	private final boolean withChildren;
	private final boolean visible;
	private final boolean expanded;

	/**
	 * Default constructor.
	 *
	 * @param nodeId
	 *            the node ID
	 * @param level
	 *            the level
	 * @param withChildren
	 *            true if this node has children nodes
	 * @param visible
	 *            true if this node is visible in the tree
	 * @param expanded
	 *            true if this node is expanded.
	 */
	public TreeNodeInfo(T nodeId, int level, boolean withChildren,
			boolean visible, boolean expanded) {
		super();
		this.nodeId = nodeId;
		this.level = level;
		this.withChildren = withChildren;
		this.visible = visible;
		this.expanded = expanded;
	}

	public T getNodeId() {
		return nodeId;
	}

	/**
	 * @return true, if the node has children
	 */
	public boolean isWithChildren() {
		return withChildren;
	}

	/**
	 * @return true, if the node is expanded.
	 */
	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * @return the level of the node.
	 */
	public int getLevel() {
		// The adapter uses this as the row view type and as the indent multiplier. It must not be
		// negative and must stay below the adapter's view type count.
		return level;
	}

	@Override
	public String toString() {
		return "TreeNodeInfo [id=" + nodeId + ", level=" + level
				+ ", withChildren=" + withChildren + ", visible=" + visible
				+ ", expanded=" + expanded + "]";
	}

}
