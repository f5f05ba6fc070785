package unnamed;

/**
 * {@code Message} is the base of messages tagged with a type byte.
 *
 */
public class Message {
	
	private final byte type;

	/**
	 * Each subclass passes its own constant type byte here.
	 */
	public Message(byte type) {
		
		this.type = type;
	}
}
