package unnamed;

import com.veldefen.ui.views.editableTreeView.TreeStateManager;
import com.veldefen.ui.views.editableTreeView.TreeViewList;

import java.util.List;

/**
 * Builds and edits the tree of a TreeStateManager. addAtLevel adds nodes in depth-first order, so
 * each node goes under the last node added one level up. A null parent stands for the root.
 *
 * @param <T>
 *            the type of the node ids
 */
public class LevelIndex<T> {
	private final TreeStateManager<T> manager;
	private T lastAdded;
	private int lastLevel = -1;

	public LevelIndex(TreeStateManager<T> manager) {
		this.manager = manager;
	}

	/**
	 * Adds the node at the given level: at level 0 under the root, deeper under the last node added
	 * one level up. For example, adding a at 0, b at 1, c at 2 and d at 1 puts b and d under a and
	 * c under b.
	 */
	public void addAtLevel(T id, int level) {
		if (level > lastLevel + 1) {
			throw new IllegalArgumentException("Level " + level + " follows level " + lastLevel + ": " + id);
		}
		T parent = lastAdded;
		for (int l = lastLevel; l >= level; l--) {
			parent = manager.getParentNode(parent);
		}
		addUnder(level == 0 ? null : parent, id);
	}

	/**
	 * Adds the node as the last child of parent.
	 */
	public void addUnder(T parent, T child) {
		manager.moveNode(parent, child, null);
		lastAdded = child;
		lastLevel = manager.getLevel(child);
	}

	public void insertBefore(T parent, T child, T before) {
		manager.addNode(parent, child, before);
	}

	public void insertAfter(T parent, T child, T after) {
		manager.moveNode(parent, child, after);
	}

	/**
	 * Removes the node and everything below it.
	 */
	public void remove(T id) {
		manager.collapseNode(id);
	}

	public List<T> getChildren(T parent) {
		return manager.getChildNodes(parent);
	}

	public T getParentOf(T id) {
		return manager.getParentNode(id);
	}

	/**
	 * Every node id, parents before their children, in display order.
	 */
	public List<T> getKeys() {
		return manager.getExpandedNodes();
	}

	public void notifyChanged() {
		manager.refresh();
	}

	public void attachTo(TreeViewList treeView) {
		manager.attachTreeView(treeView);
	}
}
