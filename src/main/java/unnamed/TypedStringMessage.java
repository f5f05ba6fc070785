/*
 * Message of type 17 that pairs a one-byte code with a text string, and exposes both through
 * getters.
 */
package unnamed;

public class TypedStringMessage extends Message {
	
	private byte code;
	private String message;

	/**
	 *Create new instance of this class.
	 */
	public TypedStringMessage(byte code, String message) {
		
		super((byte)17);
		this.code = code;
		this.message = message;
	}
	
	public byte getCode() {
		
		return code;
	}
	
	public String getMessage() {
		
		return message;
	}
}
