/*
 * Node of the quote list tree: an optional name, an optional value, and children kept in insertion
 * order. The public constructor makes an unnamed root; addChild is the only way to create named
 * nodes. findChild returns the first child with a given name.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class QuoteTreeNode {

	/**
	 * Created on the first addChild; getChildren returns null until then.
	 */
	private List<QuoteTreeNode> children;

	private final String value;

	private final String name;


	private final QuoteTreeNode parent;

	public QuoteTreeNode() {
		this(null, null, null);
	}

	private QuoteTreeNode(String name, String value, QuoteTreeNode parent) {
		super();
		this.name = name;
		this.value = value;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean hasChildren() {
		return (children != null) && (children.size() > 0);
	}

	public List<QuoteTreeNode> getChildren() {
		return children;
	}

	public QuoteTreeNode addChild(String name, String value) {
		if (children == null) {
			children = new ArrayList<QuoteTreeNode>();
		}
		QuoteTreeNode child = new QuoteTreeNode(name, value, this);
		children.add(child);
		return child;
	}

	/**
	 * Returns the first match. addChild does not reject duplicate names, so later duplicates are
	 * never found here.
	 */
	public QuoteTreeNode findChild(String name) {
		if (children != null) {
			for (int i = 0; i < children.size(); ++i) {
				QuoteTreeNode child = children.get(i);
				if (child.getName().equals(name)) {
					return child;
				}
			}
		}
		return null;
	}

}
