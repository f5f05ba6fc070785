/*
 * Request packet of type 10 that serializes an alert definition after its id: name, alias,
 * category, level, two thresholds and a mode byte. Replies and status events go to an optional
 * AlertsHandler. Without a handler, both callbacks fall back to Packet's defaults, which return
 * false to mark them unhandled.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class AlertSetPacket extends Packet {
	
	private String name;
	private String alias;
	private String category;
	private short level;
	private int minValue;
	private int maxValue;
	private byte mode;
	private final int id;
	private final AlertsHandler handler;

	public AlertSetPacket(String name, String label, String comment, short level, int lowerThreshold, int upperThreshold, byte modeMask, int id, AlertsHandler handler) {
		
		super((byte)10, false);
		this.name = name;
		// Constructor arguments map by position, so label is stored as alias and comment as
		// category.
		this.alias = label;
		this.category = comment;
		this.level = level;
		this.minValue = lowerThreshold;
		this.maxValue = upperThreshold;
		this.mode = modeMask;
		this.id = id;
		this.handler = handler;	
	}
	
	@Override
	public int getId() {
		
		return id;
	}
	
	@Override
	public boolean handleMessage(Message message) {
		
		if (handler != null) {
			
			// Any message routed here while a handler is set must be an AlertsResponse, or the
			// cast throws ClassCastException.
			handler.handle((AlertsResponse)message);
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

	@Override
	public void write(DataOutputStream out) throws IOException {
		
		// The write order is the wire layout, and writeUTF throws NullPointerException on a null
		// string.
		out.writeByte(type);
		out.writeInt(id);
		out.writeUTF(name);
		out.writeUTF(alias);
		out.writeUTF(category);
		out.writeShort(level);
		out.writeInt(minValue);
		out.writeInt(maxValue);
		out.writeByte(mode);
	}
	
	public String getLabel() {
		
		// With name "cpu" and alias "hi" the result is "cpu|hi"; a null or empty alias yields just
		// "cpu".
		return name + ((alias == null || "".equals(alias)) ? "" : ('|' + alias));
	}
}
