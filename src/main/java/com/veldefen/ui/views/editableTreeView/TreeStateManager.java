/*
 * Declares what a serializable tree model over node keys of type T must offer: structural edits,
 * expand and collapse state, level and visibility queries, and hooks for DataSetObservers and an
 * attached TreeViewList.
 */
package com.veldefen.ui.views.editableTreeView;

import android.database.DataSetObserver;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import unnamed.TreeNodeInfo;

public interface TreeStateManager<T> extends Serializable {

    void clearAll();

    void resetState();

    void refresh();

    void addNode(T node, T parentId, T childId);
    
    void removeNode(T id);
    
    void removeChildren(T id);

    void moveNode(T id, T parent, T child);

    boolean canMoveNode(T child, T target) ;

    void collapseAll();
    
    void expandAll();

    void expandNode(T node);
        
    void collapseNode(T node);

    void setCollapsed(Set<T> collapsedNodes);

    void selectNode(T node);

    boolean isExpanded(T node);

    List<T> getExpandedNodes();

    int getLevel(T id);

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);

    int getVisibleNodeCount();

    void setLevelLimit(int levelLimit);

    TreeNodeInfo<T>getNodeInfo(T node);

    /**
     * The root is typed with a wildcard, so the compiler does not check that a restored tree holds
     * nodes of type T; getTree, by contrast, returns an InMemoryTreeNode of T.
     */
    void restoreState(InMemoryTreeNode<?> root);

    InMemoryTreeNode<T> getTree();

    List<T> getVisibleNodes();

    void attachTreeView(TreeViewList treeView);

    T getParentNode(T id);

    List<T> getChildNodes(T parentId);

    void ensureVisible(T node);
}
