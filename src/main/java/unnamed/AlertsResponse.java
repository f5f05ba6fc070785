/*
 * Reply of type 15 holding SymbolInfo items and the request id it answers; getItems returns the
 * stored array itself.
 */
package unnamed;

public class AlertsResponse extends Message {
	
	private SymbolInfo[] items;
	private int requestId;

	public AlertsResponse(SymbolInfo[] items, int requestId) {
		
		super((byte)15);
		this.items = items;
		this.requestId = requestId;
	}

	public int getRequestId() {
		
		return requestId;
	}
	
	public SymbolInfo[] getItems() {
		
		return items;
	}
}
