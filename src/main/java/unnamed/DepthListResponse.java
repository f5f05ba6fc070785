/*
 * Item list reply tagged with type 0x17, with all behaviour inherited from ItemListResponse.
 */
package unnamed;

public class DepthListResponse extends ItemListResponse {

	public DepthListResponse(int requestId) {
		
		super((byte)0x17, requestId);
	}
}
