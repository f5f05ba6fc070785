/*
 * Abstract packet for requests that carry a name, description, integer code and port after the id,
 * with subclasses fixing the type and flag.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class NamedPacket extends Packet {
	
	private String name;
	private String description;
	private int code;
	private int port;
	private int id;

	protected NamedPacket(byte type, boolean flag, String name, String description, int code, int port, int id) {
		
		super(type, flag);
		this.name = name;
		this.description = description;
		this.code = code;
		this.port = port;
		this.id = id;
	}
	
	@Override
	public int getId() {
		
		return id;
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		
		// The wire order is type byte, int id, flag byte 0 or 1, two writeUTF strings, int code,
		// and finally port as a 16-bit short.
		out.writeByte(type);
		out.writeInt(id);
		out.writeByte(getFlagByte());
		out.writeUTF(name);
		out.writeUTF(description);
		out.writeInt(code);
		out.writeShort(port);
	}
}
