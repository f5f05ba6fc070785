/*
 * Item list reply tagged with type 0x1c, with its behaviour coming from ItemListResponse.
 */
package unnamed;

public class TickListResponse extends ItemListResponse {

	public TickListResponse(int requestId) {
		
		super((byte)0x1c, requestId);
	}

}
