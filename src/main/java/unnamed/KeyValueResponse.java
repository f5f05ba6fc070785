/*
 * Message of type 8 carrying a string key and an integer value, both set only by the constructor.
 */
package unnamed;

public class KeyValueResponse extends Message {
	
	private int value;
	private String key;

	/**
	 *Create new instance of this class.
	 */
	public KeyValueResponse(String key, int value) {
		
		super((byte)8);
		this.value = value;
		this.key = key;
	}
	
	public String getKey() {
		
		return key;
	}
	
	public int getValue() {
		
		return value;
	}
}
