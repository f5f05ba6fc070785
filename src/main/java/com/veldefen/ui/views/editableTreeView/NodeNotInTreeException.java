package com.veldefen.ui.views.editableTreeView;

/**
 * The Class NodeNotInTreeException.
 */
public class NodeNotInTreeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new node not in tree exception.
     *
     * @param node the node that is not in the tree
     */
    public NodeNotInTreeException(String node) {
        // Unchecked, so tree operations can throw it without declaring it. A null node prints as
        // "null".
        super("The tree does not contain the node specified: " + node);
    }
}
