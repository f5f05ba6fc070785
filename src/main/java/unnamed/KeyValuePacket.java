/*
 * Packet of type 4 that sends a key string and a value string after its id. It hands replies and
 * status events to an optional KeyValueHandler; without one, the Packet defaults return false to
 * mark them unhandled.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class KeyValuePacket extends Packet {
	
	private String key;
	private String value;
	private int id;
	private final KeyValueHandler handler;

	public KeyValuePacket(String key, String value, int id, KeyValueHandler handler) {
		
		super((byte)4, false);
		
		this.key = key;
		this.value = value;
		this.id = id;
		this.handler = handler;
	}
	
	@Override
	public int getId() {
		
		return id;
	}
	
	@Override
	public void write(DataOutputStream out) throws IOException {
		
		// The layout is the type byte, a four-byte id, then key and value in writeUTF's
		// length-prefixed form.
		out.writeByte(type);
		out.writeInt(id);
		out.writeUTF(key);
		out.writeUTF(value);
	}
	
	@Override
	public boolean handleMessage(Message message) {
		
		if (handler != null) {
			
			// While a handler is set, only KeyValueResponse messages may reach this method,
			// because any other type fails the cast.
			handler.handle((KeyValueResponse)message);
			return true;
		}
		
		return super.handleMessage(message);
	}
	
	@Override
	public boolean handleEvent(int reqId, byte status) {
		
		if (handler != null) {
			
			handler.handleEvent(reqId, status);
			return true;
		}
		
		return super.handleEvent(reqId, status);
	}
}
