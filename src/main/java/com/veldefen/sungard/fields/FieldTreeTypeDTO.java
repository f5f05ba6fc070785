/*
 * Serializable tree node identified by a code and a name. addChild links a child to this node and
 * sets this node as its parent, unless a child with the same code and name is already present.
 * findChild looks a direct child up by that pair. sortChildren orders the whole subtree
 * recursively with the caller's comparator.
 */
package com.veldefen.sungard.fields;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FieldTreeTypeDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String name;
    private final List<FieldTreeTypeDTO> children;
    /**
     * Not final: it stays null for a root, and only addChild sets it.
     */
    private FieldTreeTypeDTO parent;

    public FieldTreeTypeDTO(String code, String name) {
        this.code = code;
        this.name = name;
        children = new ArrayList<FieldTreeTypeDTO>();
    }

    public void sortChildren(Comparator<FieldTreeTypeDTO> comparator) {
        // Sorting is skipped for zero or one child, but the loop below still recurses into every
        // child.
        if (children.size () > 1) Collections.sort(children, comparator);
        for (int i = 0; i < children.size(); i++) {
            children.get(i).sortChildren(comparator);
        }
    }

    public void addChild(FieldTreeTypeDTO child) {
        // Duplicates are judged by code and name, not by identity. A second node with an equal
        // pair is silently dropped, and its parent stays unset.
        if (!containsChild(child)) {
            child.setParent(this);
            children.add(child);
        }
    }

    private boolean containsChild(FieldTreeTypeDTO child) {
        for (int i = 0; i < children.size(); i++) {
            if(children.get(i).getCode().equals(child.getCode()) &&
                children.get(i).getName().equals(child.getName())) {
                return true;
            }
        }
        return false;
    }

    public FieldTreeTypeDTO findChild(final String code, final String name) {
        for (int i = 0; i < children.size(); i++) {
            if(children.get(i).getCode().equals(code) &&
                    children.get(i).getName().equals(name)) {
                return children.get(i);
            }
        }
        return null;
    }

    public List<FieldTreeTypeDTO> getChildren() {
        // Returns the live list, so children added through it skip the duplicate check and get no
        // parent link.
        return children;
    }

    public FieldTreeTypeDTO getParent() {
        return parent;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    private void setParent(FieldTreeTypeDTO parent) {
        this.parent = parent;
    }

    public boolean hasChildren() {
        return children.size() != 0;
    }


    @Override
    public String toString() {
        return "FieldTreeTypeDTO [code=" + code + ", name=" + name + "]";
    }
}
