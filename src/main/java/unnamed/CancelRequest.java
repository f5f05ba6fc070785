/*
 * Message of type 33 that records the id of a request to cancel.
 */
package unnamed;

public class CancelRequest extends Message {

	private int id;
	
	public CancelRequest(int requestId)
	{
		super((byte)(33));
	
		id = requestId;
	}
}
