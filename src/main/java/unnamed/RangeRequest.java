/*
 * Message of type 0x15 that holds a count plus start and end integers.
 */
package unnamed;

public class RangeRequest extends Message {

	private int start;
	private int end;
	private int count;

	public RangeRequest(int count, int start, int end) {
		
		super((byte)0x15);
		this.start = -1;
		this.end = -1;
		this.count = count;
		this.start = start;
		this.end = end;
	}
}
