package unnamed;

import java.util.Vector;

public class MultiListResponse extends Message {

	private Vector symbols;
	private Vector details;
	private Vector updates;
	private int requestId;

	/**
	 * Type 0x18. Symbols, details and updates are kept in three separate raw Vectors.
	 */
	public MultiListResponse(int requestId) {
		
		super((byte)0x18);
		symbols = new Vector();
		details = new Vector();
		updates = new Vector();
		this.requestId = requestId;
	}
	
	public void addSymbol(SymbolEntry symbol) {
		
		symbols.add(symbol);
	}
	
	public void addDetail(DetailEntry info) {
		
		details.add(info);
	}

	public void addUpdate(UpdateEntry update) {
		
		updates.add(update);
	}
}
