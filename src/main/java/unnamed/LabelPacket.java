/*
 * Packet of type 3 with the flag set, sending a flag byte, name, suffix and port after its id.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class LabelPacket extends Packet {
	
	private String name;
	private String suffix;
	private int port;
	private int id;

	public LabelPacket(String label, String suffix, int port, int id) {
		
		super((byte)3, true);
		this.name = label;
		this.suffix = suffix;
		this.port = port;
		this.id = id;
	}
	
	@Override
	public int getId() {
		
		return id;
	}
	
	public String getLabel() {
		
		// Only an empty suffix drops the separator: "db" with "main" gives "db|main", and "db"
		// with "" gives "db".
		return name + ("".equals(suffix) ? "" : ('|' + suffix));
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		
		out.writeByte(type);
		out.writeInt(id);
		out.writeByte(getFlagByte());
		out.writeUTF(name);
		out.writeUTF(suffix);
		// writeShort sends only the low 16 bits of port.
		out.writeShort(port);
	}
}
