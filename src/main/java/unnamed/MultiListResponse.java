/*
 * Reply of type 0x18 that accumulates three independent lists (symbols, details and updates) under
 * one request id, each kept in call order.
 */
package unnamed;

import java.util.Vector;

public class MultiListResponse extends Message {

	private Vector symbols;
	private Vector details;
	private Vector updates;
	private int requestId;

	public MultiListResponse(int requestId) {
		
		super((byte)0x18);
		// Raw Vectors accept any object, so only the add methods limit the element types.
		symbols = new Vector();
		details = new Vector();
		updates = new Vector();
		this.requestId = requestId;
	}
	
	public void addSymbol(CatalogItemA symbol) {
		
		symbols.add(symbol);
	}
	
	public void addDetail(CatalogItemB info) {
		
		details.add(info);
	}

	public void addUpdate(CatalogItemC update) {
		
		updates.add(update);
	}
}
