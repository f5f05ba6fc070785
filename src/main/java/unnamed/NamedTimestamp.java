/*
 * Mutable holder pairing a name with a long timestamp, with plain getters and setters and no
 * checks on either value.
 */
package unnamed;

public class NamedTimestamp {

	private String name;
	private long timestamp;

	public NamedTimestamp(final String name, final long timestamp) {
		this.name = name;
		this.timestamp = timestamp;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
