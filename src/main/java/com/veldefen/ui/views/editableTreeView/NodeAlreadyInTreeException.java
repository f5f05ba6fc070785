package com.veldefen.ui.views.editableTreeView;

/**
 * The Class NodeAlreadyInTreeException.
 */
public class NodeAlreadyInTreeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    /**
     * Instantiates a new node already in tree exception.
     *
     * @param node the specified node, which has already been added to the tree
     * @param oldNode the node already in the tree
     */
    public NodeAlreadyInTreeException(String node, String oldNode) {
        // The message names both the rejected node and the one already present. A null node is
        // printed as "null".
        super("The node has already been added to the tree: " + node + ". Old node is:" + oldNode);
    }
}
