/*
 * PriceRequest sent with the flag cleared that passes SymbolTable replies and status events to an
 * optional SymbolTableListener. With no listener, Packet's defaults report both as unhandled.
 */
package unnamed;

public class PriceListenerRequest extends PriceRequest {
	
	private final SymbolTableListener handler;
	
	public PriceListenerRequest(String symbol, String host, int port, SymbolTableListener handler) {
		
		super(false, symbol, host, port);
		
		this.handler = handler;
	}
	
	@Override
	public boolean handleMessage(Message message) {
		
		if (handler != null) {
			
			// Any message that is not a SymbolTable fails this cast.
			handler.handle((SymbolTable)message);
			return true;
		}
		
		return super.handleMessage(message);
	}
	
	@Override
	public boolean handleEvent(int reqId, byte eventId) {
		
		if (handler != null) {
			
			handler.handleEvent(reqId, eventId);
			return true;
		}
		
		return super.handleEvent(reqId, eventId);
	}
}
