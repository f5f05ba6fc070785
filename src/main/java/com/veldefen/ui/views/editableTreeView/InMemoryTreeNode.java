package com.veldefen.ui.views.editableTreeView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One node of an InMemoryTreeStateManager: its id, the id of its parent (null for a top node),
 * its level (0 for a top node) and its children in display order. expanded tells whether the
 * children are shown.
 *
 * @param <T>
 *            the type of the node ids
 */
public class InMemoryTreeNode<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final T id;
    private T parentId;
    private int level;
    private boolean expanded = true;
    private List<InMemoryTreeNode<T>> children = new ArrayList<InMemoryTreeNode<T>>();

    public InMemoryTreeNode(T id, T parentId, int level) {
        this.id = id;
        this.parentId = parentId;
        this.level = level;
    }

    public T getId() {
        return id;
    }

    public T getParentId() {
        return parentId;
    }

    public void setParent(T parentId) {
        this.parentId = parentId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    boolean isExpanded() {
        return expanded;
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * A copy: reordering it changes nothing until it is passed to setChildren.
     */
    public List<InMemoryTreeNode<T>> getChildren() {
        return new ArrayList<InMemoryTreeNode<T>>(children);
    }

    public void setChildren(List<InMemoryTreeNode<T>> children) {
        this.children = new ArrayList<InMemoryTreeNode<T>>(children);
    }

    public List<T> getChildIdList() {
        List<T> ids = new ArrayList<T>(children.size());
        for (InMemoryTreeNode<T> child : children) {
            ids.add(child.getId());
        }
        return ids;
    }

    public int getChildrenListSize() {
        return children.size();
    }

    /**
     * Position of the child with the given id, or -1.
     */
    int indexOf(T childId) {
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getId().equals(childId)) {
                return i;
            }
        }
        return -1;
    }

    void addChild(int index, InMemoryTreeNode<T> child) {
        children.add(index, child);
    }

    void removeChild(InMemoryTreeNode<T> child) {
        children.remove(child);
    }

    @Override
    public String toString() {
        return "InMemoryTreeNode [id=" + id + ", parent=" + parentId + ", level=" + level
                + ", children=" + children.size() + "]";
    }
}
