/*
 * Item list reply tagged with type 0x1d, with its behaviour coming from ItemListResponse.
 */
package unnamed;

public class SummaryListResponse extends ItemListResponse {
	
	public SummaryListResponse(int requestId) {
		
		super((byte)0x1d, requestId);
	}

}
