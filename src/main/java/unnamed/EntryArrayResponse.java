/*
 * Reply of type 13 carrying a request id and an array of FieldDescriptor entries; getEntries hands
 * back the stored array itself.
 */
package unnamed;

public class EntryArrayResponse extends Message {
	
	private int requestId;
	private FieldDescriptor[] entries;

	/**
	 *Create new instance of this class.
	 */
	public EntryArrayResponse(int requestId, FieldDescriptor[] entries) {
		
		super((byte)13);
		this.requestId = requestId;
		this.entries = entries;
	}
	
	public int getRequestId() {
		
		return requestId;
	}
	
	public FieldDescriptor[] getEntries() {
		
		return entries;
	}
}
