package com.veldefen.ui.views.editableTreeView;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.TreeNodeInfo;

/**
 * Tree state kept in memory. A null id stands for the invisible root above the level-0 nodes.
 * Besides the tree it holds:
 * <ul>
 * <li>a filter (setCollapsed): while it is non-empty only the nodes in it are shown;</li>
 * <li>a held tree (getTree): a subtree being moved between trees. removeNode takes it from this
 * tree, restoreState hands it to another one, and canMoveNode places it there.</li>
 * </ul>
 * Every change recomputes the visible nodes and tells the registered observers, except while
 * inLoop is set.
 *
 * @param <T>
 *            the type of the node ids
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {
    private static final long serialVersionUID = 1L;

    private final InMemoryTreeNode<T> root = new InMemoryTreeNode<T>(null, null, -1);
    private final Map<T, InMemoryTreeNode<T>> allNodes = new HashMap<T, InMemoryTreeNode<T>>();
    private final Set<T> filter = new HashSet<T>();
    private InMemoryTreeNode<T> heldTree;
    private int levelLimit = -1;
    private transient List<T> visibleCache;
    private final transient Set<DataSetObserver> observers = new HashSet<DataSetObserver>();

    /**
     * The list this tree is shown in, once attachTreeView has run.
     */
    public transient TreeViewList treeView;
    /**
     * Set while many nodes are added in a row; observers are told nothing until it is cleared and
     * the next change or refresh runs.
     */
    public boolean inLoop;

    /**
     * The node with the given id, the root for null, or null when the id is not in the tree.
     */
    public InMemoryTreeNode<T> getNode(T id) {
        return id == null ? root : allNodes.get(id);
    }

    private InMemoryTreeNode<T> getNodeOrThrow(T id) {
        InMemoryTreeNode<T> node = getNode(id);
        if (node == null) {
            throw new NodeNotInTreeException(String.valueOf(id));
        }
        return node;
    }

    @Override
    public synchronized void clearAll() {
        root.setChildren(new ArrayList<InMemoryTreeNode<T>>());
        allNodes.clear();
        filter.clear();
        heldTree = null;
        refresh();
    }

    /**
     * Drops the filter and the held tree and shows only the level-0 nodes.
     */
    @Override
    public synchronized void resetState() {
        filter.clear();
        heldTree = null;
        setExpandedBelow(root, false);
        refresh();
    }

    @Override
    public synchronized void refresh() {
        visibleCache = null;
        if (inLoop) {
            return;
        }
        for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
            observer.onChanged();
        }
        // Keeps the row given to setLevelLimit on screen, once.
        if (treeView != null && levelLimit >= 0) {
            treeView.smoothScrollToPosition(levelLimit);
            levelLimit = -1;
        }
    }

    /**
     * Adds newChild under parent, before beforeChild, or first when beforeChild is null or not a
     * child of parent.
     */
    @Override
    public synchronized void addNode(T parent, T newChild, T beforeChild) {
        InMemoryTreeNode<T> parentNode = getNodeOrThrow(parent);
        int index = beforeChild == null ? -1 : parentNode.indexOf(beforeChild);
        insert(parentNode, newChild, index == -1 ? 0 : index);
    }

    /**
     * Adds newChild under parent, after afterChild, or last when afterChild is null or not a child
     * of parent.
     */
    @Override
    public synchronized void moveNode(T parent, T newChild, T afterChild) {
        InMemoryTreeNode<T> parentNode = getNodeOrThrow(parent);
        int index = afterChild == null ? -1 : parentNode.indexOf(afterChild);
        insert(parentNode, newChild, index == -1 ? parentNode.getChildrenListSize() : index + 1);
    }

    private void insert(InMemoryTreeNode<T> parentNode, T newChild, int index) {
        InMemoryTreeNode<T> old = allNodes.get(newChild);
        if (old != null) {
            throw new NodeAlreadyInTreeException(String.valueOf(newChild), old.toString());
        }
        InMemoryTreeNode<T> node = new InMemoryTreeNode<T>(newChild, parentNode.getId(), parentNode.getLevel() + 1);
        parentNode.addChild(index, node);
        allNodes.put(newChild, node);
        refresh();
    }

    /**
     * Takes the node and its subtree as the held tree, so that another tree can receive it. The
     * node stays here until collapseNode removes it.
     */
    @Override
    public synchronized void removeNode(T id) {
        heldTree = getNodeOrThrow(id);
    }

    /**
     * Shows every node below id (the whole tree for null).
     */
    @Override
    public synchronized void removeChildren(T id) {
        setExpandedBelow(getNodeOrThrow(id), true);
        refresh();
    }

    /**
     * Places the held tree under parent, in the place of child, or last when child is null or not
     * a child of parent. Returns false, and changes nothing, when nothing is held, parent is not in
     * the tree or the held node already is.
     */
    @Override
    public synchronized boolean canMoveNode(T parent, T child) {
        InMemoryTreeNode<T> parentNode = getNode(parent);
        if (heldTree == null || parentNode == null || allNodes.containsKey(heldTree.getId())) {
            return false;
        }
        int index = child == null ? -1 : parentNode.indexOf(child);
        if (index == -1) {
            index = parentNode.getChildrenListSize();
        } else {
            removeSubtree(parentNode.getChildren().get(index));
        }
        heldTree.setParent(parent);
        parentNode.addChild(index, heldTree);
        register(heldTree, parentNode.getLevel() + 1);
        heldTree = null;
        refresh();
        return true;
    }

    private void register(InMemoryTreeNode<T> node, int level) {
        node.setLevel(level);
        allNodes.put(node.getId(), node);
        for (InMemoryTreeNode<T> child : node.getChildren()) {
            child.setParent(node.getId());
            register(child, level + 1);
        }
    }

    @Override
    public synchronized void collapseAll() {
        setExpandedBelow(root, false);
        refresh();
    }

    @Override
    public synchronized void expandAll() {
        setExpandedBelow(root, true);
        refresh();
    }

    /**
     * Discards the node and its subtree, as collapseNode does.
     */
    @Override
    public synchronized void expandNode(T node) {
        collapseNode(node);
    }

    /**
     * Removes the node and its subtree from the tree. An id that is not in the tree is ignored.
     */
    @Override
    public synchronized void collapseNode(T node) {
        InMemoryTreeNode<T> treeNode = allNodes.get(node);
        if (treeNode == null) {
            return;
        }
        removeSubtree(treeNode);
        refresh();
    }

    private void removeSubtree(InMemoryTreeNode<T> node) {
        getNode(node.getParentId()).removeChild(node);
        unregister(node);
    }

    private void unregister(InMemoryTreeNode<T> node) {
        allNodes.remove(node.getId());
        for (InMemoryTreeNode<T> child : node.getChildren()) {
            unregister(child);
        }
    }

    /**
     * Sets the filter. While it is non-empty, only the nodes in it are shown; an empty set shows
     * the whole tree again.
     */
    @Override
    public synchronized void setCollapsed(Set<T> collapsedNodes) {
        filter.clear();
        filter.addAll(collapsedNodes);
        refresh();
    }

    /**
     * Adds the node and its ancestors to a non-empty filter, so that the node stays shown.
     */
    synchronized void keepVisible(T node) {
        if (filter.isEmpty()) {
            return;
        }
        for (T id = node; id != null; id = getParentNode(id)) {
            filter.add(id);
        }
        refresh();
    }

    /**
     * Shows the children of the node.
     */
    @Override
    public synchronized void selectNode(T node) {
        getNodeOrThrow(node).setExpanded(true);
        refresh();
    }

    /**
     * Hides everything below the node (below every level-0 node for null).
     */
    @Override
    public synchronized void ensureVisible(T node) {
        setExpandedBelow(getNodeOrThrow(node), false);
        refresh();
    }

    private void setExpandedBelow(InMemoryTreeNode<T> node, boolean expanded) {
        if (node != root) {
            node.setExpanded(expanded);
        }
        for (InMemoryTreeNode<T> child : node.getChildren()) {
            setExpandedBelow(child, expanded);
        }
    }

    /**
     * True when the node is in the tree; the root (null) always is.
     */
    @Override
    public synchronized boolean isExpanded(T node) {
        return node == null || allNodes.containsKey(node);
    }

    /**
     * Every node id, parents before their children, in display order, whether shown or not.
     */
    @Override
    public synchronized List<T> getExpandedNodes() {
        List<T> ids = new ArrayList<T>();
        collectIds(root, ids);
        return ids;
    }

    private void collectIds(InMemoryTreeNode<T> node, List<T> ids) {
        for (InMemoryTreeNode<T> child : node.getChildren()) {
            ids.add(child.getId());
            collectIds(child, ids);
        }
    }

    @Override
    public synchronized int getLevel(T id) {
        return getNodeOrThrow(id).getLevel();
    }

    @Override
    public synchronized void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public synchronized void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    @Override
    public synchronized int getVisibleNodeCount() {
        return getVisibleNodes().size();
    }

    /**
     * Names the list row to keep on screen: the next change scrolls the attached list to it.
     */
    @Override
    public synchronized void setLevelLimit(int levelLimit) {
        this.levelLimit = levelLimit;
    }

    /**
     * Null when the node is not in the tree.
     */
    @Override
    public synchronized TreeNodeInfo<T> getNodeInfo(T node) {
        InMemoryTreeNode<T> treeNode = allNodes.get(node);
        if (treeNode == null) {
            return null;
        }
        return new TreeNodeInfo<T>(node, treeNode.getLevel(), treeNode.getChildrenListSize() > 0,
                getVisibleNodes().contains(node), treeNode.isExpanded());
    }

    /**
     * Takes the given subtree, usually the held tree of another manager, as the held tree.
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized void restoreState(InMemoryTreeNode<?> root) {
        heldTree = (InMemoryTreeNode<T>) root;
    }

    /**
     * The held tree, or null.
     */
    @Override
    public synchronized InMemoryTreeNode<T> getTree() {
        return heldTree;
    }

    @Override
    public synchronized List<T> getVisibleNodes() {
        if (visibleCache == null) {
            List<T> visible = new ArrayList<T>();
            collectVisible(root, visible);
            visibleCache = Collections.unmodifiableList(visible);
        }
        return visibleCache;
    }

    private void collectVisible(InMemoryTreeNode<T> node, List<T> visible) {
        for (InMemoryTreeNode<T> child : node.getChildren()) {
            if (!filter.isEmpty() && !filter.contains(child.getId())) {
                continue;
            }
            visible.add(child.getId());
            if (child.isExpanded()) {
                collectVisible(child, visible);
            }
        }
    }

    @Override
    public synchronized void attachTreeView(TreeViewList treeView) {
        this.treeView = treeView;
    }

    /**
     * Null for a level-0 node and for an id that is not in the tree.
     */
    @Override
    public synchronized T getParentNode(T id) {
        InMemoryTreeNode<T> node = allNodes.get(id);
        return node == null ? null : node.getParentId();
    }

    /**
     * Empty for an id that is not in the tree.
     */
    @Override
    public synchronized List<T> getChildNodes(T parentId) {
        InMemoryTreeNode<T> node = getNode(parentId);
        return node == null ? new ArrayList<T>() : node.getChildIdList();
    }
}
