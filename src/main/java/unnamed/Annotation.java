package unnamed;

import java.util.List;

/**
 * An entry of a configured "types|name" list, such as the alerts allowed or the charts denied: a
 * name (an exchange) with the types it is limited to, none meaning all.
 */
public class Annotation {

	private final String value;
	private final List<String> children;

	public Annotation(String value, List<String> children) {
		this.value = value;
		this.children = children;
	}

	public String getValue() {
		return value;
	}

	public List<String> getChildren() {
		return children;
	}
}
