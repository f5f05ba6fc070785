/*
 * Message of type 0x16 that holds a start integer and an end integer.
 */
package unnamed;

public class IntPairRequest extends Message {

	private int start;
	private int end;

	public IntPairRequest(int start, int end) {
		
		super((byte)0x16);
		this.end = -1;
		this.end = end;
		this.start = start;
	}
}
