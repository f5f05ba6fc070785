/*
 * Item list reply tagged with type 0x1f, with its behaviour coming from ItemListResponse.
 */
package unnamed;

public class HistoryListResponse extends ItemListResponse {

	public HistoryListResponse(int requestId) {
		
		super((byte)0x1f, requestId);
	}
}
