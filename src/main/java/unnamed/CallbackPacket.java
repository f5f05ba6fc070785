/*
 * Request packet of type 0x26 that sends only its id and an empty string, and passes every reply
 * and event to its RequestHandler.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class CallbackPacket extends Packet {
	
	private final int id;
	private final RequestHandler handler;

	public CallbackPacket(int id, RequestHandler handler) {
		
		super((byte)0x26, false);
		
		this.id = id;
		this.handler = handler;
	}
	
	@Override
	public int getId() {
		
		return id;
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		
		out.writeByte(type);
		out.writeInt(id);
		out.writeUTF("");
	}
	
	@Override
	public boolean handleMessage(Message message) {
 
		// The handler must be non-null and the message an InfoMessage, since there is no
		// base-class fallback and the call always reports the message handled.
		handler.handle((InfoMessage)message);
		return true;
	}
	
	@Override
	public boolean handleEvent(int reqId, byte eventId) {
		
		handler.handleEvent(reqId, eventId);
		return true;
	}
}
