/*
 * PriceRequest sent with the flag set that passes SymbolTable replies and status events to an
 * optional SymbolTableHandler. Without a handler it falls back to Packet's unhandled defaults.
 */
package unnamed;

public class SymbolRequest extends PriceRequest {
	
	private final SymbolTableHandler handler;

	public SymbolRequest(String subscription, String host, int port, SymbolTableHandler handler) {
		
		super(true, subscription, host, port);
		
		this.handler = handler;
	}
	
	@Override
	public boolean handleMessage(Message message) {
		
		if (handler != null) {
			
			// Messages that reach this method must be SymbolTable instances.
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
