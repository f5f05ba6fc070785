/*
 * Message of type 16 that pairs a one-byte code with a text string, and exposes both through
 * getters.
 */
package unnamed;

public class CodedStringMessage extends Message {
	
	private byte code;
	private String message;

	/**
	 *Create new instance of this class.
	 */
	public CodedStringMessage(byte code, String message) {
		
		super((byte)16);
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
